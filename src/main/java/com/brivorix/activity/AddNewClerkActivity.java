/*
 * Lets a user enter a new clerk's name and mobile number and submit them to the server. onClick
 * validates the form, and addClerk shows a loading dialog and posts clerkName and clerkTel to a
 * signed URL through HttpPostData. The callback turns the parsed response into a
 * HANDLER_SUBMIT_SUCCESS or HANDLER_SUBMIT_FAIL message. The handler then toasts the server
 * message or a default string; success closes the screen, while failure leaves the form open for
 * another try.
 */
package com.brivorix.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * <新增店员>
 *
 */
public class AddNewClerkActivity extends FragmentActivity implements View.OnClickListener {
	
	private ImageView iv_add_clerk_back,iv_add_clerk_finish;
	private TextView tv_add_clerk_title,tv_clerk_name,tv_clerk_phone;
	private EditText et_clerk_name,et_clerk_phone;
	private Context mContext;
	/**
	 * Created in addClerk each time a submission starts; the handler only receives messages after
	 * that, so the dialog is set by then.
	 */
	private Dialog mDialog;
	private String cmdCode;
	private String resultKey;
	private long visitTime;
	
	/**
	 * Codes HANDLER_SUBMIT_SUCCESS and HANDLER_SUBMIT_FAIL are sent from the POST callback. Both
	 * close the loading dialog that addClerk
	 * opened.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stays empty when the callback attached no server message, which selects the default
			// string resource below.
			String handlerMsg = "";
			if (msg.obj != null){
				handlerMsg = msg.obj.toString();
			}
			switch (msg.what) {
				case Constant.HANDLER_SUBMIT_SUCCESS:
					mDialog.cancel();
				
					if (handlerMsg != ""){
						Utils.toastShow(mContext, handlerMsg);
					}else {
						Utils.toastShow(mContext, mContext.getString(R.string.submit_success));
					}
					
					// The screen closes only on success; on failure it stays open so the entries
					// can be corrected and resubmitted.
					AddNewClerkActivity.this.finish();
					
					break;
				case Constant.HANDLER_SUBMIT_FAIL:
					mDialog.cancel();
					
					if (handlerMsg != ""){
						Utils.toastShow(mContext, handlerMsg);
					}else {
						Utils.toastShow(mContext, mContext.getString(R.string.submit_fail));
					}
					
					break;

				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		//用于程序结束Activity的功能
		XApplication.instance.addActivity(this);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_new_clerk);
		mContext = this;
		
		initView();
	}
	
	private void initView(){
		iv_add_clerk_back = (ImageView)findViewById(R.id.iv_add_clerk_back);
		iv_add_clerk_back.setOnClickListener(this);
		tv_add_clerk_title = (TextView)findViewById(R.id.tv_add_clerk_title1);
		tv_add_clerk_title.setText("新增店员");
		iv_add_clerk_finish = (ImageView)findViewById(R.id.iv_add_clerk_finish);
		iv_add_clerk_finish.setOnClickListener(this);
		et_clerk_name = (EditText)findViewById(R.id.et_clerk_name);
		et_clerk_phone = (EditText)findViewById(R.id.et_clerk_phone);
	}
	
	/**
	 * 点击事件监听器方法
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_clerk_back:
			finish();
			break;
		case R.id.iv_add_clerk_finish:
			// The name only needs to be non-blank after trimming, and the phone check runs only
			// once the name passes.
			if(et_clerk_name.getText().toString().trim().equals("")){
				Utils.toastShow(mContext, "姓名不能为空");
			}else {
				Pattern p = Pattern
						.compile("^[1][0-9]{10}$");
				Matcher m = p.matcher(et_clerk_phone.getText().toString()
						.trim());
				if (!m.matches()) {
					Utils.toastShow(AddNewClerkActivity.this
							.getApplicationContext(), "请输入正确的手机号码");
				} else {
					this.addClerk();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 新建店员
	 */
	private void addClerk(){
		//获取网络数据提示框
		mDialog = Utils.createLoadingDialog(mContext,
				mContext.getString(R.string.wait), R.drawable.refresh, false);
		mDialog.show();
		
		// cmdCode, visitTime and resultKey are kept in fields because the response callback passes
		// them back to parseResponseResult.
		cmdCode = "123";
	    visitTime = System.currentTimeMillis() / 1000;
	    resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
	    String key = Utils.getKey(cmdCode, visitTime, mContext);
	    
	    String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/clerkAddJsonPhone.htm", mContext);
	    
	    List<NameValuePair> list = new ArrayList<NameValuePair>();
	    // Both values are trimmed here as they are during validation, so surrounding spaces are
	    // never sent.
	    list.add(new BasicNameValuePair("clerkName", et_clerk_name.getText().toString().trim()));
	    list.add(new BasicNameValuePair("clerkTel", et_clerk_phone.getText().toString().trim()));
	    
	    HttpPostData postData  = new HttpPostData(mContext, new HttpPostData.CallBack() {
			
			@Override
			public void handlerData(String result) {
				System.out.println("-----"+result);
				// Unlike the balance list request, no retry listener is passed to
				// parseResponseResult here.
				Map<String, String> backMsg = Utils.parseResponseResult(mContext, result, cmdCode, visitTime, resultKey);
				
				if (backMsg.get("BACKFLAG").equals("1")) {
					Message message = handler.obtainMessage();
					message.what = Constant.HANDLER_SUBMIT_SUCCESS;
					// A blank server message is left out, so the handler falls back to its own
					// success or failure string.
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						message.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(message);
					LogUtil.d("------------success--------------");
				}else {
					Message message = handler.obtainMessage();
					message.what = Constant.HANDLER_SUBMIT_FAIL;
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						message.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(message);
				}
				
			}
		},url, list);
	    postData.start();
	}

}
