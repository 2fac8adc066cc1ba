/*
 * Shows the settings screen. It reads the signed-in phone number from the jwsjdata preferences and
 * opens that account's own preferences through SpUtil. Two radio groups are bound to that
 * account's isPush and isSound flags, and each tap is saved at once. Other buttons open the
 * password, feedback and about screens. Logging out runs in three steps: a confirmation dialog, a
 * GET to the logout endpoint through HttpGetData, and a Handler that takes the outcome on the UI
 * thread, clears the stored session cookie and password, and returns to login.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.SpUtil;
import com.brivorix.utils.Utils;

import java.util.Map;

public class SettingActivity extends Activity {
	private Context mContext;

	private ImageView mBack;
	private TextView mTitle;

	private RadioGroup rgIfPush;
	private RadioButton rbOn;
	private RadioButton rbOff;

	private RadioGroup rgWarnMethod;
	private RadioButton rbSound;
	private RadioButton rbVibrate;

	/**
	 * sp is the shared jwsjdata file that holds the phone number, session cookie and password.
	 * accountSp is the file SpUtil returns for that phone number, and it holds the notification
	 * flags.
	 */
	private SharedPreferences sp, accountSp;

	private Dialog mDialog;
	/**
	 * doLogOut sets these three fields. The response callback passes the same values that built
	 * the request to parseResponseResult.
	 */
	private String cmdCode;
	private long visitTime;
	private String resultKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// 添加Activity到堆栈
		XApplication.instance.addActivity(this);
		mContext = this;

		mBack = (ImageView) findViewById(R.id.setting_header).findViewById(
				R.id.iv_back);
		mTitle = (TextView) findViewById(R.id.setting_header).findViewById(
				R.id.tv_title);
		mTitle.setText(getString(R.string.setting));
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rgIfPush = (RadioGroup) findViewById(R.id.rg_if_push);
		rbOn = (RadioButton) findViewById(R.id.rb_yes);
		rbOff = (RadioButton) findViewById(R.id.rb_no);
		/** 得到手机号并将此号保存为.xml文件的名字 */
		sp = getSharedPreferences("jwsjdata", MODE_PRIVATE);
		String phone = sp.getString("PHONE_NUMBER", "");
		accountSp = SpUtil.getInstance().getSharePerference(phone, mContext);
		// True is passed as the fallback, so an account with nothing saved starts with push on.
		// Both buttons get the same drawable, so the pair shows the current state as a single
		// image.
		boolean isPush = SpUtil.getInstance().getBooleanSharedPerference(accountSp, "isPush", true);
		if (isPush) {
			rbOn.setChecked(true);
			rbOn.setBackgroundResource(R.drawable.if_push_on);
			rbOff.setBackgroundResource(R.drawable.if_push_on);
		} else {
			rbOff.setChecked(true);
			rbOn.setBackgroundResource(R.drawable.if_push_off);
			rbOff.setBackgroundResource(R.drawable.if_push_off);
		}

		// The listener is attached after the initial setChecked, so restoring the saved state does
		// not write it back. From here on, each change is saved immediately.
		rgIfPush.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_yes) {
					rbOn.setBackgroundResource(R.drawable.if_push_on);
					rbOff.setBackgroundResource(R.drawable.if_push_on);
					SpUtil.getInstance().setBooleanSharedPerference(accountSp, "isPush", true);
				} else if (checkedId == R.id.rb_no) {
					rbOn.setBackgroundResource(R.drawable.if_push_off);
					rbOff.setBackgroundResource(R.drawable.if_push_off);
					SpUtil.getInstance().setBooleanSharedPerference(accountSp, "isPush", false);
				}
			}
		});

		rgWarnMethod = (RadioGroup) findViewById(R.id.rg_warn_method);
		rbSound = (RadioButton) findViewById(R.id.rb_sound);
		rbVibrate = (RadioButton) findViewById(R.id.rb_vibrate);
		// This uses the same fallback of true, so sound is selected unless vibrate was saved.
		boolean isSound = SpUtil.getInstance().getBooleanSharedPerference(accountSp, "isSound",
				true);
		if (isSound) {
			rbSound.setChecked(true);
		} else {
			rbVibrate.setChecked(true);
		}

		rgWarnMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_sound) {
					SpUtil.getInstance().setBooleanSharedPerference(accountSp, "isSound", true);
				} else if (checkedId == R.id.rb_vibrate) {
					SpUtil.getInstance().setBooleanSharedPerference(accountSp, "isSound", false);
				}
			}
		});

	}

	/**
	 * The dialog is not cancelable, so the back key cannot dismiss it and only its two buttons
	 * close it. Confirm clears this app's notifications before the logout request starts. The View
	 * parameter matches the signature Android uses for layout onClick handlers.
	 */
	@SuppressLint("NewApi")
	public void logOut(View v) {
		final AlertDialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.create();
		LayoutInflater inflater = LayoutInflater.from(this);
		final View window = inflater.inflate(
				R.layout.alert_dialog_confirm_send_verifycode, null);
		// Zero spacing on every side lets the custom layout fill the dialog.
		dlg.setView(window, 0, 0, 0, 0);
		dlg.setCancelable(false);
		dlg.show();

		TextView title = (TextView) window.findViewById(R.id.tv_dialog_title);
		title.setText(getString(R.string.exit_current_user));
		TextView content = (TextView) window.findViewById(R.id.tv_number);
		content.setText(getString(R.string.confirm_if_exit));
		Button confirm = (Button) window.findViewById(R.id.bt_confirm);
		confirm.setText(getString(R.string.exit));
		window.findViewById(R.id.bt_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.cancel();
						NotificationManager notificationManager = (NotificationManager) mContext
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancelAll();
						doLogOut();
					}
				});
		window.findViewById(R.id.bt_cancle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
	}

	public void goToResetPwd(View v) {
		Intent intent = new Intent(mContext, ChangePwdActivity.class);
		startActivity(intent);
	}

	public void goToSuggestion(View v) {
		Intent intent = new Intent(SettingActivity.this,
				SuggestionActivity.class);
		startActivity(intent);
	}

	public void goToAbout(View v) {
		Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
		startActivity(intent);
	}

	// 登出请求
	private void doLogOut() {
		// The handler later cancels this dialog, so logout messages must only reach the handler
		// after this line has run.
		mDialog = Utils.createLoadingDialog(mContext,
				mContext.getString(R.string.wait), R.drawable.refresh, false);
		mDialog.show();
		cmdCode = "123";
		// The value is in seconds since the epoch: 12,345,678 ms becomes 12,345. The result key,
		// request key and URL all come from this one cmdCode and visitTime pair.
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
		String key = Utils.getKey(cmdCode, visitTime, mContext);
		String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/logoutJsonPhone.htm",
				mContext);
		LogUtil.d(url);

		new HttpGetData(mContext, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------" + result);
				// A null response counts as failure, and the handler still logs out locally.
				if (result == null) {
					handler.sendEmptyMessage(Constant.HANDLER_LOG_OUT_FAIL);
					return;
				}

				Map<String, String> map = Utils.parseResponseResult(mContext,
						result, cmdCode, visitTime, resultKey);
				// Only a BACKFLAG of exactly "1" counts as success. Any other value goes to the
				// fail branch.
				if (map.get("BACKFLAG").equals("1")) {
					handler.sendEmptyMessage(Constant.HANDLER_LOG_OUT_SUCCESS);
					LogUtil.d("------------success--------------");
				} else {
					handler.sendEmptyMessage(Constant.HANDLER_LOG_OUT_FAIL);
				}
			}
		}, url).start();
	}

	// 处理登出结果：清除会话并返回登录界面
	private Handler handler = new Handler() {

		// Message HANDLER_LOG_OUT_SUCCESS is server success and shows a toast. Message
		// HANDLER_LOG_OUT_FAIL is failure. Both clear the
		// session cookie and password and return to login, so the local logout happens whatever
		// the server answers.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			SharedPreferences.Editor editor = sp.edit();
			// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing LoginActivity in the
			// task, so a second copy is not stacked on top.
			Intent i = new Intent(mContext, LoginActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The handler was created as a field on the main thread, so this switch runs on the UI
			// thread. That is where the dialog can be cancelled and activities started.
			switch (msg.what) {
			case Constant.HANDLER_LOG_OUT_FAIL:
				mDialog.cancel();
				// 或者是直接到登陆界面，返回键暂不考虑
				editor.remove("COOKIE_SESSION_ID_HttpSessionWrapper");
				editor.remove("PASSWORD");
				// commit writes synchronously, so the cookie and password are gone before the
				// login screen starts.
				editor.commit();
				startActivity(i);
				SettingActivity.this.finish();
				break;
			case Constant.HANDLER_LOG_OUT_SUCCESS:
				mDialog.cancel();
				Utils.toastShow(mContext, mContext.getString(R.string.logout_success));
				editor.remove("COOKIE_SESSION_ID_HttpSessionWrapper");
				editor.remove("PASSWORD");
				editor.commit();
				startActivity(i);
				SettingActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

}
