/*
 * Shows one notification's title, content and time, taken from the intent or, when the intent has
 * no title, fetched from the server by getMessageDetail. An unread message is marked as read
 * through changeReadStatus, which on success broadcasts the action "changeReadStatus" together
 * with an isSystem flag. getMessageDetail stores the fetched fields and hands off to handler,
 * which refills the views and, if the server says unread, calls changeReadStatus, so one message
 * can be marked both from onCreate and after the fetch. Both requests set and read the shared
 * cmdCode, visitTime and resultKey fields.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends Activity{
	private ImageView mBack;
	private TextView title;
	private TextView mMessageTitle,mMessageContent,mMessageDate;
	private Context mContext;
	private String messageTitle;
	private String messageContent;
	private String messageTime;
	private String notifyType = "";
	private String messageId;
	/**
	 * Comes from the intent, or from the server's isRead after a fetch; when false,
	 * changeReadStatus is requested.
	 */
	private boolean ifRead;
	private boolean isSystem;
	/**
	 * Set at the start of each request and read again in that request's callback by
	 * Utils.parseResponseResult.
	 */
	private String cmdCode;
	private long visitTime;
	private String resultKey;
	/**
	 * Message HANDLER_GET_MESSAGE_DETAIL is sent once getMessageDetail has filled the fields from
	 * the server.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constant.HANDLER_GET_MESSAGE_DETAIL:
				mMessageTitle.setText(messageTitle);
				mMessageContent.setText(messageContent);
				mMessageDate.setText(messageTime);
				
				// Here ifRead holds the server's isRead: "0" gives false and any other value gives
				// true.
				if(ifRead == false){
					changeReadStatus(messageId);
				}
			// Case HANDLER_GET_MESSAGE_DETAIL falls through into default, which only breaks, so
			// this has no effect.
			default:
				break;
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		XApplication.instance.addActivity(this);
		mContext=this;
		mMessageTitle=(TextView)findViewById(R.id.message_detail_title);
		title=(TextView)findViewById(R.id.message_detail_header).findViewById(R.id.tv_title);
		mBack=(ImageView)findViewById(R.id.message_detail_header).findViewById(R.id.iv_back);
		mMessageDate= (TextView) findViewById(R.id.message_detail_date);
		mMessageContent =(TextView)findViewById(R.id.message_detail_content);
		mBack.setImageResource(R.drawable.go_back_select);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		

		Intent intent=getIntent();
		messageTitle=intent.getStringExtra("messageTitle");
		messageContent=intent.getStringExtra("messageContent");
		messageTime = intent.getStringExtra("messageTime");
		messageId = intent.getStringExtra("messageId");
		// Defaults to true when the extra is absent, so no read request is sent from onCreate in
		// that case.
		ifRead = intent.getBooleanExtra("ifRead", true);
		isSystem=intent.getBooleanExtra("isSystem", true);
		// The header shows system_message when isSystem is true or absent, and order_message
		// otherwise.
		title.setText(isSystem == true ? mContext.getString(R.string.system_message) :  mContext.getString(R.string.order_message));
		
		mMessageTitle.setText(messageTitle);
		mMessageContent.setText(messageContent);
		mMessageDate.setText(messageTime);
		
		if(ifRead == false){
			changeReadStatus(messageId);
		}
		
		// A null or empty title triggers a fetch by messageId; the views already set from the
		// intent are replaced when handler receives the result.
		if(messageTitle == null || messageTitle.equals("")){
			getMessageDetail(messageId);
		}
		
		
	}
	

	/**
	 * 改变消息的已读未读状态
	 */
	private void changeReadStatus(String id){
		cmdCode = "123";
		// visitTime is in whole seconds and is passed to both key helpers and to the URL builder.
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
		String key = Utils.getKey(cmdCode, visitTime, mContext);
		String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/readNotifyJsonPhone.htm", mContext) + "&notifyId=" + id;
		LogUtil.d(url);
		HttpGetData request = new HttpGetData(mContext, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------"+result);
				Map<String, String> backMsg = Utils.parseResponseResult(mContext, result, 
						cmdCode, visitTime, resultKey);
				if (backMsg.get("BACKFLAG").equals("1")) {
					
					Intent i=new Intent();
					i.setAction("changeReadStatus");
					// The broadcast's flag is read from the intent again with a default of false,
					// while the isSystem field uses a default of true, so the two differ only when
					// the extra is absent.
					i.putExtra("isSystem", getIntent().getBooleanExtra("isSystem", false));
					mContext.sendBroadcast(i);
					
					LogUtil.d("------------success--------------");
				}
			}
		}, url);
		request.start();
	}
	
	/**
	 * 获取消息详情
	 * @param id
	 */
	private void getMessageDetail(String id){
		cmdCode = "123";
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
		String key = Utils.getKey(cmdCode, visitTime, mContext);
		String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/notifyDetailJsonPhone.htm", mContext) + "&notifyId=" + id;
		LogUtil.d(url);
		HttpGetData request = new HttpGetData(mContext, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------"+result);
				Map<String, String> backMsg = Utils.parseResponseResult(mContext, result, 
						cmdCode, visitTime, resultKey);
				if (backMsg.get("BACKFLAG").equals("1")) {
					
					String body = backMsg.get("BACKBODY");
					try {
						JSONObject json = new JSONObject(body);
						messageTitle = json.getString("title");
						messageContent = json.getString("content");
						// createTime is read as seconds and multiplied by 1000 for Date; for
						// example 1000000000 becomes 1000000000000 ms, then formatted as
						// yyyy-MM-dd HH:mm in the device's default time zone.
						long operTime = json.getLong("createTime") * 1000;
						Date date = new Date(operTime);
						SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						messageTime = dateFm.format(date);
						if(json.getString("isRead").equals("0")){
							ifRead = false;
						}else{
							ifRead = true;
						}
						// Sent only after all four fields are set; a missing key throws
						// JSONException, which is printed, leaving the intent's values on screen.
						handler.sendEmptyMessage(Constant.HANDLER_GET_MESSAGE_DETAIL);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					LogUtil.d("------------success--------------");
				}
			}
		}, url);
		request.start();
	}

	
}
