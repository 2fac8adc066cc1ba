/*
 * Turns push SDK broadcasts into app actions. For a payload broadcast it acknowledges the message
 * through PushManager and parses the JSON payload. When the payload's userTel equals the phone
 * number saved in the "jwsjdata" preferences, it forces a logout, records an upgrade flag, or
 * posts a notification that opens a waybill or message screen. For a client-id broadcast it stores
 * the id as a prefixed push parameter and announces it with an app broadcast. showNotification
 * builds and posts notifications, reading the sound and push switches from a preferences file
 * named after the logged-in phone number.
 */
package com.brivorix.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.brivorix.R;
import com.brivorix.activity.DealWaybillActivity;
import com.brivorix.activity.FinishedWaybillDetailActivity;
import com.brivorix.activity.HandOverWaybillDetailActivity;
import com.brivorix.activity.LoginActivity;
import com.brivorix.activity.MessageDetailActivity;
import com.brivorix.activity.RejectedDealWaybillActivity;
import com.brivorix.activity.WaybillDetailActivity;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives broadcasts whose extras carry an int "action"; only two action values are handled, and
 * every other value falls to default and is ignored.
 */
public class GTPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dispatch below reads "action" from this bundle; a missing key reads as 0, which
        // lands in default.
        Bundle bundle = intent.getExtras();

        Log.i("GetuiSdkDemo00", "onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) {

            case 10001:
                System.out.println("收到透传消息");
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                // taskid and messageid identify the message for sendFeedbackMessage below; that
                // acknowledgement is sent before the payload is examined, so it goes out for every
                // broadcast of this action, even with a null payload or for another account.
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    // new String(payload) decodes with the platform default charset, which is
                    // UTF-8 on Android.
                    String data = new String(payload);
                    System.out.println("GTpush---data" + data);
                    // Every field starts as an empty string and isSystem as false, so a key that
                    // is missing or JSON null keeps its default, and a parse error part-way keeps
                    // whatever was read before it.
                    String title = "";
                    String description = "";
                    String type = "";
                    String id = "";
                    String userTel = "";
                    String phoneId = "";
                    String downloadUrl = "";
                    boolean isSystem = false;
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject customJson = new JSONObject(data);
                            if (!customJson.isNull("title")) {
                                title = customJson.getString("title");
                            }
                            if (!customJson.isNull("description")) {
                                description = customJson.getString("description");
                            }
                            if (!customJson.isNull("custom_content")) {
                                // getString coerces the value to a string, so custom_content
                                // parses whether it arrives as a nested object or as a
                                // JSON-encoded string; the routing keys type, id, userTel,
                                // phoneId, downloadUrl and notifyType live inside it, while title
                                // and description sit at top level.
                                JSONObject jo = new JSONObject(customJson.getString("custom_content"));
                                if (!jo.isNull("type")) {
                                    type = jo.getString("type");
                                }
                                if (!jo.isNull("id")) {
                                    id = jo.getString("id");
                                }
                                if (!jo.isNull("userTel")) {
                                    userTel = jo.getString("userTel");
                                }
                                if (!jo.isNull("phoneId")) {
                                    phoneId = jo.getString("phoneId");
                                }
                                if (!jo.isNull("downloadUrl")) {
                                    downloadUrl = jo.getString("downloadUrl");
                                }
                                if (!jo.isNull("notifyType")) {
                                    String notifyType = jo.getString("notifyType");
                                    // Only notifyType "1" gives isSystem true; "0", any other
                                    // value or an absent notifyType leaves it false.
                                    if (notifyType.equals("1")) {
                                        isSystem = true;
                                    } else {
                                        isSystem = false;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Gate for everything below: an empty userTel, or one that differs from the
                    // saved PHONE_NUMBER, drops the message silently, so pushes for another
                    // account on the same device have no effect.
                    if (!TextUtils.isEmpty(userTel)) {
                        SharedPreferences sp = context.getSharedPreferences(
                                "jwsjdata", Context.MODE_PRIVATE);
                        String phone_number = sp.getString("PHONE_NUMBER", "");
                        if (userTel.equals(phone_number)) {
                            if (!TextUtils.isEmpty(type)) {
                                // Logout cancels all of this app's notifications as soon as the
                                // phone number matches, but opens the login screen only when
                                // phoneId also equals the saved Constant.PHONE_ID; a logout with a
                                // different phoneId clears notifications here without opening the
                                // login screen.
                                if (type.equals("mddy_logout")) {
                                    // cancel all notifications
                                    NotificationManager nManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                                    nManager.cancelAll();

                                    String phone_id = sp.getString(Constant.PHONE_ID, "");
                                    if (phoneId.equals(phone_id)) {
                                        Intent intentLogout = new Intent(context,
                                                LoginActivity.class).putExtra("mddy_logout", true)
                                                .addFlags(
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // NEW_TASK is required because the activity is started
                                        // from a receiver context rather than from an activity;
                                        // CLEAR_TOP removes activities above an existing
                                        // LoginActivity in its task.
                                        intentLogout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intentLogout);
                                    }
                                } else if (type.equals("mddy_needUpgrade")) {
                                    // Upgrade only sets the static Constant fields and posts no
                                    // notification, so the flag and URL live in memory for the
                                    // current process only.
                                    Constant.needUpgrade = "1";
                                    Constant.downLoadUrl = downloadUrl;
                                    System.out.println("neddupgrade-------------------push");
                                } else {
                                    // Every notification type needs non-empty title, description
                                    // and id; a type outside the six listed below is ignored even
                                    // when these are present.
                                    if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)
                                            && !TextUtils.isEmpty(id)) {
                                        if (type.equals("mddy_neworder")) {
                                            System.out.println("------------------");
                                            // Each target intent carries a boolean extra keyed by
                                            // the type name plus the id, under
                                            // Constant.WAYBILL_KEY for waybill screens or
                                            // "messageId" for the message screen; the three
                                            // finished-state screens also get STATE and STATUS.
                                            Intent intent1 = new Intent(context,
                                                    WaybillDetailActivity.class).putExtra(
                                                    "mddy_neworder", true).putExtra("waybillStatus",
                                                    "dailanshou").putExtra(Constant.WAYBILL_KEY, id);
                                            // id is parsed as an int and serves as notification
                                            // id, so id "1024" posts notification 1024 and a later
                                            // push with "1024" replaces it; a non-numeric id
                                            // throws NumberFormatException out of onReceive. Only
                                            // this branch passes true, selecting the custom alarm
                                            // sound.
                                            showNotification(Integer.parseInt(id), context, title,
                                                    description, intent1, true);
                                        } else if (type.equals("mddy_collection")) {
                                            Intent intent2 = new Intent(context,
                                                    HandOverWaybillDetailActivity.class).putExtra(
                                                    "mddy_collection", true).putExtra(
                                                    "waybillStatus", "daiqianshou").putExtra(
                                                    Constant.WAYBILL_KEY, id);
                                            showNotification(Integer.parseInt(id), context, title,
                                                    description, intent2, false);
                                        } else if (type.equals("mddy_normalend")) {
                                            Intent intent3 = new Intent(context,
                                                    FinishedWaybillDetailActivity.class).putExtra(
                                                    "mddy_normalend", true).putExtra(
                                                    Constant.STATE, "已完成").putExtra("STATUS",
                                                    "finished").putExtra(Constant.WAYBILL_KEY, id);
                                            showNotification(Integer.parseInt(id), context, title,
                                                    description, intent3, false);
                                        } else if (type.equals("mddy_cacelend")) {
                                            Intent intent4 = new Intent(context,
                                                    DealWaybillActivity.class).putExtra(
                                                    "mddy_cacelend", true).putExtra(
                                                    Constant.STATE, "已取消").putExtra(
                                                    "STATUS", "finished").putExtra(
                                                    Constant.WAYBILL_KEY, id);
                                            showNotification(Integer.parseInt(id), context, title,
                                                    description, intent4, false);
                                        } else if (type.equals("mddy_rejectend")) {
                                            Intent intent5 = new Intent(context,
                                                    RejectedDealWaybillActivity.class).putExtra(
                                                    "mddy_rejectend", true).putExtra(
                                                    Constant.STATE, "已拒收").putExtra(
                                                    "STATUS", "finished").putExtra(
                                                    Constant.WAYBILL_KEY, id);
                                            showNotification(Integer.parseInt(id), context, title,
                                                    description, intent5, false);
                                        } else if (type.equals("mddy_appnotify")) {
                                            // The message screen also receives isSystem, taken
                                            // from notifyType above.
                                            Intent intent6 = new Intent(context,
                                                    MessageDetailActivity.class).putExtra(
                                                    "mddy_appnotify", true).putExtra("messageId", id)
                                                    .putExtra("isSystem", isSystem);
                                            showNotification(Integer.parseInt(id), context, title,
                                                    description, intent6, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            // Client-id broadcast: the id is kept both in memory and in preferences, then
            // announced to the rest of the app.
            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                Log.i("GetuiSdkDemo", "Got ClientID:" + cid);
                if (!TextUtils.isEmpty(cid)) {
                    Utils.println("GTPushReceiver clientID is----------------" + cid);
                    // The stored value is "cid:" plus the id, e.g. "abc123" becomes "cid:abc123";
                    // commit() writes synchronously, so the value is saved before the broadcast
                    // below is sent.
                    Constant.BD_PUSH_PARAM = "cid:" + cid;
                    SharedPreferences sp = context.getSharedPreferences("jwsjdata",
                            Context.MODE_PRIVATE);
                    sp.edit().putString("BD_PUSH", Constant.BD_PUSH_PARAM).commit();
                } else {
                    // An empty id clears only the static field; the saved BD_PUSH entry keeps its
                    // previous value.
                    Constant.BD_PUSH_PARAM = "";
                }
                // The broadcast is sent whether or not an id arrived, so listeners are told of
                // both outcomes and can read Constant.BD_PUSH_PARAM.
                Intent it = new Intent();
                it.setAction("com.brivorix.baidupush");
                context.sendBroadcast(it);
                break;

            default:
                break;
        }
    }

    /**
     * Builds an auto-cancelling notification titled title with body des that launches
     * notificationIntent on tap; id doubles as notification id and PendingIntent request code, so
     * distinct ids keep separate pending intents.
     */
    private void showNotification(int id, Context context, String title, String des,
            Intent notificationIntent, boolean isMyAlarm) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 创建一个Notification
        Notification notification = new Notification(R.drawable.logo, title,
                System.currentTimeMillis());
        // 为Notification设置标志:点击后自动清空
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        SharedPreferences sp = context.getSharedPreferences("jwsjdata",
                Context.MODE_PRIVATE);
        String phone = sp.getString("PHONE_NUMBER", "");
        // Per-account settings live in a preferences file named after the saved phone number; both
        // isSound and isPush default to true when unset.
        SharedPreferences accountSp = context.getSharedPreferences(phone, Context.MODE_PRIVATE);
        boolean isSound = accountSp.getBoolean("isSound", true);
        // Sound on: new-order notifications use the app's raw alarm resource, others the default
        // sound; sound off: vibration only. Assigning defaults replaces rather than combines, so
        // each notification gets either default sound or vibration, never both.
        if (isSound) {
            if (isMyAlarm) {
                // The sound is the app's own raw resource R.raw.alarm.
                notification.sound = Uri.parse("android.resource://"
                        + context.getPackageName() + "/" + R.raw.alarm);
            } else {
                // 为Notification设置默认的音效
                notification.defaults = Notification.DEFAULT_SOUND;
            }
        } else {
            // 添加震动
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }
        PendingIntent contentItent = PendingIntent.getActivity(context, id, notificationIntent, 0);
        // 设置运行Notification时执行的操作
        notification.setLatestEventInfo(context, title, des, contentItent);
        // With isPush false the notification is still built but never posted, so nothing appears
        // on the device.
        boolean isPush = accountSp.getBoolean("isPush", true);
        if (isPush) {
            // 发出一个Notification
            notificationManager.notify(id, notification);
        }
    }
}
