/*
 * Runs a change-password screen with three fields: the old password, the new password and its
 * confirmation. Text watchers enable the commit button only while all three fields hold text.
 * onClick then checks the input and calls resetPwd. resetPwd hashes both passwords, signs a URL
 * and posts them through HttpPostData. Its callback sends a message to the handler, which closes
 * the loading dialog, shows a toast and finishes on success. The back key and the header's back
 * control both go through showBackDialog, and the delete key is handled by hand in every field.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TAlertDialog;
import com.brivorix.widget.XEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePwdActivity extends Activity implements OnClickListener {
	/**
	 * Static, but only assigned in onCreate; used as the prefix of every log line.
	 */
	private static String TAG;
	/**
	 * Copies of each field's text, written by the text watchers and read by the delete-key
	 * listeners, which rebuild the text from them.
	 */
	private String contentsPwd1, contentsPwd2, contentOldPwd;
	private Context ctx;
	/* view */
	private ImageView ivBack;
	private TextView title;
	private Button btOK;
	private XEditText etPwd1, etPwd2, et_oldPwd;
	/* dialog */
	private Dialog mDialog;
	/* http */
	private String cmdCode = "123";
	/**
	 * key signs the outgoing URL; resultKey is handed to parseResponseResult to check the reply;
	 * both come from the same visitTime.
	 */
	private String key, resultKey;
	/**
	 * Kept as a field so the network callback can store the new mixed hash after the server
	 * accepts it.
	 */
	private String savedPasswd;
	private String url;
	/**
	 * Seconds since the epoch, computed once per request and passed to every signing and parsing
	 * call.
	 */
	private long visitTime;
	private static final int RESET_PWD_SUCCESS = 7;
	private static final int RESET_PWD_FAILURE = 8;
	private SharedPreferences sp;

	/**
	 * Network callbacks post here so that dialog, toast and finish() run on the thread that
	 * created the handler, the activity's main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			// Closes the loading dialog on every outcome; the field is nulled so a later message
			// does not cancel it twice.
			if (mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}
			switch (msg.what) {
			case RESET_PWD_SUCCESS:
				// An empty message body falls back to the built-in success text.
				if (handlerMsg == "") {
					handlerMsg = "密码重置成功";
				}
				Utils.toastShow(ctx, handlerMsg);
				// Only success closes the screen; on failure the user stays and can retry.
				finish();
				break;
			case RESET_PWD_FAILURE:
				if (handlerMsg == "") {
					handlerMsg = "密码重置失败，请重试...";
				}
				Utils.toastShow(ctx, handlerMsg);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Holds the trimmed old password captured by the last commit click.
	 */
	String oldPwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window rejects the feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_password);
		// Registers this screen in the application-wide activity list kept by XApplication.
		XApplication.instance.addActivity(this);
		ctx = this;
		sp = getSharedPreferences("jwsjdata",
				Context.MODE_PRIVATE);
		TAG = ChangePwdActivity.class.getSimpleName() + "---";
		initView();
	}

	/** 顶部返回按钮提示框 */
	private void showBackDialog() {
		// Leaves at once when both new-password fields are empty, whatever the old field holds;
		// otherwise it asks for confirmation.
		if (TextUtils.isEmpty(etPwd1.getText().toString())
				&& TextUtils.isEmpty(etPwd2.getText().toString())) {
			finish();
		} else {
			final TAlertDialog dlg = new TAlertDialog(ctx,
					R.layout.alert_dialog_confirm_send_verifycode, false, false);
			dlg.setListener(new TAlertDialog.HandleViewEvent() {

				@Override
				public void handleView(View view) {
					view.findViewById(R.id.tv_dialog_title).setVisibility(
							View.GONE);
					view.findViewById(R.id.line1).setVisibility(View.GONE);
					((TextView) view.findViewById(R.id.tv_number)).setText("是否确认返回？");
					((TextView) view.findViewById(R.id.tv_number))
							.setGravity(Gravity.CENTER_HORIZONTAL);
					((Button) view.findViewById(R.id.bt_confirm)).setText("取消");
					((Button) view.findViewById(R.id.bt_cancle)).setText("确定");
					view.findViewById(R.id.bt_cancle).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.cancel();
									finish();
								}
							});
					view.findViewById(R.id.bt_confirm).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.cancel();
								}
							});
				}
			});
			dlg.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity is not finished by default;
		// showBackDialog decides instead.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			showBackDialog();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initView() {
		// The header is a nested layout, so its icon and title are looked up inside it to avoid
		// clashing ids.
		ivBack = (ImageView) findViewById(R.id.change_pwd_header).findViewById(
				R.id.iv_back);
		title = (TextView) findViewById(R.id.change_pwd_header).findViewById(
				R.id.tv_title);
		ivBack.setImageResource(R.drawable.go_back_select);
		title.setText(ctx.getString(R.string.hint_input_pwd_change));
		((View) ivBack.getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBackDialog();
			}
		});

		btOK = (Button) findViewById(R.id.bt_commit);
		et_oldPwd = (XEditText) findViewById(R.id.et_change_oldPwd);
		etPwd1 = (XEditText) findViewById(R.id.et_change_pwd1);
		etPwd2 = (XEditText) findViewById(R.id.et_change_pwd2);
		btOK.setOnClickListener(this);
		// All three watchers repeat the same all-fields-non-empty test, so the button state is
		// right whichever field changed last.
		et_oldPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Kept current on every edit so the delete-key listener below works from the
				// latest text.
				contentOldPwd = s.toString();
				if (s.toString().length() > 0
						&& etPwd1.getText().toString().length() > 0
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
		etPwd1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contentsPwd1 = s.toString();
				if (s.toString().length() > 0
						&& etPwd2.getText().toString().length() > 0
						&& et_oldPwd.getText().toString().length() > 0) {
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
						&& etPwd1.getText().toString().length() > 0
						&& et_oldPwd.getText().toString().length() > 0) {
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
		/* 旧密码编辑框删除键 */
		et_oldPwd.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Removes the character before the cursor from the copy, then rewrites the field
				// and moves the cursor to the end. With "abcd" and the cursor at 2, the result is
				// "a" + "cd" = "acd" and the cursor goes to 3. At position 0 the text is rewritten
				// unchanged.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (et_oldPwd.getSelectionStart() > 0)
						contentOldPwd = contentOldPwd.substring(0,
								et_oldPwd.getSelectionStart() - 1)
								+ contentOldPwd.substring(et_oldPwd
										.getSelectionStart());
					et_oldPwd.setText(contentOldPwd);
					et_oldPwd.setSelection(et_oldPwd.getText().toString()
							.length());
					// Returning true stops the widget's own deletion, so each press removes only
					// one character.
					ret = true;
				}
				return ret;
			}
		});
		/* 密码1编辑框删除键 */
		etPwd1.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (etPwd1.getSelectionStart() > 0)
						contentsPwd1 = contentsPwd1.substring(0,
								etPwd1.getSelectionStart() - 1)
								+ contentsPwd1.substring(etPwd1
										.getSelectionStart());
					etPwd1.setText(contentsPwd1);
					etPwd1.setSelection(etPwd1.getText().toString().length());
					ret = true;
				}
				return ret;
			}
		});
		/* 密码2编辑框删除键 */
		etPwd2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (etPwd2.getSelectionStart() > 0)
						contentsPwd2 = contentsPwd2.substring(0,
								etPwd2.getSelectionStart() - 1)
								+ contentsPwd2.substring(etPwd2
										.getSelectionStart());
					etPwd2.setText(contentsPwd2);
					etPwd2.setSelection(etPwd2.getText().toString().length());
					ret = true;
				}
				return ret;
			}
		});
	}
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Delete key-down is swallowed here and only key-up is passed on, so the per-field key
        // listeners see one event per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_UP) {

                return super.dispatchKeyEvent(event);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
            // Any touch-down hides the soft keyboard while a view has focus; the event is still
            // dispatched afterwards.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (getCurrentFocus() != null) {
                CloseSoftInput(getCurrentFocus());
                }
            }
        return super.dispatchTouchEvent(ev);
    }
    protected void CloseSoftInput(View view) {
        // Without a window token the view is not attached, so there is nothing to hide.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS); }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_commit:
			// Validation and the request happen only when Utils.showNoNetTips returns true.
			if (Utils.showNoNetTips(ctx)) {
				oldPwd = et_oldPwd.getText().toString().trim();
				if(oldPwd.length()<1){
					Utils.toastShow(ctx, ctx.getString(R.string.pwd_none));
					et_oldPwd.requestFocus();
					// Exits the switch and sends no request while the old password is blank after
					// trimming.
					break;
				}
				String p1 = etPwd1.getText().toString().trim();
				String p2 = etPwd2.getText().toString().trim();
				// Both new values are trimmed first, so "12345 " counts as 5 characters and is
				// rejected.
				if (p1.length() < 6 || p2.length() < 6) {
					Utils.toastShow(ctx, ctx.getString(R.string.pwd_wrong));
					Utils.hideInputMethod(this, etPwd1);
					etPwd1.requestFocus();
				}else {
					if (p1.equals(p2)) {
						// The trimmed values are what get hashed and sent.
						resetPwd(oldPwd,p1);
					} else {
						Utils.toastShow(ctx, "新密码输入不一致，请重新输入");
						Utils.hideInputMethod(this, etPwd1);
						etPwd1.requestFocus();
					}
				}
			}
		}
	}

	/* 密码重置请求 */
	private void resetPwd(String oldPwd,String newPwd) {
		visitTime = System.currentTimeMillis() / 1000L;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		key = Utils.getKey(cmdCode, visitTime, ctx);
		// The old and new passwords get the same treatment, MD5 then getMixedStoredPWD, so the
		// server compares like with like.
		String mixedStoredPWD = Utils.getMixedStoredPWD(Utils.getMD5(oldPwd));
		savedPasswd = Utils.getMixedStoredPWD(Utils.getMD5(newPwd));
		url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/resetPasswordJsonPhone.htm", ctx);
		// the passwords go in the POST form, not in the address
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("oldPassword", mixedStoredPWD));
		list.add(new BasicNameValuePair("newPassword", savedPasswd));
		Utils.println(TAG + url);
		// This dialog is closed by the handler when the response message arrives.
		mDialog = Utils.createLoadingDialog(ctx, ctx.getString(R.string.wait),
				R.drawable.refresh, false);
		mDialog.show();
		// The request runs once start() is called; handlerData receives the raw reply, or null
		// when none came back.
		new HttpPostData(ctx, new HttpPostData.CallBack() {
			@Override
			public void handlerData(String result) {
				// A null reply counts as failure with the default message.
				if (result == null) {
					handler.sendEmptyMessage(RESET_PWD_FAILURE);
				} else {
					Utils.println(TAG + "-----RESPONSE------" + result);
					Map<String, String> backMsg = Utils.parseResponseResult(
							ctx, result, cmdCode, visitTime, resultKey);
					// A BACKFLAG of "1" marks success; any other value takes the failure branch.
					if (backMsg.get("BACKFLAG").equals("1")) {
						Utils.println(TAG
								+ "------------success--------------");
						// Opens the same preferences file as sp; the editor comes from here and
						// the phone number from sp.
						SharedPreferences appSharedPreferences = getSharedPreferences(
								"jwsjdata",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor sharedata = appSharedPreferences
								.edit();
						Utils.saveOrClearPwd(sharedata,
								sp.getString("PHONE_NUMBER", ""), savedPasswd);
						handler.sendEmptyMessage(RESET_PWD_SUCCESS);
					} else {
						Message message = handler.obtainMessage();
						message.what = RESET_PWD_FAILURE;
						// The server's BACKMESSAGE is shown when it is non-empty; otherwise the
						// handler uses its default failure text.
						if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
							message.obj = backMsg.get("BACKMESSAGE");
						}
						handler.sendMessage(message);
					}
				}
			}
		}, url, list).start();
	}
}
