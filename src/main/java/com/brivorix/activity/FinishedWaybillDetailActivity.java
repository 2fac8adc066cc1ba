/*
 * Shows one finished waybill: onCreate binds the views, starts the loading frame animation and a
 * 500 ms dot timer, and then reads the STATE, waybill id and STATUS extras from the launching
 * intent. For status "finished", setupView marks every progress step done and starts a GET
 * request; its callback parses the JSON into the shared bean and posts numbered messages to the
 * main-thread handler. The handler either fills the detail views from the bean or stops the timer
 * and turns the loading area into a tap-to-reload button. A separate reason dialog can post a
 * cancel request; on success the activity broadcasts "canceled" and closes. The timer fields t and
 * tt, the counter index and the bean are shared between the timer, network callbacks and the
 * handler.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.bean.HandoverWaybillDetailBean;
import com.brivorix.bean.ReceiveWaybillDetailBean;
import com.brivorix.bean.WaybillDetailBean;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TImageView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedWaybillDetailActivity extends FragmentActivity implements OnClickListener {
    private static final String TAG = Activity.class.getSimpleName();

    private TextView tv_waybill_num, tv_waybill_money, tv_waybill_dispatch_distance, tv_waybill_dispatch_money,
            tv_waybill_remark, tv_waybill_collection_time, tv_waybill_wish_recive_time, tv_waybill_buyer_phone,
            tv_waybill_recive_address, tv_title;
    private TImageView iv_biz_logo,iv_level_icon;
    private ImageView iv_courier_tel;
    private TextView tv_biz_name, tv_courier_name, tv_courier_tel, tv_waybill_map_enter, ptvLoading;
    private ImageView iv_already_take_waybill, iv_already_collection, iv_already_qianshou, iv_already_finish;
    private TextView tv_already_take_waybill, tv_already_collection, tv_already_qianshou, tv_already_finish;
    private View line_step_first, line_step_second, line_step_third;
    View window;
    private Button cancel_waybill;
    /**
     * Timer that drives the loading dots. It is nulled whenever loading ends, so a reload tap can
     * create a new one; onDestroy cancels it if it is still set.
     */
    private Timer t;
    /**
     * Task scheduled on t. Each run bumps index and posts message 789, so the dot image is always
     * changed on the main thread.
     */
    private TimerTask tt;
    /**
     * Tick counter that starts at 1. Message 789 only reads index % 3, so its growth does not
     * matter beyond choosing one of three images.
     */
    private int index = 1;
    private ImageView ivBack, mLoading, mPoint;
    private LinearLayout ll_waybill_remark, ll;
    private Intent intent;
    /**
     * cmdCode and resultKey are written on every run of getFinishedWaybillDetail and read later by
     * its callback; a re-run replaces the values the pending callback will use. state gates the
     * whole load in onCreate.
     */
    private String resultKey, chooseReason, cmdCode,state,status,finishedWaybillId;
    /**
     * Request time in whole seconds, used both to build the key and to check the response.
     */
    private long visitTime;
    private Context ctx;
    private String paidAdvance;
    // 配送单详情bean
    private WaybillDetailBean bean = new WaybillDetailBean();
    // 取消原因的选择
    private int checkedId,killedStatusId;
    private AnimationDrawable ad;
    private LinearLayout mLlLoading, mLLDetail;// 正在加载详情的layout，详情的layout
    /**
     * Created and shown by cancelWaybill and closed by the two cancel result messages.
     */
    private Dialog mDialog;
    private FrameLayout fl_courier;
    private AlertDialog alertDialog;
    private HandoverWaybillDetailBean handoverWaybillDetailBean;
    private ReceiveWaybillDetailBean receiveWaybillDetailBean;
    private String waybillId, waybillStatus;
    private int page, total, rows;

    /**
     * This handler runs on the main thread. Network threads and timer threads post to it by
     * number. 4 ends loading, 789 advances the loading dots, and HANDLER_FINISHED_WAYBILL_FAIL and
     * HANDLER_CANCEL_WAYBILL_FAIL report a lost
     * connection. HANDLER_FINISHED_WAYBILL_DETAIL shows the finished detail, and
     * HANDLER_CANCEL_WAYBILL_SUCCESS means the cancel request succeeded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each branch runs on the main thread, so views may be touched here even though the
            // senders are timer and network callbacks.
            switch (msg.what) {
                // 加载结束，点击可重新加载
                case 4:
                    // Cancelling and nulling both timer objects stops the dot ticks, and a later
                    // reload tap can then schedule a fresh pair instead of stacking a second timer
                    // on the first.
                    if (t != null) {
                        t.cancel();
                        t = null;
                    }
                    if (tt != null) {
                        tt.cancel();
                        tt = null;
                    }
                    ad.stop();
                    mPoint.setVisibility(View.INVISIBLE);
                    ptvLoading.setText(getString(R.string.load_again));
                    mLoading.setImageResource(R.drawable.logo_watermark_home);
                    // The whole loading area becomes the reload control. Each tap restarts the
                    // dots and the frame animation and, for a finished waybill, repeats setupView,
                    // which issues the request again.
                    mLlLoading.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mPoint.setVisibility(View.VISIBLE);
                            ptvLoading.setText(getString(R.string.loading_detail));
                            // Daemon timer: it does not keep the process alive. The first tick
                            // comes after 500 ms and then one every 500 ms, the same schedule used
                            // in initWaybillDetail.
                            t = new Timer(true);
                            tt = new TimerTask() {

                                @Override
                                public void run() {
                                    index++;
                                    handler.sendEmptyMessage(789);
                                }
                            };
                            t.schedule(tt, 500, 500);
                            mLoading.setImageResource(R.anim.frame);
                            ad.start();
                            //上网
                            if (!Utils.isConnect(ctx)) {
                                Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
                            }
                            // The null check comes first because status is only set when onCreate
                            // found the STATE extra.
                            if (status != null) {
                                if (status.equals("finished")) {
                                    setupView();
                                }
                            }
                        }
                    });
                    break;
                case 789:
                    // 轮换加载点的图片
                    switch (index % 3) {
                        case 1:
                            mPoint.setImageResource(R.drawable.point_progress_loading_01);
                            break;
                        case 2:
                            mPoint.setImageResource(R.drawable.point_progress_loading_02);
                            break;
                        case 0:
                            mPoint.setImageResource(R.drawable.point_progress_loading_03);
                            break;
                    }
                    break;
                // Only shows a toast when offline. The null-result path also posts message 4, and
                // that is what stops the dots and offers the reload tap.
                case Constant.HANDLER_FINISHED_WAYBILL_FAIL:
                    if (!Utils.isConnect(ctx)) {
                        Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
                    }
                    break;
                case Constant.HANDLER_FINISHED_WAYBILL_DETAIL:
                    finishedWaybillSuccess();
                    break;
                // Other components can react to the "canceled" broadcast action. The loading
                // dialog is closed before finish() so it does not outlive the activity.
                case Constant.HANDLER_CANCEL_WAYBILL_SUCCESS:
                    Intent i = new Intent();
                    i.setAction("canceled");
                    sendBroadcast(i);
                    mDialog.cancel();

                    Utils.toastShow(ctx, ctx.getString(R.string.cancel_success));
                    finish();
                    break;
                case Constant.HANDLER_CANCEL_WAYBILL_FAIL:
                    // mDialog must already exist here; cancelWaybill creates it before sending the
                    // request that leads to this message.
                    mDialog.cancel();
                    if (!Utils.isConnect(ctx)) {
                        Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
                    }
                    break;
            }
        }

    };

    /**
     * This runs only on the main thread, through message HANDLER_FINISHED_WAYBILL_DETAIL. It stops
     * the loading animation and
     * timers, then fills every view from the bean.
     */
    private void finishedWaybillSuccess() {

        // The animation and timers are stopped before the views are filled, so no further 789
        // ticks change the dot image after the detail is shown.
        ad.stop();
        mLoading.setVisibility(View.INVISIBLE);
        mLLDetail.setVisibility(View.VISIBLE);
        // ll is the separate logging-in layout; it is hidden together with the loading image when
        // the detail appears.
        ll.setVisibility(View.INVISIBLE);
        if (t != null) {
            t.cancel();
            t = null;
        }
        if (tt != null) {
            tt.cancel();
            tt = null;
        }
        // Shop name and waybill code go through Html.fromHtml, so any markup in those strings is
        // rendered rather than shown as text.
        tv_biz_name.setText(Html.fromHtml("<font color=black>" + bean.getShopName() + "</font>"));
        tv_waybill_num.setText(Html.fromHtml("订单号：" + "<font >" + bean.getWaybillCode() + "</font>"));
        tv_waybill_money.setText("订单金额：" + bean.getWaybillMoney());

        // The views named for distance and money here carry the send time and the collection time;
        // the field names do not match what they display.
        tv_waybill_dispatch_distance.setText("发单时间：" + bean.getSendBillTime());
        tv_waybill_dispatch_money.setText("揽收时间：" + bean.getCollectionTime());
        // Shows the finishedTime set from receivingTime; it is an empty text when the server sent
        // no receiving time.
        tv_waybill_wish_recive_time.setText("签收时间：" + bean.getFinishedTime());
        tv_waybill_wish_recive_time.setVisibility(View.VISIBLE);

        // / 判断是否有备注
        if ((bean.getContent().replace(" ", "")).equals("")) {
            ll_waybill_remark.setVisibility(View.GONE);
            tv_waybill_remark.setVisibility(View.GONE);
        } else {
            tv_waybill_remark.setText(bean.getContent());
        }
        // Same blank test as the remark above: spaces are stripped first, so "   " hides the row
        // just like "". A non-blank number is shown as it is.
        if ((bean.getConsigneeTel().replace(" ", "")).equals("")) {
            tv_waybill_buyer_phone.setVisibility(View.GONE);
        } else {
            tv_waybill_buyer_phone.setText(bean.getConsigneeTel());
        }
        tv_waybill_recive_address.setText(bean.getConsigneeAddress());

        // The logo comes from Constant.brandLogoUrl, not from the brandIdUrl stored in the bean.
        iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
        iv_biz_logo.setVisibility(View.VISIBLE);
        fl_courier.setVisibility(View.VISIBLE);
        // / 地图入口消失
        tv_waybill_map_enter.setVisibility(View.GONE);

        iv_level_icon.setImageUrl(bean.getCourierRankIconUrl());
        iv_level_icon.setVisibility(View.VISIBLE);
        tv_courier_name.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员：" + "<font color=#fc6605>"
                + bean.getCourierName() + "</font>"));

        // Tapping the courier name opens PSYDetail and passes only the courier's phone, under the
        // extra "courierTel".
        tv_courier_name.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("courierTel", bean.getCourierTel());
                intent.setClass(ctx, PSYDetail.class);
                ctx.startActivity(intent);
            }
        });
        iv_courier_tel.setBackgroundResource(R.drawable.orders_phone_n);
        tv_courier_tel.setText(bean.getCourierTel());
        // The dial URI keeps at most the first 13 characters of the phone. A 15-character value
        // loses its last two; a value of 13 or fewer is used whole. ACTION_DIAL only fills in the
        // dialer and does not place the call.
        tv_courier_tel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // java调用手机打电话
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                        + (bean.getCourierTel().length() > 13 ? bean.getCourierTel().substring(0, 13) : bean
                        .getCourierTel())));
                // NEW_TASK lets the dialer start through ctx, which is this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.waybill_dispatching_detail);
        // ctx is the activity itself; callbacks and dialogs below use it for toasts, strings and
        // starting activities.
        ctx = FinishedWaybillDetailActivity.this;
        // initView must run before any handler message arrives, because every branch uses the
        // views, the AnimationDrawable and the timer that it sets up.
        initView();
        intent = getIntent();
        state=intent.getStringExtra(Constant.STATE);
        Log.i(TAG, "-----------------"+waybillId+"------------------"+waybillStatus);
        // Without a STATE extra nothing is requested; the loading animation and dot timer then
        // keep running until the activity is destroyed.
        if (state!=null) {
            finishedWaybillId=intent.getStringExtra(Constant.WAYBILL_KEY);
            status=intent.getStringExtra("STATUS");
            System.out.println(finishedWaybillId+"$$$$$$$$$$$$$$$$$$$$$$"+state+"^^^^^^^^^^^^^^"+status);
            // setupView calls status.equals directly, so a STATUS extra must come with STATE or
            // this call throws a NullPointerException.
            setupView();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dot timer still runs if no answer ended the loading.
        if (t != null) {
            // Timer.cancel drops any scheduled tasks, so tt needs no separate cancel here.
            t.cancel();
        }
    }
    private void setupView() {
        // Only "finished" is handled; any other status leaves the progress bar as laid out and
        // sends no request.
        if(status.equals("finished")){
            // All three connecting lines and the collect, sign and finish icons are switched to
            // their checked state, since a finished waybill has passed every step.
            line_step_first.setBackgroundResource(R.color.home_bottom_text_checked);
            iv_already_collection.setBackgroundResource(R.drawable.pick_icon_p);
            line_step_second.setBackgroundResource(R.color.home_bottom_text_checked);
            iv_already_qianshou.setBackgroundResource(R.drawable.receipt_icon_p);
            line_step_third.setBackgroundResource(R.color.home_bottom_text_checked);
            iv_already_finish.setBackgroundResource(R.drawable.completed_icon_p);
            // These labels are looked up inside the progress container each time, not in
            // initProgressView; tv_already_finish is only looked up here.
            tv_already_take_waybill = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_take_waybill);
            tv_already_take_waybill.setText("已接单");
            tv_already_collection = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_collection);
            tv_already_collection.setText("已揽收");
            tv_already_qianshou = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_qianshou);
            tv_already_qianshou.setText("已签收");
            tv_already_finish = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_finish);

            // A finished waybill cannot be cancelled, so the cancel button is removed before the
            // request starts.
            cancel_waybill.setVisibility(View.GONE);
            getFinishedWaybillDetail();
        }
    }
    /**已完成订单详情的网络请求*/
    private void getFinishedWaybillDetail() {

        String mainUrl;

        // Fixed command code for this request. The same code, the request time and ctx produce
        // both the key sent with the URL and the resultKey later used to check the response.
        cmdCode = "123";
        // Seconds, not milliseconds: for example 1,700,000,000,123 ms becomes 1,700,000,000.
        visitTime = System.currentTimeMillis() / 1000;
        resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
        String key = Utils.getKey(cmdCode, visitTime, ctx);
        mainUrl = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/hasEndWaybillDetailJsonPhone.htm", ctx);
        // The waybill id is appended as a plain query parameter after the signed base URL.
        String url = mainUrl + "&waybillId=" + finishedWaybillId;

        LogUtil.d(url);
        HttpGetData getData = new HttpGetData(ctx, new HttpGetData.CallBack() {
            @Override
            public void handlerData(String result) {
                // A null result is treated as a transport failure: one message shows the offline
                // toast and message 4 switches the screen to tap-to-reload.
                if (result == null) {
                    handler.sendEmptyMessage(Constant.HANDLER_FINISHED_WAYBILL_FAIL);
                    handler.sendEmptyMessage(4);
                } else {
                    LogUtil.d(result);

                    // parseResponseResult gets a listener whose needReDo runs this whole method
                    // again, which refreshes visitTime, cmdCode and resultKey before the retry.
                    Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey,
                            new Utils.NetWorkListener() {
                                @Override
                                public void needReDo() {
                                    getFinishedWaybillDetail();
                                }
                            });

                    // Only a BACKFLAG of "1" fills the bean and posts message
                    // HANDLER_FINISHED_WAYBILL_DETAIL. That message is
                    // what shows the detail layout.
                    if (backMsg.get("BACKFLAG").equals("1")) {
                        String backBody = backMsg.get("BACKBODY");
                        try {
                            JSONObject jsonObject = new JSONObject(backBody);
                            String waybillCode = jsonObject.getString("waybillCode");
                            String brandIdUrl = jsonObject.getString("brandIdUrl");
                            // The freight value is not stored, but getInt still throws when the
                            // key is missing or not a number, which ends the parse before anything
                            // is posted.
                            jsonObject.getInt("freight");
                            String shopName = jsonObject.getString("shopName");
                            String consigneeTel = jsonObject.getString("consigneeTel");
                            String consigneeAddress = jsonObject.getString("consigneeAddress");
                            String content = jsonObject.getString("content");
                            // Server times are in seconds and Date needs milliseconds, so each is
                            // multiplied by 1000: 1,700,000,000 s becomes 1,700,000,000,000 ms.
                            long createTime = jsonObject.getLong("createTime") * 1000;
                            long receivingTime = 0;
                            // receivingTime and collectionTime may be JSON null; they then stay 0,
                            // and the checks below turn 0 into an empty text instead of a
                            // formatted date.
                            if (!jsonObject.isNull("receivingTime")){
                                receivingTime = jsonObject.getLong("receivingTime") * 1000;
                            }
                            long collectionTime =0;
                            if (!jsonObject.isNull("collectionTime")){
                                collectionTime = jsonObject.getLong("collectionTime") * 1000;
                            }
                            Date sendDate = new Date(createTime);
                            // One formatter in the device's default time zone serves all three
                            // times, giving year, month, day, hour and minute.
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyyy年MM月dd日 HH:mm");
                            String sendTime = sdf.format(sendDate);

                            String receivingTimeText = "";
                            if (receivingTime > 0) {
                                Date receivingDate = new Date(receivingTime);
                                receivingTimeText = sdf.format(receivingDate);
                            }
                            String collectionTimeText = "";
                            if (collectionTime > 0) {
                                Date collectionDate = new Date(collectionTime);
                                collectionTimeText = sdf.format(collectionDate);
                            }
                            bean.setBrandId(brandIdUrl);
                            bean.setCollectionTime(collectionTimeText);
                            bean.setConsigneeAddress(consigneeAddress);
                            bean.setContent(content);
                            bean.setShopName(shopName);
                            bean.setWaybillCode(waybillCode);

                            bean.setConsigneeTel(consigneeTel);
                            // waybillPrice is in fen and is divided by 100 for yuan, then rounded
                            // half-up to two places: "1234" gives 12.34, "5" gives 0.05, and
                            // "1999" gives 19.99, followed by the yuan string.
                            double priceFen = Double.parseDouble(jsonObject.getString("waybillPrice"));
                            BigDecimal b1 = new BigDecimal(priceFen / 100);
                            String s = b1.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                            String waybillMoney = s + ctx.getString(R.string.yuan);
                            bean.setWaybillMoney(waybillMoney);
                            bean.setSendBillTime(sendTime);
                            bean.setFinishedTime(receivingTimeText);
                            bean.setCourierName(jsonObject.getString("courierName"));
                            bean.setCourierTel(jsonObject.getString("courierTel"));
                            bean.setMdActivityName(jsonObject.getString("mdActivityName"));
                            bean.setCourierRankIconUrl(jsonObject.getString("courierRankIconUrl"));
                            // The bean is fully filled before message
                            // HANDLER_FINISHED_WAYBILL_DETAIL is posted, because
                            // finishedWaybillSuccess reads it on the main thread.
                            handler.sendEmptyMessage(Constant.HANDLER_FINISHED_WAYBILL_DETAIL);

                        } catch (JSONException e) {
                            // On a JSONException only the stack trace is printed; no message is
                            // posted, so the loading screen and dot timer stay as they are.
                            e.printStackTrace();
                        }
                        LogUtil.d("------------success--------------");
                    } else {
                    // Message 4 is posted after a refused response. It cancels the dot timer and
                    // switches the loading area into tap-to-reload mode.
                    Message msg = handler.obtainMessage();
                    msg.what = 4;
                    // BACKMESSAGE is attached as msg.obj only when it is non-empty; the handler's
                    // case 4 does not read it.
                    if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
                        msg.obj = backMsg.get("BACKMESSAGE");
                    }
                    handler.sendMessage(msg);
                    }

                }
            }


        }, url);
        getData.start();
    }

    // / / 点击取消订单按钮的处理
    private void cancelWaybill() {
        // The loading dialog shown here is closed by message HANDLER_CANCEL_WAYBILL_SUCCESS or
        // HANDLER_CANCEL_WAYBILL_FAIL. Both need mDialog to be
        // set, so this method must run before either message can arrive.
        mDialog = Utils.createLoadingDialog(ctx, ctx.getString(R.string.wait), R.drawable.refresh, false);
        mDialog.show();
        String mainUrl;
        // Local values, unlike getFinishedWaybillDetail: the cancel callback holds its own
        // visitTime and resultKey and does not touch the activity fields.
        final long visitTime = System.currentTimeMillis() / 1000;
        String key = Utils.getKey("123", visitTime, ctx);

        mainUrl = Utils.getMainUrl(key, "123", visitTime, "/phone/mddy/cancelWaybillDetailJsonPhone.htm", ctx);
        final String resultKey = Utils.getResultKey("123", visitTime, ctx);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // waybillId is sent as it stands in the field; the shown code never assigns it.
        nameValuePairs.add(new BasicNameValuePair("waybillId", waybillId));
        // checkedId is the reason chosen in the dialog, 1 to 3, sent as text: reason 2 becomes
        // "2".
        nameValuePairs.add(new BasicNameValuePair("killedReasonId", checkedId + ""));
        HttpPostData data = new HttpPostData(ctx, new HttpPostData.CallBack() {
            @Override
            public void handlerData(String result) {
                // This call passes no retry listener, so a cancel that needs redoing is not resent
                // from here.
                Map<String, String> backMsg 	= Utils.parseResponseResult(ctx, result, "123", visitTime,
                        resultKey);
                // BACKFLAG "1" means the server accepted the cancel. Any other flag posts the
                // failure message, with BACKMESSAGE as msg.obj when present.
                if (backMsg.get("BACKFLAG").equals("1")) {
                    handler.sendEmptyMessage(Constant.HANDLER_CANCEL_WAYBILL_SUCCESS);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = Constant.HANDLER_CANCEL_WAYBILL_FAIL;
                    if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
                        msg.obj = backMsg.get("BACKMESSAGE");
                    }
                    handler.sendMessage(msg);
                }

            }

        }, mainUrl, nameValuePairs);
        data.start();

    }

    /** 选择取消原因的对话框 **/
    public void chooseCancelReasonDialog() {
        // The dialog is shown before its buttons are looked up and wired; the views exist once the
        // layout is inflated, so this order still works.
        alertDialog = new AlertDialog.Builder(this).create();
        window = LayoutInflater.from(this).inflate(R.layout.alert_dialog_cancel_waybill, null);
        alertDialog.setView(window, 0, 0, 0, 0);
        // Cancelable, so back or an outside tap closes it without sending anything.
        alertDialog.setCancelable(true);
        alertDialog.show();

        // / 取消订单的选择原因的RadioButton,及确定/取消按钮
        final RadioButton radioButton1 = (RadioButton) window.findViewById(R.id.radioButton1);
        final RadioButton radioButton2 = (RadioButton) window.findViewById(R.id.radioButton2);
        final RadioButton radioButton3 = (RadioButton) window.findViewById(R.id.radioButton3);
        Button btn_cancle = (Button) window.findViewById(R.id.btn_cancle);
        Button btn_confirm = (Button) window.findViewById(R.id.btn_confirm);
        // Reason 1 is preselected and checkedId is reset to 1, so reopening the dialog does not
        // keep an earlier choice.
        radioButton1.setChecked(true);
        checkedId = 1;
        // Each button's listener checks itself and clears the other two by hand, so exactly one
        // reason stays checked and checkedId always matches it.
        radioButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton1.setChecked(true);
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                checkedId = 1;
            }
        });
        radioButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                radioButton1.setChecked(false);
                radioButton2.setChecked(true);
                radioButton3.setChecked(false);
                checkedId = 2;
            }
        });
        radioButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton1.setChecked(false);
                radioButton2.setChecked(false);
                radioButton3.setChecked(true);
                checkedId = 3;
            }
        });
        // The request starts before the reason dialog closes; the loading dialog shown by
        // cancelWaybill then stays in view until a result message arrives.
        btn_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "----------------"+checkedId+"----------");
                cancelWaybill();
                alertDialog.cancel();
            }
        });
        btn_cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    // / 将56.522取两位小数56.52
    public static double round(double v, int scale) {
        // Zero is allowed; a negative scale is rejected before any rounding.
        if (scale < 0) {
            throw new IllegalArgumentException("The   scale   must   be   a   positive   integer   or   zero");
        }
        // Going through Double.toString builds the BigDecimal from the short decimal text, not the
        // exact binary value, so 2.345 is taken as "2.345".
        BigDecimal b = new BigDecimal(Double.toString(v));
        BigDecimal one = new BigDecimal("1");
        // Dividing by one at the given scale rounds half-up: round(2.345, 2) gives 2.35 and
        // round(7.0, 0) gives 7.0.
        return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Order matters only in that initWaybillDetail, which runs last, also starts the animation and
     * timer; the other steps only look up views.
     */
    public void initView() {
        initHeaderView();
        initProgressView();
        initWaybillBiz();
        initWaybillDetail();
    }

    public void initHeaderView() {
        // Each lookup first finds a container, then searches inside it, so the same child id can
        // appear in several containers without clashing.
        ivBack = (ImageView) findViewById(R.id.waybill_detail_title).findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        // The title is fixed text here and is not changed later.
        tv_title = (TextView) findViewById(R.id.waybill_detail_title).findViewById(R.id.tv_title);
        tv_title.setText("订单详情");
    }

    public void initProgressView() {
        // Only the icons and lines are bound here; setupView looks up the step labels itself and
        // switches these views to their checked resources.
        iv_already_take_waybill = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(
                R.id.iv_already_take_waybill);
        line_step_first = findViewById(R.id.waybill_completed_progress).findViewById(R.id.line_step_first);
        iv_already_collection = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(
                R.id.iv_already_collection);
        line_step_second = findViewById(R.id.waybill_completed_progress).findViewById(R.id.line_step_second);
        iv_already_qianshou = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(
                R.id.iv_already_qianshou);
        line_step_third = findViewById(R.id.waybill_completed_progress).findViewById(R.id.line_step_third);
        iv_already_finish = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(
                R.id.iv_already_finish);
    }

    public void initWaybillBiz() {
        // The logo and level icon are TImageView, whose setImageUrl is called later with a URL.
        iv_biz_logo = (TImageView) findViewById(R.id.waybill_detail_business).findViewById(R.id.iv_biz_logo);
        tv_waybill_num = (TextView) findViewById(R.id.waybill_detail_business).findViewById(R.id.tv_waybill_num);
        tv_biz_name = (TextView) findViewById(R.id.waybill_detail_business).findViewById(R.id.tv_biz_name);
    }

    public void initWaybillDetail() {
        tv_waybill_money = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_money);
        tv_waybill_dispatch_distance = (TextView) findViewById(R.id.waybill_detail_content).findViewById(
                R.id.tv_waybill_dispatch_distance);
        tv_waybill_dispatch_money = (TextView) findViewById(R.id.waybill_detail_content).findViewById(
                R.id.tv_waybill_dispatch_money);
        tv_waybill_remark = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_remark);
        tv_waybill_collection_time = (TextView) findViewById(R.id.waybill_detail_content).findViewById(
                R.id.tv_waybill_collection_time);
        tv_waybill_wish_recive_time = (TextView) findViewById(R.id.waybill_detail_content).findViewById(
                R.id.tv_waybill_wish_recive_time);
        tv_waybill_buyer_phone = (TextView) findViewById(R.id.waybill_detail_content).findViewById(
                R.id.tv_waybill_buyer_phone);
        tv_waybill_recive_address = (TextView) findViewById(R.id.waybill_detail_content).findViewById(
                R.id.tv_waybill_recive_address);
        cancel_waybill = (Button) findViewById(R.id.waybill_detail_content).findViewById(R.id.cancel_waybill);


        fl_courier = (FrameLayout) findViewById(R.id.waybill_detail_content).findViewById(R.id.fl_courier);
        tv_courier_name = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_courier_name);
        iv_courier_tel = (ImageView) findViewById(R.id.waybill_detail_content).findViewById(R.id.iv_courier_tel);
        tv_courier_tel = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_courier_tel);
        iv_level_icon=(TImageView)findViewById(R.id.waybill_detail_content).findViewById(R.id.iv_level_icon);

        tv_waybill_map_enter = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_map_enter);
        ll_waybill_remark = (LinearLayout) findViewById(R.id.waybill_detail_content).findViewById(R.id.ll_waybill_remark);

        // The loading views sit outside waybill_detail_content, so they are found on the activity
        // directly.
        ptvLoading = (TextView) findViewById(R.id.tv_loading);
                mLoading = (ImageView) findViewById(R.id.iv_loading);
        mLLDetail=(LinearLayout) findViewById(R.id.ll_detail);
        // The image in iv_loading must be an AnimationDrawable; otherwise this cast fails during
        // onCreate.
        ad = (AnimationDrawable) mLoading.getDrawable();
        // start() is posted to the view's queue, so it runs after onCreate returns instead of
        // during it.
        mLoading.post(new Runnable() {
            @Override
            public void run() {
                ad.start();
            }
        });
        mLlLoading = (LinearLayout) findViewById(R.id.ll_loading);
        ll = (LinearLayout) findViewById(R.id.ll_logining);
        mPoint = (ImageView) findViewById(R.id.iv_point);
        // / 初始化Timer,并执行让点移动的方法
        t = new Timer(true);
        tt = new TimerTask() {
            @Override
            public void run() {
                index++;
                handler.sendEmptyMessage(789);
            }
        };
        // First tick after 500 ms, then every 500 ms, until message 4, a loaded detail or
        // onDestroy cancels the timer.
        t.schedule(tt, 500, 500);

    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener; it simply closes the screen, and
        // any other id is ignored.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }

    }
}
