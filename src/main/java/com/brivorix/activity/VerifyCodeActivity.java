/*
 * Runs the screen where a user enters a six-digit verification code for the phone number passed in
 * the intent, then logs in with it. A daemon Timer ticks once a second, counting `index` down from
 * 60 and posting message 0 or 1 to the main-thread `handler`, which updates or re-enables the
 * resend label. Resend restarts that countdown and asks the server for a new code. Next hashes the
 * code and sends it with the phone number on a background `HttpGetData`; its callback posts
 * success or failure back to `handler`. On success the handler fills static `Constant` fields and
 * opens `HomeActivity`; on failure it shows a toast. Leaving by either back control clears the
 * stored password and records `backTime`.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpGetData.CallBack;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;
import com.brivorix.widget.XEditText;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_verifycode);
		XApplication.instance.addActivity(this);
		// Prefix added to every log line from this screen.
		TAG = VerifyCodeActivity.class.getSimpleName() + "---";
		ctx = this;
		// The editor writes the per-phone stored password through `Utils.saveOrClearPwd`; it is
		// cleared on back or on login failure and set only after a successful login.
		sp = getSharedPreferences("jwsjdata", MODE_PRIVATE);
		editor = sp.edit();
		ivBack = (ImageView) findViewById(R.id.verify_header).findViewById(
				R.id.iv_header_left);
		title = (TextView) findViewById(R.id.verify_header).findViewById(
				R.id.tv_header_title);
		ivBack.setImageResource(R.drawable.go_back_select);
		title.setText(ctx.getString(R.string.title_input_verifycode));
		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears this phone's stored password and stamps the public static `backTime`
				// before finishing with RESULT_OK.
				Utils.saveOrClearPwd(editor, phone, "");
				backTime = System.currentTimeMillis();
				setResult(RESULT_OK);
				finish();
			}
		});
		etVerify = (XEditText) findViewById(R.id.et_verifyCode);
		vLine = findViewById(R.id.line);
		etVerify.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String contents = s.toString();
				int length = contents.length();
				// The clear icon and the Next button are shown or enabled only while the field
				// holds at least one character.
				etVerify.setClearIconVisible(s.length() > 0);
				btNext.setEnabled(s.length() > 0);

				if (length > 0) {
					btNext.setBackgroundResource(R.drawable.login_select);
					vLine.setBackgroundResource(R.color.login_button_next_normal);
				} else {
					btNext.setBackgroundResource(R.drawable.button_disable);
					vLine.setBackgroundResource(R.color.grey_line);
				}
				// Keep the code at six characters at most
				int selection = etVerify.getSelectionStart();
				// When the cursor reports 0 but text exists, it is treated as sitting at the end.
				if (selection == 0 && length != 0) {
					selection = length;
				}
				// When typing at the end, a seventh character is cut off: "1234567" becomes
				// "123456", with the cursor placed at the end. Calling setText here re-enters this
				// watcher.
				if (length == selection) {
					if (length == 7) {
						contents = contents.substring(0, 6);
						etVerify.setText(contents);
						etVerify.setSelection(contents.length());
					}
				} else {
					// When editing mid-text, the character just before the cursor is deleted.
					// Inserting 'x' at position 2 of "123456" gives "12x3456" with selection 3,
					// and deleting range 2..3 restores "123456". Any mid-text edit then moves the
					// cursor to the end.
					if (length >= 7) {
						Editable editable = etVerify.getText();
						editable.delete(selection - 1, selection);
						contents = etVerify.getText().toString();
					}
					etVerify.setText(contents);
					etVerify.setSelection(contents.length());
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Disable select all, copy, cut and paste on the code field
			etVerify.setCustomSelectionActionModeCallback(new Callback() {
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					menu.removeItem(android.R.id.selectAll);
					menu.removeItem(android.R.id.paste);
					menu.removeItem(android.R.id.cut);
					menu.removeItem(android.R.id.copy);
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {

				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {
					return false;
				}
			});
		}
		tvTips = (TextView) findViewById(R.id.tv_tips);
		btNext = (Button) findViewById(R.id.bt_next);
		btNext.setEnabled(false);
		phone = getIntent().getStringExtra("PHONE_NUMBER");
		// Formats the number in groups of 3, 4 and the rest, so "12345678901" shows as "123 4567
		// 8901". This requires the PHONE_NUMBER extra to be present and at least seven characters
		// long.
		tvTips.setText(phone.substring(0, 3) + " " + phone.substring(3, 7)
				+ " " + phone.substring(7));
		// The same command code feeds key generation, URL building and response parsing for both
		// the resend and the login requests.
		cmdCode = "123";

		index = 60;
		tvSendAgain = (TextView) findViewById(R.id.tv_send_again);
		tvSendAgain.setEnabled(false);
		tvSendAgain.setTextColor(Color.BLACK);
		t = new Timer(true);
		// Runs on the Timer thread, so it only posts messages and leaves UI work to `handler`.
		// Ticks with `index` from 60 down to 2 send message 1, which is 59 ticks; the tick at
		// `index` 1, about 59 seconds in, sends message 0, which stops the timer.
		tt = new TimerTask() {
			@Override
			public void run() {

				if (index == 1) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
				index--;
			}
		};
		t.schedule(tt, 0, 1000);
		tvSendAgain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarts the same countdown as onCreate and then requests a fresh code from the
				// server.
				index = 60;
				tvSendAgain.setEnabled(false);
				tvSendAgain.setTextColor(Color.BLACK);
				t = new Timer(true);
				tt = new TimerTask() {
					@Override
					public void run() {

						if (index == 1) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
						index--;
					}
				};
				t.schedule(tt, 0, 1000);

				// `visitTime` and `resultKey` are fields shared with the login click. The response
				// parser reads whatever values they hold when the reply arrives.
				visitTime = System.currentTimeMillis() / 1000;
				resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
				String key = Utils.getKey(cmdCode, visitTime, ctx);
				String url = Utils.getMainUrl(key, cmdCode, visitTime,
						"/phone/mddy/needPasswordJsonPhone.htm", ctx)
						+ "&clerkTel=" + phone;
				Utils.println(TAG + url);
				new HttpGetData(ctx, new CallBack() {

					@Override
					public void handlerData(String result) {
						Utils.println(TAG + "-----RESPONSE------" + result);
						Map<String, String> backMsg = Utils
								.parseResponseResult(ctx, result, cmdCode,
										visitTime, resultKey);
						// A BACKFLAG of "1" means success and only logs. Otherwise the server's
						// BACKMESSAGE, when it is non-empty, travels as `msg.obj`; without it the
						// handler falls back to a fixed message.
						if (backMsg.get("BACKFLAG").equals("1")) {
							Utils.println(TAG
									+ "------------success--------------");
						} else {
							Message message = handler.obtainMessage();
							message.what = Constant.HANDLER_GET_VERIFY_CODE_FAILURE_AGAIN;
							if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
								message.obj = backMsg.get("BACKMESSAGE");
							}
							handler.sendMessage(message);
						}

					}
				}, url).start();
			}
		});
		btNext.setOnClickListener(new OnClickListener() {
			// Kept on the listener so the asynchronous callback can store the same hashed value
			// after a successful login.
			private String savedPasswd;

			@Override
			public void onClick(View v) {
				verify = etVerify.getText().toString().trim();
				// Only a six-digit numeric code proceeds; anything else gets a toast and no
				// request.
				if (Utils.verifyNumber(6, verify)) {
					Utils.hideInputMethod(VerifyCodeActivity.this, etVerify);
					visitTime = System.currentTimeMillis() / 1000;
					// The stored value is derived from the MD5 of the code. The sent value hashes
					// that together with `visitTime`, so the `passwd` parameter changes with each
					// request second.
					savedPasswd = Utils
							.getMixedStoredPWD(Utils.getMD5(verify));
					String passwd = Utils.getMixedSendPWD(Utils
							.getMD5(savedPasswd + visitTime));
					resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
					String key = Utils.getKey(cmdCode, visitTime, ctx);
					String url = Utils.getMainUrl(key, cmdCode, visitTime,
							"/phone/mddy/loginJsonPhone.htm", ctx)
							+ "&clerkTel=" + phone + "&passwd=" + passwd ;
					// The password parameter is masked before the URL is logged.
					Utils.println(TAG + url.replace(passwd, "******"));
					// Both login outcomes cancel and null this dialog in `handler`.
					mDialog = Utils.createLoadingDialog(ctx,ctx.getString(R.string.wait), R.drawable.refresh, false);
					mDialog.show();
					new HttpGetData(ctx, new CallBack() {

						@Override
						public void handlerData(String result) {
							System.out.println(TAG + "-----RESPONSE------"
									+ result);
							Map<String, String> backMsg = Utils
									.parseResponseResult(ctx, result, cmdCode,
											visitTime, resultKey);
							if (backMsg.get("BACKFLAG").equals("1")) {
								Utils.println(TAG
										+ "------------success--------------");
								try {
									JSONObject jBody = new JSONObject(backMsg
											.get("BACKBODY"));
									if (!TextUtils.isEmpty(jBody.toString())) {
										// The password is saved before the body fields are read.
										// If any key is missing, getString throws, and the catch
										// sends LOGIN_FAILURE, whose handler clears the password
										// again.
										Utils.saveOrClearPwd(editor, phone,
												savedPasswd);
										String clerkType = jBody
												.getString("clerkType");
										// The login result is kept in static `Constant` fields
										// rather than passed by intent.
										Constant.CLERK_TYPE = Integer
												.parseInt(clerkType);
										Constant.cityName = jBody.getString(
												"cityName");
										Constant.countyName = jBody
												.getString("countyName");
										Constant.telCode = jBody.getString(
												"telCode");
										Constant.brandIdUrl = jBody
												.getString("brandIdUrl");
										Constant.shopName = jBody.getString(
												"shopName");
										Constant.shopAddress = jBody
												.getString("shopAddress");
										Constant.shopTel = jBody.getString(
												"shopTel");
										handler.sendEmptyMessage(Constant.HANDLER_LOGIN_SUCCESS);
									} else {
										handler.sendEmptyMessage(Constant.HANDLER_LOGIN_FAILURE);
									}
								} catch (JSONException e) {
									handler.sendEmptyMessage(Constant.HANDLER_LOGIN_FAILURE);
									e.printStackTrace();
								}
							} else {
								Message message = handler.obtainMessage();
								message.what = Constant.HANDLER_LOGIN_FAILURE;
								if (!TextUtils.isEmpty(backMsg
										.get("BACKMESSAGE"))) {
									message.obj = backMsg.get("BACKMESSAGE");
								}
								handler.sendMessage(message);
							}
						}
					}, url).start();
				} else {
					Utils.toastShow(ctx, "请输入六位数字验证码");
				}
			}
		});
	}

	private String verify;

	private String TAG;
	private Context ctx;
	private TextView title;
	private ImageView ivBack;
	private TextView tvTips;
	private Button btNext;
	private XEditText etVerify;
	private String phone;
	private String resultKey;
	private String cmdCode;
	private int index;
	private Timer t;
	private TextView tvSendAgain;
	private TimerTask tt;
	public static long backTime = 0l;
	private SharedPreferences sp;
	private Editor editor;
	private View vLine;
	private Dialog mDialog;
	private long visitTime;

	/**
	 * Constructed with the activity on the main thread, so handleMessage runs there and can touch
	 * views. `msg.obj`, if present, becomes the text shown in a toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			switch (msg.what) {
			case 0:
				// Both the timer and the task are cancelled and nulled, so onDestroy finds nothing
				// left to stop.
				if (t != null) {
					t.cancel();
					t = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				tvSendAgain.setEnabled(true);
				tvSendAgain
						.setTextColor(ctx.getResources().getColor(
								R.color.get_verifyCode_again));
				tvSendAgain.setText(ctx.getString(R.string.get_verify_code_again));
				break;
			case 1:
				// The label is a prefix string, the current `index`, and a seconds suffix.
				tvSendAgain.setText(ctx
						.getString(R.string.get_verify_code_again_need_time)
						+ index + ctx.getString(R.string.second));
				break;
			case Constant.HANDLER_GET_VERIFY_CODE_FAILURE_AGAIN:
				if (handlerMsg == "") {
					handlerMsg = "验证码请求失败，请重试...";
				}
				Utils.toastShow(ctx, handlerMsg);
				break;
			// An offline state overrides any server message. Otherwise the server's text is used,
			// or a fixed fallback when none came.
			case Constant.HANDLER_LOGIN_FAILURE:
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog = null;
                }
				Utils.saveOrClearPwd(editor, phone, "");
				if (!Utils.isConnect(ctx)) {
					handlerMsg = "网络连接断开，请先连接网络";
				} else {
					if (handlerMsg == "") {
						handlerMsg = "登录失败 请重试...";
					}
				}
				Utils.toastShow(ctx, handlerMsg);
				break;
			case Constant.HANDLER_LOGIN_SUCCESS:
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog = null;
                }
				// The logo URL joins the server base with the `brandIdUrl` stored on success,
				// before moving to the home screen.
				Constant.brandLogoUrl = Utils.getServerUrl(ctx) + "/phone/mddy/downloadBrandLogo.htm?brandId="
						+ Constant.brandIdUrl;
				startActivity(new Intent(ctx, HomeActivity.class));
				finish();
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no ticks are posted to `handler` after the activity is gone.
		if (t != null) {
			t.cancel();
			t = null;
		}
		if (tt != null) {
			tt.cancel();
			tt = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Does the same as the header back button, clearing the password and stamping `backTime`,
		// but sets no result and consumes the key event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.saveOrClearPwd(editor, phone, "");
			backTime = System.currentTimeMillis();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
