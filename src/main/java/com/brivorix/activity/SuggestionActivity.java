/*
 * Lets the user type feedback of up to MAX_COUNT characters and sends it to the feedback endpoint.
 * A TextWatcher strips emoji as they arrive, shows how many characters are left and cuts input
 * that goes past the limit. Submitting rejects blank text, shows a loading dialog and posts the
 * text as the feedbackContent form field through HttpPostData. Its callback parses the response
 * with the cmdCode, visitTime and resultKey stored before the request. It then signals a Handler,
 * which cancels the dialog and closes the screen on success.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivorix.R;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 意见反馈
 */
public class SuggestionActivity extends Activity {
	private Context mContext;

	private ImageView mBack;
	private ImageView mSubmit;
	private TextView mTitle;
	private TextView mCount;
	private EditText mContent;

	private Dialog mDialog;

	/**
	 * The counter shows MAX_COUNT minus the current length, so 20 typed characters show 130.
	 */
	private static final int MAX_COUNT = 150;

	private String cmdCode;
	private long visitTime;
	private String resultKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestion);
		mContext = this;
		initView();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.suggestion_header).findViewById(
				R.id.iv_back);
		mSubmit = (ImageView) findViewById(R.id.suggestion_header)
				.findViewById(R.id.iv_header_right);
		mSubmit.setVisibility(View.VISIBLE);
		mTitle = (TextView) findViewById(R.id.suggestion_header).findViewById(
				R.id.tv_title);
		mCount = (TextView) findViewById(R.id.tv_suggestion_count);
		mContent = (EditText) findViewById(R.id.suggestion_content);
		mContent.addTextChangedListener(mTextWatcher);
		mTitle.setText(getString(R.string.suggestion_and_feedback));

		mCount.setText(String.valueOf(MAX_COUNT));
		mBack.setImageResource(R.drawable.go_back_select);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSubmit.setImageResource(R.drawable.send_suggestion);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming only rejects blank or whitespace-only input. The text itself is sent
				// untrimmed.
				if (mContent.getText().toString().trim().equals("")) {
					Utils.toastShow(mContext, "反馈内容不能为空");
				} else {
					submitSuggestion();
				}
			}
		});
	}

	// 提交反馈
	private void submitSuggestion() {
		mDialog = Utils.createLoadingDialog(mContext,
				mContext.getString(R.string.wait), R.drawable.refresh, false);
		mDialog.show();
		// 此处提交意见反馈到服务器
		cmdCode = "123";
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
		String key = Utils.getKey(cmdCode, visitTime, mContext);
		String url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/feedBackJsonPhone.htm", mContext);
		LogUtil.d(url);

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("feedbackContent", mContent.getText()
				.toString()));

		new HttpPostData(mContext, new HttpPostData.CallBack() {
			@Override
			public void handlerData(String result) {
				LogUtil.d("——RESPONSE——" + result);

				Map<String, String> map = Utils.parseResponseResult(mContext,
						result, cmdCode, visitTime, resultKey);
				// Only a BACKFLAG of "1" counts as success. Any other value shows the fail toast
				// and keeps the text.
				if (map.get("BACKFLAG").equals("1")) {
					handler.sendEmptyMessage(Constant.HANDLER_SUBMIT_SUGGESTION_SUCCESS);
					LogUtil.d("------------success--------------");
				} else {
					handler.sendEmptyMessage(Constant.HANDLER_SUBMIT_SUGGESTION_FAIL);
				}
			}
		}, url, list).start();
	}

	// 处理反馈提交结果
	private Handler handler = new Handler() {

		// Message HANDLER_SUBMIT_SUGGESTION_SUCCESS closes the screen after success. Message
		// HANDLER_SUBMIT_SUGGESTION_FAIL keeps the screen and its text, so
		// the user can submit again.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Constant.HANDLER_SUBMIT_SUGGESTION_FAIL:
				mDialog.cancel();
				Utils.toastShow(mContext, mContext.getString(R.string.submit_fail));
				break;
			case Constant.HANDLER_SUBMIT_SUGGESTION_SUCCESS:
				mDialog.cancel();
				Utils.toastShow(mContext, mContext.getString(R.string.submit_success));
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * For each edit, onTextChanged runs before afterTextChanged, so content is set by the time
	 * afterTextChanged reads its length.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;
		private String content;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			content = s.toString();
			if (content == "" && content == null) {
				mContent.setText(String.valueOf(s));
			} else {
				// When emoji appear, the field is reset to the filtered text. The cursor goes to
				// the filtered length of the text up to the end of this edit: with start 3 and
				// count 3, the first 6 characters are filtered and the cursor lands at their new
				// length. setText runs this watcher again on text that no longer contains emoji.
				if (Utils.containsEmoji(content)) {
					content = Utils.filterEmoji(content);
					mContent.setText(content);
					mContent.setSelection(Utils.filterEmoji(s.subSequence(0, start + count).toString()).length());
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			editStart = mContent.getSelectionStart();
			editEnd = mContent.getSelectionEnd();
			mCount.setText(String.valueOf(MAX_COUNT - content.length()));
			// Past the limit, the character before the cursor is removed and the text is set
			// again. That setText runs the watcher again, so the counter refreshes: 151 characters
			// briefly shows -1, then 0.
			if (content.length() > MAX_COUNT) {
				Toast.makeText(SuggestionActivity.this, "你输入的字数已经超过了限制！",
						Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				mContent.setText(s);
				mContent.setSelection(tempSelection);
			}
		}

	};

}
