/*
 * Implements a two-step password reset screen. First the user enters a phone number, requests a
 * verification code for it, and submits that code; once the server accepts the code, the ll_next
 * panel is hidden and the ll_ok panel is shown, where a new password is typed twice. Each request
 * runs through HttpGetData, and its callback posts a message code to the handler, which closes any
 * loading dialog and updates the views. A Timer ticking once per second drives the 60-second
 * resend countdown through the same handler. The fields visitTime, resultKey, key and url are
 * rewritten by each request and read back when its response is parsed.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TAlertDialog;
import com.brivorix.widget.TAlertDialog.HandleViewEvent;
import com.brivorix.widget.XEditText;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ResetPwdActivity extends Activity implements OnClickListener {
	private Context ctx;
	private static String TAG;

	private ImageView ivBack;
	private TextView title;
	private TextView tvSend;
	private Button btNext;
	private Button btOK;

	private LinearLayout llnext;
	private LinearLayout llok;

	private Dialog mDialog;
	private Timer timer;
	private TimerTask tt;
	/**
	 * Seconds left in the resend countdown. It is set to 60 on send, decremented on the timer
	 * thread, and shown by the handler on message 1.
	 */
	private int index;
	private XEditText etNumber;
	private XEditText etVerify;
	private XEditText etPwd1;
	private XEditText etPwd2;

	/**
	 * Phone number with the grouping spaces removed; it is re-read from etNumber on every send and
	 * next click.
	 */
	private String phone;
	private String verify;
	/**
	 * contents mirrors the etNumber text including its grouping spaces. The other three mirror
	 * their fields; the text watchers update them and the DEL key listeners rebuild the text from
	 * them.
	 */
	private String contents = "", contentsVerify, contentsPwd1, contentsPwd2;

	private String cmdCode = "123";
	/**
	 * Request time in whole seconds. It goes into the signed URL and is passed back to
	 * parseResponseResult, so the response must be parsed with the same visitTime and resultKey
	 * that built the request.
	 */
	private long visitTime;
	private String resultKey, key, url;
	/**
	 * Kept so the logged URL can have the password value masked out.
	 */
	private String savedPasswd;

	/**
	 * Codes 0 and 1 are used by the countdown (finished and tick), so every request result code is
	 * above 1, which the handler's dialog-closing test relies on.
	 */
	private static final int GET_VERIFY_FAILURE = 2;
	private static final int CHECK_VERIFY_FAILURE = 3;

	private static final int CHECK_VERIFY_SUCCESS = 4;
	private static final int SET_PWD_SUCCESS = 5;
	private static final int SET_PWD_FAILURE = 6;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String handlerMsg = "";
			// obj carries the server's BACKMESSAGE when one was returned; otherwise the empty
			// handlerMsg selects the default text for that case.
			if (msg.obj != null)
				handlerMsg = msg.obj.toString();
			// 0 和 1 是倒计时的消息，加载框等请求的应答才关
			if (mDialog != null && msg.what > 1) {
				mDialog.cancel();
				mDialog = null;
			}
			switch (msg.what) {
			case GET_VERIFY_FAILURE:
				if (handlerMsg == "")
					handlerMsg = "验证码请求失败，请重试...";
				Utils.toastShow(ctx, handlerMsg);
				// A failed send stops the countdown at once and re-enables the send link, so the
				// user can retry without waiting out the 60 seconds.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				tvSend.setEnabled(true);
				tvSend.setText(ctx.getString(R.string.send_verify_code));
				break;
			case CHECK_VERIFY_FAILURE:
				if (handlerMsg == "")
					handlerMsg = "验证码有误，请重新输入";
				Utils.toastShow(ctx, handlerMsg);
				break;
			case CHECK_VERIFY_SUCCESS:
				// Code accepted: the phone and code panel is swapped for the new-password panel.
				llnext.setVisibility(View.GONE);
				llok.setVisibility(View.VISIBLE);
				break;
			case SET_PWD_SUCCESS:
				if (handlerMsg == "")
					handlerMsg = "密码重置成功";
				Utils.toastShow(ctx, handlerMsg);

				// After a successful reset the screen closes itself.
				ResetPwdActivity.this.finish();
				break;
			case SET_PWD_FAILURE:
				if (handlerMsg == "")
					handlerMsg = "密码设置失败，请重试...";
				Utils.toastShow(ctx, handlerMsg);
				break;
			// Countdown reached zero. The timer is stopped and the link now offers to send the
			// code again.
			case 0:
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				tvSend.setEnabled(true);
				tvSend.setText(ctx.getString(R.string.get_verify_code_again2));
				break;
			case 1:
				// Tick, e.g. index 59 shows "59s".
				tvSend.setText(index + "s");
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_password);
		XApplication.instance.addActivity(this);
		ctx = this;
		// Prefix for every log line written by this screen.
		TAG = ResetPwdActivity.class.getSimpleName() + "---";
		initView();
	}

	/**
	 * Asks for confirmation only on the password panel with at least one password field non-empty.
	 * On the first panel, or with both password fields empty, the screen finishes straight away.
	 */
	private void showBackDialog() {
		if (llok.getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(etPwd1.getText().toString())
					&& TextUtils.isEmpty(etPwd2.getText().toString())) {
				finish();
			} else {
				final TAlertDialog dlg = new TAlertDialog(ctx,
						R.layout.alert_dialog_confirm_send_verifycode, false,
						false);
				dlg.setListener(new HandleViewEvent() {

					@Override
					public void handleView(View view) {
						view.findViewById(R.id.tv_dialog_title).setVisibility(
								View.GONE);
						view.findViewById(R.id.line1)
								.setVisibility(View.GONE);
						((TextView) view.findViewById(R.id.tv_number))
								.setText("是否确认返回？");
						((TextView) view.findViewById(R.id.tv_number))
								.setGravity(Gravity.CENTER_HORIZONTAL);
						((Button) view.findViewById(R.id.bt_confirm)).setText("取消");
						((Button) view.findViewById(R.id.bt_cancle)).setText("确定");
						// bt_confirm is labelled as cancel and bt_cancle as confirm, so the
						// listeners follow the labels: bt_cancle dismisses and finishes, and
						// bt_confirm only dismisses.
						view.findViewById(R.id.bt_cancle).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dlg.cancel();
										finish();
									}
								});
						view.findViewById(R.id.bt_confirm).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dlg.cancel();
									}
								});
					}
				});
				dlg.show();
			}
		} else {
			finish();
		}
	}

	/**
	 * The back key goes through the same confirmation as the header back icon, and is consumed so
	 * the default finish does not also run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean i;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showBackDialog();
			i = true;
			break;
		default:
			i = super.onKeyDown(keyCode, event);
			break;
		}
		return i;
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.reset_pwd_header).findViewById(
				R.id.iv_back);
		title = (TextView) findViewById(R.id.reset_pwd_header).findViewById(
				R.id.tv_title);
		ivBack.setImageResource(R.drawable.go_back_select);
		title.setText(ctx.getString(R.string.hint_input_pwd_reset));
		((View) ivBack.getParent()).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showBackDialog();
			}
		});
		tvSend = (TextView) findViewById(R.id.tv_send_verify);
		btNext = (Button) findViewById(R.id.bt_next);
		etNumber = (XEditText) findViewById(R.id.et_phone);
		etVerify = (XEditText) findViewById(R.id.et_verify);

		btOK = (Button) findViewById(R.id.bt_ok);
		etPwd1 = (XEditText) findViewById(R.id.et_pwd1);
		etPwd2 = (XEditText) findViewById(R.id.et_pwd2);

		llnext = (LinearLayout) findViewById(R.id.ll_next);
		llok = (LinearLayout) findViewById(R.id.ll_ok);

		btNext.setOnClickListener(this);
		tvSend.setOnClickListener(this);

		btOK.setOnClickListener(this);

		// The OK button is enabled and styled as active only while both password fields are
		// non-empty; each watcher checks its own new text against the other field.
		etPwd1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contentsPwd1 = s.toString();
				if (s.toString().length() > 0
						&& etPwd2.getText().toString().length() > 0) {
					btOK.setBackgroundResource(R.drawable.login_select);
					btOK.setTextColor(Color.WHITE);
					btOK.setEnabled(true);
				} else {
					btOK.setBackgroundResource(R.drawable.button_disable);
					btOK.setTextColor(ctx.getResources().getColor(
							R.color.white_disable));
					btOK.setEnabled(false);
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
		etPwd2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contentsPwd2 = s.toString();
				if (s.toString().length() > 0
						&& etPwd1.getText().toString().length() > 0) {
					btOK.setBackgroundResource(R.drawable.login_select);
					btOK.setTextColor(Color.WHITE);
					btOK.setEnabled(true);
				} else {
					btOK.setBackgroundResource(R.drawable.button_disable);
					btOK.setTextColor(ctx.getResources().getColor(
							R.color.white_disable));
					btOK.setEnabled(false);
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
		// The next button follows the same rule for the code field together with the phone field.
		etVerify.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contentsVerify = s.toString();
				if (s.toString().length() > 0
						&& etNumber.getText().toString().length() > 0) {
					btNext.setBackgroundResource(R.drawable.login_select);
					btNext.setTextColor(Color.WHITE);
					btNext.setEnabled(true);
				} else {
					btNext.setBackgroundResource(R.drawable.button_disable);
					btNext.setTextColor(ctx.getResources().getColor(
							R.color.white_disable));
					btNext.setEnabled(false);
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
		etNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Each setText below fires this watcher again with the regrouped text.
				contents = s.toString();

				int length = contents.length();
				etNumber.setClearIconVisible(s.length() > 0);
				if (length > 0 && etVerify.getText().toString().length() > 0) {
					btNext.setBackgroundResource(R.drawable.login_select);
					btNext.setTextColor(Color.WHITE);
					btNext.setEnabled(true);
				} else {
					btNext.setBackgroundResource(R.drawable.button_disable);
					btNext.setTextColor(ctx.getResources().getColor(
							R.color.white_disable));
					btNext.setEnabled(false);
				}

				// cursor position, used to tell typing at the end from editing in the middle
				int selection;
				selection = etNumber.getSelectionStart();
				if (selection == 0 && length != 0) {
					// a zero cursor on non-empty text is treated as the end
					selection = length;
				}
				if (length == selection) {
					// typing at the end: keep the "xxx xxxx xxxx" grouping
					if (length == 4) {
						if (contents.substring(3).equals(new String(" "))) {
							contents = contents.substring(0, 3);
							etNumber.setText(contents);
							etNumber.setSelection(contents.length());
						} else {
							contents = contents.substring(0, 3)
									+ " "
									+ contents.substring(3);
							etNumber.setText(contents);
							etNumber.setSelection(contents.length());
						}
					} else if (length == 9) {
						if (contents.substring(8).equals(new String(" "))) {
							contents = contents.substring(0, 8);
							etNumber.setText(contents);
							etNumber.setSelection(contents.length());
						} else {
							contents = contents.substring(0, 8)
									+ " "
									+ contents.substring(8);
							etNumber.setText(contents);
							etNumber.setSelection(contents.length());
						}
					} else if (length == 14) {
						contents = contents.substring(0, 13);
						etNumber.setText(contents);
						etNumber.setSelection(contents.length());
					}
				} else {
					// editing in the middle: strip spaces and regroup the digits
					if (length >= 14) {
						Editable editable = etNumber.getText();
						editable.delete(selection - 1, selection);
					}
					// Regroups the bare digits: 4 to 7 digits become 3 plus the rest, and 8 to 11
					// become 3, 4 and the rest, e.g. "13812345678" becomes "138 1234 5678". Counts
					// from 1 to 3 stay ungrouped.
					contents = contents.replace(" ", "");
					if (contents.length() == 7 || contents.length() == 4
							|| contents.length() == 5
							|| contents.length() == 6) {
						contents = contents.substring(0, 3)
								+ " "
								+ contents.substring(3);
					} else if (contents.length() == 8
							|| contents.length() == 9
							|| contents.length() == 10
							|| contents.length() == 11) {
						contents = contents.substring(0, 3)
								+ " "
								+ contents.substring(3, 7)
								+ " "
								+ contents.substring(7);
					}
					etNumber.setText(contents);
					// The cursor is always put at the end after regrouping, even when the edit was
					// in the middle.
					etNumber.setSelection(contents.length());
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

		// DEL is handled here by hand: the character before the cursor is cut from the mirror
		// string, the field is reset to the result, and the cursor moves to the end. Returning
		// true stops the field from deleting on its own as well.
		etPwd1.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (etPwd1.getSelectionStart() > 0) {
						contentsPwd1 = contentsPwd1.substring(0,
								etPwd1.getSelectionStart() - 1)
								+ contentsPwd1.substring(etPwd1
										.getSelectionStart());
					}
					etPwd1.setText(contentsPwd1);
					etPwd1.setSelection(etPwd1.getText().toString()
							.length());
					return true;
				} else {
					return false;
				}
			}

		});
		etPwd2.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (etPwd2.getSelectionStart() > 0) {
						contentsPwd2 = contentsPwd2.substring(0,
								etPwd2.getSelectionStart() - 1)
								+ contentsPwd2.substring(etPwd2
										.getSelectionStart());
					}
					etPwd2.setText(contentsPwd2);
					etPwd2.setSelection(etPwd2.getText().toString()
							.length());
					return true;
				} else {
					return false;
				}
			}

		});
		etVerify.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (etVerify.getSelectionStart() > 0) {
						contentsVerify = contentsVerify.substring(0,
								etVerify.getSelectionStart() - 1)
								+ contentsVerify.substring(etVerify
										.getSelectionStart());
					}
					etVerify.setText(contentsVerify);
					etVerify.setSelection(etVerify.getText().toString()
							.length());
					return true;
				} else {
					return false;
				}
			}

		});
		etNumber.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					// A cursor at 4 or 9 sits just after a grouping space, so the space and the
					// digit before it are both removed. For example "138 1234" with the cursor at
					// 4 gives "13" plus "1234", which is regrouped as "131 234".
					if (etNumber.getSelectionStart() == 4
							|| etNumber.getSelectionStart() == 9) {
						contents = contents.substring(0,
								etNumber.getSelectionStart() - 2)
								+ contents.substring(etNumber
										.getSelectionStart());
					} else {
						if (etNumber.getSelectionStart() > 0) {
							contents = contents.substring(0,
									etNumber.getSelectionStart() - 1)
									+ contents.substring(etNumber
											.getSelectionStart());
						}
					}
					// The result is regrouped with the same 3-4-rest rule used by the text
					// watcher.
					contents = contents.replace(" ", "");
					if (contents.length() == 7 || contents.length() == 4
							|| contents.length() == 5
							|| contents.length() == 6) {
						contents = contents.substring(0, 3)
								+ " "
								+ contents.substring(3);
					} else if (contents.length() == 11
							|| contents.length() == 8
							|| contents.length() == 9
							|| contents.length() == 10) {
						contents = contents.substring(0, 3)
								+ " "
								+ contents.substring(3, 7)
								+ " "
								+ contents.substring(7);
					}
					etNumber.setText(contents);
					etNumber.setSelection(etNumber.getText().toString()
							.length());
					return true;
				} else {
					return false;
				}
			}

		});
	}

	/**
	 * The key listeners do not check the action, so DEL down events are swallowed here and only
	 * the up event reaches them. One press therefore deletes one character, not two.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return super.dispatchKeyEvent(event);
			} else {
				return true;
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Any touch-down hides the soft keyboard for the focused view; the event is still dispatched
	 * normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null)
				CloseSoftInput(getCurrentFocus());
		}
		return super.dispatchTouchEvent(ev);
	}

	// 关闭软键盘
	protected void CloseSoftInput(View view) {

		// Uses the focused view's window token, so nothing happens once the view has left its
		// window.
		if (view != null) {

			if (view.getWindowToken() != null) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),

				InputMethodManager.HIDE_NOT_ALWAYS);

			}

		}

	}

	/**
	 * 退出Activity
	 */
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so the timer task no longer posts ticks to the handler after the
		// screen is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (tt != null) {
			tt.cancel();
			tt = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_send_verify:
			// Each action proceeds only when Utils.showNoNetTips returns true.
			if (Utils.showNoNetTips(ctx)) {
				phone = etNumber.getText().toString().trim().replace(" ", "");
				if (Utils.verifyPhoneNumber(phone)) {
					index = 60;
					tvSend.setEnabled(false);
					// The timer starts before the request, with no initial delay, so the first
					// tick shows "59s" at once. After 60 ticks index reaches 0 and message 0 ends
					// the countdown.
					timer = new Timer(true);
					tt = new TimerTask() {
						@Override
						public void run() {
							index--;
							if (index == 0)
								handler.sendEmptyMessage(0);
							else
								handler.sendEmptyMessage(1);
						}
					};
					timer.scheduleAtFixedRate(tt, 0, 1000);

					sendVerify();
				} else {
					Utils.toastShow(ctx, ctx.getString(R.string.number_wrong));
					Utils.hideInputMethod(this, etNumber);
					etNumber.requestFocus();
				}
			}
			break;
		case R.id.bt_next:
			if (Utils.showNoNetTips(ctx)) {
				phone = etNumber.getText().toString().trim().replace(" ", "");
				if (Utils.verifyPhoneNumber(phone)) {
					verify = etVerify.getText().toString();
					// The code must be exactly six digits by Utils.verifyNumber(6, ...); otherwise
					// the request is not sent.
					if (!Utils.verifyNumber(6, verify)) {
						Utils.toastShow(ctx, "请输入六位数字验证码");
						btNext.setEnabled(true);
					} else {
						Utils.hideInputMethod(this, etVerify);
						checkVerify();
					}
				} else {
					Utils.toastShow(ctx, ctx.getString(R.string.number_wrong));
					Utils.hideInputMethod(this, etNumber);
					etNumber.requestFocus();
				}
			}
			break;
		case R.id.bt_ok:
			if (Utils.showNoNetTips(ctx)) {
				String p1 = etPwd1.getText().toString().trim();
				String p2 = etPwd2.getText().toString().trim();
				// Both entries must have at least 6 characters after trimming and must match; the
				// trimmed value is what gets sent.
				if (p1.length() < 6 || p2.length() < 6) {
					Utils.toastShow(ctx, ctx.getString(R.string.pwd_wrong));
					Utils.hideInputMethod(this, etPwd1);
					etPwd1.requestFocus();
				} else {
					if (!p1.equals(p2)) {
						Utils.toastShow(ctx, "新密码输入不一致，请重新输入");
						Utils.hideInputMethod(this, etPwd1);
						etPwd1.requestFocus();
					} else {
						Utils.hideInputMethod(this, etVerify);
						resetPwd(p1);
					}
				}
			}
			break;
		}
	}

	private void resetPwd(String pwd) {
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		key = Utils.getKey(cmdCode, visitTime, ctx);
		// The password is MD5-hashed and then passed through getMixedStoredPWD; only that result
		// goes into the newPassword parameter.
		String MD5Passwd = Utils.getMD5(pwd);
		savedPasswd = Utils.getMixedStoredPWD(MD5Passwd);

		url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/setPasswordWithOutOldJsonPhone.htm", ctx)
				+ "&newPassword=" + savedPasswd;
		Utils.println(TAG
				+ url.replace("&newPassword=" + savedPasswd, "&newPassword=***"));
		// This dialog is closed by the handler, since both result codes (5 and 6) are above 1.
		mDialog = Utils.createLoadingDialog(ctx, ctx.getString(R.string.wait),
				R.drawable.refresh, false);
		mDialog.show();
		HttpGetData mGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				// A null result is reported as a plain failure with the default message.
				if (result == null) {
					// GET请求失败返回
					handler.sendEmptyMessage(SET_PWD_FAILURE);
				} else {
					Utils.println(TAG + "-----RESPONSE------" + result);
					Map<String, String> backMsg = Utils.parseResponseResult(ctx,
							result, cmdCode, visitTime, resultKey);
					// BACKFLAG "1" means success; any other value posts the failure code with the
					// server's BACKMESSAGE when present.
					if (backMsg.get("BACKFLAG").equals("1")) {
						Utils.println(TAG + "------------success--------------");
						handler.sendEmptyMessage(SET_PWD_SUCCESS);
					} else {
						Message message = handler.obtainMessage();
						message.what = SET_PWD_FAILURE;
						if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
							message.obj = backMsg.get("BACKMESSAGE");
						}
						handler.sendMessage(message);
					}
				}
			}
		}, url);
		mGetData.start();
	}

	private void checkVerify() {
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		key = Utils.getKey(cmdCode, visitTime, ctx);
		// The code is sent as a time-salted hash: MD5, then getMixedStoredPWD, then visitTime is
		// appended, then MD5 again, then getMixedSendPWD. The sent value therefore changes with
		// every request second, while the phone number goes as plain clerkTel.
		String MD5Verify = Utils.getMD5(verify);
		String saveVerify = Utils.getMixedStoredPWD(MD5Verify);
		String passwd = saveVerify + visitTime;
		String passwdMD5 = Utils.getMD5(passwd);
		String sendPasswd = Utils.getMixedSendPWD(passwdMD5);
		url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/validPasswordIdentifyingJsonPhone.htm", ctx)
				+ "&clerkTel="
				+ phone
				+ "&identifyingCode="
				+ sendPasswd;
		Utils.println(TAG + url);
		// Closed by the handler on either CHECK_VERIFY_SUCCESS or CHECK_VERIFY_FAILURE.
		mDialog = Utils.createLoadingDialog(ctx, "验证中...", R.drawable.refresh,
				false);
		mDialog.show();
		HttpGetData mGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				if (result == null) {
					// GET请求失败返回
					handler.sendEmptyMessage(CHECK_VERIFY_FAILURE);
				} else {
					Utils.println(TAG + "-----RESPONSE------" + result);
					Map<String, String> backMsg = Utils.parseResponseResult(ctx,
							result, cmdCode, visitTime, resultKey);
					if (backMsg.get("BACKFLAG").equals("1")) {
						Utils.println(TAG + "------------success--------------");
						handler.sendEmptyMessage(CHECK_VERIFY_SUCCESS);
					} else {
						Message message = handler.obtainMessage();
						message.what = CHECK_VERIFY_FAILURE;
						if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
							message.obj = backMsg.get("BACKMESSAGE");
						}
						handler.sendMessage(message);
					}
				}
			}
		}, url);
		mGetData.start();
	}

	/**
	 * No loading dialog is shown here; the countdown started in onClick is the only progress
	 * feedback.
	 */
	private void sendVerify() {
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		key = Utils.getKey(cmdCode, visitTime, ctx);
		url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/findPasswordIdentifyingJsonPhone.htm", ctx)
				+ "&clerkTel=" + phone;
		Utils.println(TAG + url);
		HttpGetData mGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				Utils.println(TAG + "-----RESPONSE------" + result);
				Map<String, String> backMsg = Utils.parseResponseResult(ctx,
						result, cmdCode, visitTime, resultKey);
				// On success the countdown simply continues. On failure GET_VERIFY_FAILURE stops
				// it and restores the send link.
				if (backMsg.get("BACKFLAG").equals("1")) {
					Utils.println(TAG + "------------success--------------");
				} else {
					Message message = handler.obtainMessage();
					message.what = GET_VERIFY_FAILURE;
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						message.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(message);
				}
			}
		}, url);
		mGetData.start();
	}
}
