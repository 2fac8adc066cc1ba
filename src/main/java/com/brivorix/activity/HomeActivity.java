package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.fragment.FragmentMain;
import com.brivorix.net.HttpGetData;
import com.brivorix.service.DownloadServiceSJ;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TAlertDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FragmentActivity {

	private Context ctx;

	private static FragmentManager fMgr;

	private static final String TAB_HOME = "home";
	private ImageView send;
	private TextView unReadView;
	private MyBroadcastReciver receiver = new MyBroadcastReciver();

	private int hasNewVersion = 0;
	private int needUpdate = 0;
	private String downLoadUrl = "";
	private int count = 0;
	private SharedPreferences sp1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.home);

		XApplication.instance.addActivity(this);
		ctx = HomeActivity.this;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brivorix.baidupush");
		IntentFilter changeReadStatus = new IntentFilter();
		changeReadStatus.addAction("changeReadStatus");
		receiver = new MyBroadcastReciver();
		registerReceiver(receiver, intentFilter);
		registerReceiver(receiver, changeReadStatus);


		// 发送百度push
		if (!TextUtils.isEmpty(ctx.getSharedPreferences("jwsjdata", MODE_PRIVATE).getString("BD_PUSH", ""))) {
			postBDPush(ctx);
		}

		fMgr = getSupportFragmentManager();

		FragmentMain fm = new FragmentMain();
		addFragment(fm, TAB_HOME);

		if (getIntent().getBooleanExtra("SHOW_UPDATE", false)) {
			System.out.println(getIntent().getBooleanExtra("SHOW_UPDATE", false));
			if (Constant.needUpgrade.equals("1")) {
				checkUpdate();
			} else if (Constant.hasNewVersion.equals("1")) {
				checkUpdate();
			}
		}
	}

	private void checkUpdate() {
		final TAlertDialog dlg1 = new TAlertDialog(ctx, R.layout.alert_dialog_confirm_send_verifycode, false, false);
		dlg1.setListener(new TAlertDialog.HandleViewEvent() {
			@Override
			public void handleView(View view) {
				((TextView) view.findViewById(R.id.tv_number)).setText(" 检测到最新版本，请及时更新");
				((TextView) view.findViewById(R.id.tv_dialog_title)).setText("版本更新");
				((TextView) view.findViewById(R.id.bt_cancle)).setText("放弃");
				((TextView) view.findViewById(R.id.bt_confirm)).setText("更新");
				view.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dlg1.cancel();
						startService(new Intent(ctx, DownloadServiceSJ.class).putExtra("URL", Constant.downLoadUrl));
						XApplication.instance.exit();
					}
				});
				view.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dlg1.cancel();
						if (Constant.needUpgrade.equals("1")) {
							XApplication.instance.exit();
						}
					}
				});
			}
		});
		dlg1.show();
	}

	private void addFragment(Fragment fg, String tag) {

		FragmentTransaction ft = fMgr.beginTransaction();
		ft.add(R.id.fragment_root, fg, tag);
		ft.addToBackStack(tag);
		ft.commit();

	}

	public static void postBDPush(final Context ctx, final String tag) {
		if (Utils.isConnect(ctx)) {
			final long visitTime = System.currentTimeMillis() / 1000;
			final String resultKey = Utils.getResultKey("123", visitTime, ctx);
			String key = Utils.getKey("123", visitTime, ctx);

			String url = Utils.getMainUrl(key, "123", visitTime, "/phone/mddy/pushPhoneParamJsonPhone.htm", ctx);
			url = url + "&pushPhoneParam=" + ctx.getSharedPreferences("jwsjdata", Context.MODE_PRIVATE).getString("BD_PUSH", "");
			HttpGetData.getInstance().setCallBack(ctx, new HttpGetData.CallBack() {
				@Override
				public void handlerData(String result) {
					Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, "123", visitTime, resultKey, new Utils.NetWorkListener() {

						@Override
						public void needReDo() {
							postBDPush(ctx, tag);
						}
					});
					if (backMsg.get("BACKFLAG").equals("1")) {
						Utils.println(tag + "------------------提交推送标识成功----------------");
					} else {
						if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE")))
							Utils.println(backMsg.get("BACKMESSAGE"));
					}
				}
			}, url);
		}
	}

	@SuppressLint("NewApi")
	private void showExitDialog() {

		@SuppressWarnings("deprecation")
		final AlertDialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		View window = LayoutInflater.from(this).inflate(R.layout.alert_dialog_confirm_send_verifycode, null);
		dlg.setView(window, 0, 0, 0, 0);
		dlg.setCancelable(false);
		dlg.show();

		window.findViewById(R.id.tv_number).setVisibility(View.GONE);
		window.findViewById(R.id.line1).setVisibility(View.GONE);
		((TextView) window.findViewById(R.id.tv_dialog_title)).setText("确认退出吗");

		window.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
				if (receiver != null)
					HomeActivity.this.unregisterReceiver(receiver);
				receiver = null;
				NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				XApplication.instance.exit();
			}
		});

		window.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}

	public static void postBDPush(final Context ctx) {
		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123", visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);

		String url = Utils.getMainUrl(key, "123", visitTime, "/phone/mddy/pushPhoneParamJsonPhone.htm", ctx);
		url += "&pushPhoneParam=" + Constant.BD_PUSH_PARAM;

		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {

				System.out.println("RESULT" + result);

				Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, "123", visitTime, resultKey);

				if (backMsg.get("BACKFLAG").equals("1")) {

				} else {
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE")))
						Utils.println(backMsg.get("BACKMESSAGE"));
				}

			}
		}, url).start();

	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.brivorix.baidupush".equals(intent.getAction())) {
				handler.sendEmptyMessage(0);
			} else if ("changeReadStatus".equals(intent.getAction())) {
				count--;
				handler.sendEmptyMessage(Constant.HANDLER_GET_UNREAD_MESSAGE_COUNT);
			}
		}

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				System.out.println("收到广播");
				postBDPush(ctx, "HomeActivity");
				break;
			}

			case 999: {
				final AlertDialog dlg = new AlertDialog.Builder(ctx).create();
				View window = LayoutInflater.from(ctx).inflate(R.layout.alert_dialog_confirm_send_verifycode, null);
				dlg.setView(window, 0, 0, 0, 0);
				dlg.setCancelable(false);
				dlg.show();
				((TextView) window.findViewById(R.id.tv_number)).setText(" 检测到最新版本，请及时更新");
				((TextView) window.findViewById(R.id.tv_dialog_title)).setText("版本更新");
				((TextView) window.findViewById(R.id.bt_cancle)).setText("放弃");
				((TextView) window.findViewById(R.id.bt_confirm)).setText("更新");

				window.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dlg.cancel();
						startService(new Intent(ctx, DownloadServiceSJ.class).putExtra("URL", downLoadUrl));
						if (receiver != null)
							HomeActivity.this.unregisterReceiver(receiver);
						XApplication.instance.exit();
					}
				});

				window.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dlg.cancel();
						if (Constant.needUpgrade.equals("1")) {
							if (receiver != null)
								HomeActivity.this.unregisterReceiver(receiver);
							XApplication.instance.exit();
						}
					}
				});
				break;
			}

			default:
				break;
			}
		}

	};

	private void getUnReadCount() {
		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123", visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime, "/phone/mddy/notifyUnreadCountWithoutTypeJsonPhone.htm", ctx);

		LogUtil.d(url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------" + result);
				Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, "123", visitTime, resultKey);
				if (backMsg.get("BACKFLAG").equals("1")) {
					String body = backMsg.get("BACKBODY");
					JSONObject json;
					try {
						json = new JSONObject(body);
						int count1 = json.getInt("count1");
						if (count1 > 0) {
							count += count1;
						}
						int count2 = json.getInt("count2");
						if (count2 > 0) {
							count += count2;
						}
						handler.sendEmptyMessage(Constant.HANDLER_GET_UNREAD_MESSAGE_COUNT);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LogUtil.d("------------success--------------");
				}
			}
		}, url).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d("onDestroy");
		if (receiver != null)
			HomeActivity.this.unregisterReceiver(receiver);
	}

}
