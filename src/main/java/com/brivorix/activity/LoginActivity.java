/*
 * Drives a phone-number-and-password sign-in screen. It restores the last saved number and cached
 * shop branding, keeps the phone field grouped as 3, 4 and 4 digits, and the field watchers enable
 * the next button when both fields hold text. Pressing the button validates the input, then login
 * hashes the password, builds a signed GET URL and runs HttpGetData, whose callback posts 0 or 1
 * to handler to show an error or open HomeActivity. A send-verify link starts a 60-second Timer
 * countdown and calls getVerify, with ticks and failures routed through verifyCodeHandler;
 * visitTime, key and resultKey are fields that each request overwrites.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.bean.SavedPersonalInfo;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TImageView;
import com.brivorix.widget.XEditText;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the send-verify link; the next button gets its own anonymous
 * listener in onCreate.
 */
public class LoginActivity extends Activity implements View.OnClickListener{
	private XEditText etPhone;
	private Button btNext;
	private String phone;
	private String verify;
	private TImageView shopIcon;
	private XEditText etPwd;
	private Context ctx;
	private SharedPreferences sp;
	private Dialog mDialog;
	/**
	 * Passed with visitTime to Utils.getKey, getResultKey, getMainUrl and parseResponseResult by
	 * both login and getVerify.
	 */
	private String cmdCode = "123";
	/**
	 * Seconds since the epoch, set right before each request; the response callbacks read this
	 * field when they parse, so it must still hold the value the request was built with.
	 */
	private long visitTime;
	private String key;
	private String resultKey;
	private String url;
	private TextView tvSendVerify;
	private Timer timer;
	private TimerTask tt;
	/**
	 * Seconds left in the verification-code countdown: set to 60 by onClick, decremented on the
	 * timer thread, and reset to 0 by onStop or verifyCodeHandler.
	 */
	private int index;
	private String TAG;
	/**
	 * Mirror of the phone field text including its spaces; the watcher and key listener rewrite it
	 * and set it back into the field.
	 */
	private String contents = "";
	/**
	 * Mirror of the password field, which the password watcher caps at 20 characters.
	 */
	private String contentsPwd = "";
	/**
	 * Starts as the "PASSWORD" preference; login replaces it with the mixed MD5 of the typed
	 * password, which is what saveOrClearPwd stores on success and what the sent value is derived
	 * from.
	 */
	private String savedPasswd;
	
	/**
	 * 登录
	 */
	private static final int CHECK_VERIFY_FAILURE = 3;
	private static final int CHECK_VERIFY_SUCCESS = 4;
	/**
	 * 获取验证码
	 */
	private static final int GET_VERIFY_FAILURE = 2;
	/**
	 * 设置密码
	 */
	private static final int SET_PWD_FAILURE = 6;
	private static final int SET_PWD_SUCCESS = 5;
	// login result: 0 = failure, 1 = success
	private Handler handler = new Handler() {
		// Runs on the main thread for what values posted by login's callback: 0 for failure, 1 for
		// success. The loading dialog is cancelled first whatever the outcome.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String errorMsg = "";
			if (msg.obj != null) {
				errorMsg = msg.obj.toString();
			}
			if (null != mDialog) {
				mDialog.cancel();
				mDialog = null;
			}
			switch (msg.what) {
			case 0:
				// The connectivity check overrides any server message: with no network the no_net
				// text is shown, and with a network but no message the timeout text is shown.
				if (!Utils.isConnect(ctx)) {
					errorMsg = getString(R.string.no_net);
				} else if (TextUtils.isEmpty(errorMsg)) {
					errorMsg = getString(R.string.request_time_out);
				}
				Utils.toastShow(ctx, errorMsg);
				break;
			case 1:
				// 跳转到首页
				startActivity(new Intent(ctx, HomeActivity.class).putExtra(
						"SHOW_UPDATE", true));
				break;

			default:
				break;
			}
		};
	};
	private boolean showOrHidePwd = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature has to be requested before setContentView, which is why that call
		// comes first.
		setContentView(R.layout.input_number);
		// Registers this activity with the application instance, whose exit() the back key calls
		// in onKeyDown.
		XApplication.instance.addActivity(this);
		ctx = this;
		TAG = LoginActivity.class.getSimpleName() + "---";
		sp = getSharedPreferences("jwsjdata", MODE_PRIVATE);
		Utils.getPhoneID(ctx, sp);
		// When the logout extra is set, a toast is shown and saveOrClearPwd runs with the saved
		// number and an empty password before the reads below, so they see whatever it wrote.
		boolean isLogOut = getIntent().getBooleanExtra("mddy_logout", false);
		if (isLogOut) {
			Utils.toastShow(ctx, "您已经在另一台移动设备登录");
			Utils.saveOrClearPwd(sp.edit(),
					sp.getString("PHONE_NUMBER", ""), "");
		}
		// Read before getMdInfoFromCache because that method looks up the cache by this number.
		phone = sp.getString("PHONE_NUMBER", "");
		savedPasswd = sp.getString("PASSWORD", "");
		getMdInfoFromCache();
		shopIcon = (TImageView) findViewById(R.id.iv_shop_icon);
		// Set by getMdInfoFromCache or an earlier login in this process; when still null the
		// bundled shop_icon drawable is used.
		if (Constant.brandLogoUrl != null) {
			shopIcon.setImageUrl(Constant.brandLogoUrl);
		} else {
			shopIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.shop_icon));
		}
		etPwd = (XEditText) this.findViewById(R.id.et_verify);
		tvSendVerify = (TextView) findViewById(R.id.tv_send_verify);
		tvSendVerify.setOnClickListener(this);
		btNext = (Button) this.findViewById(R.id.bt_next);
		etPhone = (XEditText) this.findViewById(R.id.et_phone);
		// A saved number is shown grouped, e.g. 13812345678 becomes "138 1234 5678"; the phone
		// watcher is attached only later, so this setText is not reformatted, and the button is
		// enabled here whatever the password field holds.
		if (!TextUtils.isEmpty(phone)) {
		    etPhone.setText(phone.substring(0, 3) + " "
				    + phone.substring(3, 7) + " " + phone.substring(7));
			etPhone.setClearIconVisible(true);
			btNext.setEnabled(true);
			btNext.setBackgroundResource(R.drawable.login_select);
			etPhone.setSelection(etPhone.getText().toString().length());
			contents = etPhone.getText().toString();
		}

		// Styles the next button as login_select and enables it when both fields hold text,
		// otherwise uses button_disable with the white_disable colour and disables it.
		etPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contentsPwd = s.toString();
				if (s.toString().length() > 0
						&& etPhone.getText().toString().length() > 0) {
					btNext.setBackgroundResource(R.drawable.login_select);
					btNext.setTextColor(Color.WHITE);
					btNext.setEnabled(true);
				} else {
					btNext.setBackgroundResource(R.drawable.button_disable);
					btNext.setTextColor(ctx.getResources().getColor(
							R.color.white_disable));
					btNext.setEnabled(false);
				}
				// Longer input is cut to its first 20 characters and set back; that setText
				// re-enters this watcher with 20 characters, which fails the check and ends the
				// recursion.
				if (contentsPwd.length() > 20) {
					contentsPwd = s.toString().substring(0, 20);
					etPwd.setText(contentsPwd);
					etPwd.setSelection(contentsPwd.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		// Runs on every change, including its own setText calls; each nested call sees already
		// formatted text, so the branches below stop once the text is stable.
		etPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contents = s.toString();
				// Any digit count other than 11 cancels the countdown and re-enables the
				// send-verify link, so changing the number ends a running countdown.
				if (contents.toString().trim().replace(" ", "").length() < 11
						|| contents.toString().trim().replace(" ", "").length() > 11) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					if (tt != null) {
						tt.cancel();
						tt = null;
					}
					tvSendVerify.setEnabled(true);
					tvSendVerify.setText(ctx.getString(R.string.send_verify_code));
				}
				// With exactly 11 digits, a SavedPersonalInfo cached under that number supplies
				// the logo URL and shop name; with none, or any other count, the default icon is
				// shown.
				if (contents.toString().trim().replace(" ", "").length() == 11) {
					String phone = contents.toString().trim().replace(" ", "");
					SavedPersonalInfo mInfo = (SavedPersonalInfo) Utils
							.readObject(getApplicationContext(), phone);
					if (mInfo != null) {
						Constant.brandLogoUrl = mInfo.brandId;
						Constant.shopName = mInfo.shopName;
						shopIcon.setImageUrl(Constant.brandLogoUrl);
					} else
						shopIcon.setImageDrawable(getResources().getDrawable(
								R.drawable.shop_icon));
				} else
					shopIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.shop_icon));
				// Length of the raw text, spaces included, e.g. "138 1234 5678" is 13.
				int length = contents.length();
				etPhone.setClearIconVisible(s.length() > 0);
				if (length > 0
						&& etPwd.getText().toString().length() > 0) {
					btNext.setBackgroundResource(R.drawable.login_select);
					btNext.setTextColor(Color.WHITE);
					btNext.setEnabled(true);
				} else {
					btNext.setBackgroundResource(R.drawable.button_disable);
					btNext.setTextColor(ctx.getResources().getColor(
							R.color.white_disable));
					btNext.setEnabled(false);
				}
				// A cursor at 0 while text is present is treated as being at the end.
				int selEndIndex = etPhone.getSelectionStart();
				if (selEndIndex == 0 && length != 0)
					selEndIndex = length;
				// Typing at the end: at length 4 a separator is inserted after the third character
				// ("1381" becomes "138 1") or a trailing one removed ("138 " becomes "138");
				// length 9 does the same after the eighth; at 14 the last character is dropped,
				// keeping 11 digits plus two spaces.
				if (length == selEndIndex) {
					if (length == 4) {
						if (contents.substring(3).equals(new String(" "))) {
							contents = contents.substring(0, 3);
							etPhone.setText(contents);
							etPhone.setSelection(contents.length());
						} else {
							contents = contents.substring(0, 3) + " "
									+ contents.substring(3);
							etPhone.setText(contents);
							etPhone.setSelection(contents.length());
						}
					} else if (length == 9) {
						if (contents.substring(8).equals(new String(" "))) {
							contents = contents.substring(0, 8);
							etPhone.setText(contents);
							etPhone.setSelection(contents.length());
						} else {
							contents = contents.substring(0, 8) + " "
									+ contents.substring(8);
							etPhone.setText(contents);
							etPhone.setSelection(contents.length());
						}
					} else if (length == 14) {
						contents = contents.substring(0, 13);
						etPhone.setText(contents);
						etPhone.setSelection(contents.length());
					}
				} else {
					// Editing mid-text: at 14 or more characters the one before the cursor is
					// deleted, then spaces are stripped and regrouped, 4 to 7 digits as 3 plus the
					// rest and 8 to 11 as 3, 4 and the rest, e.g. "13812345" becomes "138 1234 5".
					if (length >= 14) {
						Editable edit = etPhone.getText();
						edit.delete(selEndIndex - 1, selEndIndex);
					}
					contents = contents.replace(" ", "");
					if (contents.length() == 7 || contents.length() == 4
							|| contents.length() == 5 || contents.length() == 6) {
						contents = contents.substring(0, 3) + " "
								+ contents.substring(3);
					} else if (contents.length() == 8
							|| contents.length() == 9
							|| contents.length() == 10
							|| contents.length() == 11) {
						contents = contents.substring(0, 3) + " "
								+ contents.substring(3, 7) + " "
								+ contents.substring(7);
					}
					etPhone.setText(contents);
					etPhone.setSelection(contents.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Handles delete itself: removes the character before the cursor from contentsPwd, writes
		// it back, moves the cursor to the end and returns true so the default deletion does not
		// also run; with the cursor at 0 the text is rewritten unchanged.
		etPwd.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retVal = false;
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (etPwd.getSelectionStart() > 0) {
						contentsPwd = contentsPwd.substring(0,
								etPwd.getSelectionStart() - 1)
								+ contentsPwd.substring(etPwd
										.getSelectionStart());
					}
					etPwd.setText(contentsPwd);
					etPwd.setSelection(etPwd.getText().toString()
							.length());
					retVal = true;
				}
				return retVal;
			}
		});
		etPhone.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retVal = false;
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					// A cursor at 4 or 9 sits just after a separator, so the digit before the
					// space goes with it, e.g. "138 1234" with the cursor at 4 gives "131234",
					// regrouped below as "131 234".
					if (etPhone.getSelectionStart() == 4
							|| etPhone.getSelectionStart() == 9) {
						contents = contents.substring(0,
								etPhone.getSelectionStart() - 2)
								+ contents.substring(etPhone
										.getSelectionStart());
					} else if (etPhone.getSelectionStart() > 0) {
						contents = contents.substring(0,
								etPhone.getSelectionStart() - 1)
								+ contents.substring(etPhone
										.getSelectionStart());
					}
					contents = contents.replace(" ", "");
					if (contents.length() == 7 || contents.length() == 4
							|| contents.length() == 5 || contents.length() == 6)
						contents = contents.substring(0, 3) + " "
								+ contents.substring(3);
					else if (contents.length() == 11
							|| contents.length() == 8 || contents.length() == 9
							|| contents.length() == 10)
						contents = contents.substring(0, 3) + " "
								+ contents.substring(3, 7) + " "
								+ contents.substring(7);
					etPhone.setText(contents);
					etPhone.setSelection(etPhone.getText().toString().length());
					retVal = true;
				}
				return retVal;
			}
		});

		// The number is checked with spaces stripped, and the trimmed password must be at least 6
		// characters; that trimmed value is what login hashes.
		btNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phone = etPhone.getText().toString().trim().replace(" ", "");
				if (!Utils.verifyPhoneNumber(phone)) {
					Utils.toastShow(ctx, ctx.getString(R.string.number_wrong));
					Utils.hideInputMethod(LoginActivity.this, etPhone);
					etPhone.requestFocus();
				} else if (etPwd.getText().toString().trim().length() < 6) {
					Utils.toastShow(ctx, ctx.getString(R.string.pwd_wrong));
					Utils.hideInputMethod(LoginActivity.this, etPwd);
					etPwd.requestFocus();
				} else {
					Utils.hideInputMethod(LoginActivity.this, etPhone);
					Utils.getPhoneID(ctx, sp);
					login(etPwd.getText().toString().trim());
				}
			}
		});
	}

	/**
	 * The password is hashed twice: the stored form is the mixed MD5 of the input, and the sent
	 * form is the mixed MD5 of that stored form followed by visitTime, so the sent value changes
	 * every second.
	 */
	private void login(String password) {
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		key = Utils.getKey(cmdCode, visitTime, ctx);
		// md5加密
		savedPasswd = Utils.getMixedStoredPWD(Utils.getMD5(password));
		String sendPwd = Utils.getMixedSendPWD(Utils.getMD5(savedPasswd + visitTime));
		
		url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/loginJsonPhone.htm", ctx)
				+ "&clerkTel="
				+ phone
				+ "&passwd="
				+ sendPwd
				+ "&phoneType="
				+ Constant.PHONE_TYPE.replace(" ", "_")
				+ "&phoneSystem="
				+ Constant.PHONE_SYSTEM_VERSION
				+ "&version="
				+ Utils.getVersion(ctx);
		// keep the password hash out of the log
		Utils.println(TAG + url.replace("&passwd=" + sendPwd, "&passwd=***"));
		// Kept in mDialog so handler can cancel it for both success and failure.
		mDialog = Utils.createLoadingDialog(ctx, "验证中...", R.drawable.refresh, false);
		mDialog.show();
		// The callback reaches the views only through handler messages.
		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String response) {
				// A null response posts 0 with no text, which handler turns into the no_net or
				// timeout message.
				if (response == null) {
					handler.sendEmptyMessage(0);
				} else {
					Utils.println(TAG + "-----RESPONSE------" + response);
					Map<String, String> backMsg = Utils.parseResponseResult(ctx, response, cmdCode, visitTime, resultKey);
					// BACKFLAG "1" means success and BACKBODY holds the JSON; any missing key
					// makes getInt or getString throw, which posts 0 even though saveOrClearPwd
					// has already run.
					if (backMsg.get("BACKFLAG").equals("1")) {
						Utils.println(TAG + "------------success--------------");
						try {
							JSONObject jBody = new JSONObject(backMsg
									.get("BACKBODY"));
							if (!TextUtils.isEmpty(jBody.toString())) {
								SharedPreferences sprf = getSharedPreferences(
										"jwsjdata", MODE_PRIVATE);
								SharedPreferences.Editor spe = sprf.edit();
								Utils.saveOrClearPwd(spe, phone, savedPasswd);
								Constant.CLERK_TYPE = jBody
										.getInt("clerkType");
								Constant.brandIdUrl = jBody
										.getString("brandIdUrl");
								Constant.shopName = jBody.getString("shopName");
								Constant.shopTel = jBody.getString("shopTel");
								Constant.shopAddress = jBody.getString("shopAddress");
								Constant.telCode = jBody.getString("telCode");
								Constant.hasNewVersion = jBody.getString("hasNewVersion");
								Constant.needUpgrade = jBody.getString("needUpgrade");
								Constant.shopGroupIconUrl = jBody.getString("shopGroupIconUrl");
								Constant.downLoadUrl = jBody.getString("downloadUrl");
								// Built from the server URL plus brandIdUrl; this same value goes
								// into the cached SavedPersonalInfo.
								Constant.brandLogoUrl = Utils.getServerUrl(ctx) + "/phone/mddy/downloadBrandLogo.htm?brandId="
										+ Constant.brandIdUrl;
								SavedPersonalInfo sPersonalInfo = new SavedPersonalInfo(
										Constant.CLERK_TYPE, Constant.brandIdUrl,
										Constant.shopName, Constant.shopTel,
										Constant.shopAddress, Constant.telCode, Constant.hasNewVersion,
										Constant.needUpgrade, Constant.downLoadUrl, Constant.brandLogoUrl,
										Constant.shopGroupIconUrl);
								// Cached under the phone number, where getMdInfoFromCache and the
								// phone watcher read it back.
								Utils.saveObject(ctx, sPersonalInfo, phone);
								handler.sendEmptyMessage(1);
							} else
								handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							handler.sendEmptyMessage(0);
							e.printStackTrace();
						}
					} else {
						// On a failed flag the server's BACKMESSAGE, when not empty, becomes the
						// text handler shows.
						Message msg = handler.obtainMessage();
						msg.what = 0;
						if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
							msg.obj = backMsg.get("BACKMESSAGE");
						}
						handler.sendMessage(msg);
					}
				}
			}
		}
		, url).start();
	}

	/**
	 * Leaves the Constant values unchanged when nothing is cached for the current number.
	 */
	private void getMdInfoFromCache() {
		SavedPersonalInfo mInfo = (SavedPersonalInfo) Utils.readObject(getApplicationContext(), phone);
		if (mInfo != null) {
			Constant.brandLogoUrl = mInfo.brandId;
			Constant.shopName = mInfo.shopName;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cleanup runs only once the countdown has reached 0; a countdown still running keeps ticking
	 * while the activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (index <= 0) {
			index = 0;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (tt != null) {
				tt.cancel();
				tt = null;
			}
			tvSendVerify.setEnabled(true);
			tvSendVerify.setText(ctx.getString(R.string.get_verify_code_again2));
		}
	}

	/**
	 * Delete key-down events are consumed and only their key-up is passed on, so the two delete
	 * listeners above run once per press instead of on both down and up.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return super.dispatchKeyEvent(event);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Back calls the application's exit() and returns true, so the default back handling does not
	 * also run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			XApplication.instance.exit();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * Any touch-down hides the keyboard for the focused view, then the event is dispatched as
	 * usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null)
				CloseSoftInput(getCurrentFocus());
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The v argument is only checked for null and a window token; the token passed to the manager
	 * comes from getCurrentFocus.
	 */
	protected void CloseSoftInput(View v) {
		if (v != null && v.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Continues only when Utils.showNoNetTips returns true and the stripped number passes
	 * verifyPhoneNumber.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_send_verify:
			if (Utils.showNoNetTips(ctx)) {
				phone = etPhone.getText().toString().trim().replace(" ", "");
				if (!Utils.verifyPhoneNumber(phone)) {
					Utils.toastShow(ctx, ctx.getString(R.string.number_wrong));
					Utils.hideInputMethod(LoginActivity.this, etPhone);
					etPhone.requestFocus();
				} else {
					// The countdown starts before the request: a daemon Timer runs at a fixed 1000
					// ms rate with no delay, so the first run brings 60 to 59 and each run posts 1
					// while time remains, or 0 when it reaches 0.
					index = 60;
					tvSendVerify.setEnabled(false);
					timer = new Timer(true);
					tt = new TimerTask() {
						@Override
						public void run() {
							index--;
							if (index <= 0) {
								index = 0;
								verifyCodeHandler.sendEmptyMessage(0);
							} else if (index > 0)
								verifyCodeHandler.sendEmptyMessage(1);
						}
					};
					timer.scheduleAtFixedRate(tt, 0, 1000);
					getVerify();
				}
			}
			break;
		}
	}
	// countdown: 0 = finished, 1 = tick
	private Handler verifyCodeHandler = new Handler() {
		// Handles what 0 for countdown end, 1 for a tick, GET_VERIFY_FAILURE from getVerify and
		// CHECK_VERIFY_FAILURE.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String errorMsg = "";
			if (msg.obj != null) {
				errorMsg = msg.obj.toString();
			}
			// the countdown's ticks (1) and its end (0) leave the login dialog alone
			if (null != mDialog && msg.what != 1 && msg.what != 0) {
				mDialog.cancel();
				mDialog = null;
			}
			switch (msg.what) {
			// A failed code request stops the countdown early and restores the link with the
			// send_verify_code text, unlike a finished countdown, which uses
			// get_verify_code_again2.
			case GET_VERIFY_FAILURE:
				if (errorMsg == "")
					errorMsg = "验证码请求失败，请重试...";
				Utils.toastShow(ctx, errorMsg);
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				tvSendVerify.setEnabled(true);
				tvSendVerify.setText(ctx.getString(R.string.send_verify_code));
				break;
			case CHECK_VERIFY_FAILURE:
				if (errorMsg == "")
					errorMsg = "验证码有误，请重新输入";
				Utils.toastShow(ctx, errorMsg);
				break;
			// A tick shows the remaining seconds, e.g. "59s".
			case 1:
				if (index < 0) {
					index = 0;
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					if (tt != null) {
						tt.cancel();
						tt = null;
					}
					tvSendVerify.setEnabled(true);
					tvSendVerify.setText(ctx.getString(R.string.get_verify_code_again2));
				} else
					tvSendVerify.setText(index + "s");
				break;
			case 0:
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				tvSendVerify.setEnabled(true);
				tvSendVerify.setText(ctx.getString(R.string.get_verify_code_again2));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads its own local phone from the field and overwrites visitTime, key, resultKey and url,
	 * the same fields login uses.
	 */
	private void getVerify() {
		String phone = etPhone.getText().toString().trim().replace(" ", "");
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		key = Utils.getKey(cmdCode, visitTime, ctx);
		url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/needPasswordJsonPhone.htm", ctx)
				+ "&clerkTel=" + phone;
		Utils.println(TAG + url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {
			
			@Override
			public void handlerData(String response) {
				Utils.println(TAG + "-----RESPONSE------" + response);
				Map<String, String> backMsg = Utils.parseResponseResult(ctx, response, cmdCode, visitTime, resultKey);
				// Success is only logged and the countdown keeps running; failure posts
				// GET_VERIFY_FAILURE with any server message as its text.
				if (backMsg.get("BACKFLAG").equals("1")) {
					Utils.println(TAG + "------------success--------------");
				} else {
					Message msg = verifyCodeHandler.obtainMessage();
					msg.what = GET_VERIFY_FAILURE;
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						msg.obj = backMsg.get("BACKMESSAGE");
					}
					verifyCodeHandler.sendMessage(msg);
				}
			}
		}
		, url).start();
	}
}
