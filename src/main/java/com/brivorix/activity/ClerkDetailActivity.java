/*
 * Shows one clerk's name and phone, fetched by the id in the "clerkId" extra, and lets the user
 * delete that clerk. initView calls getClerkDetail, which sends a GET request with the id
 * appended. On flag "1" it stores name, phone and type in fields and posts
 * HANDLER_GET_CLERK_DETAIL, so the main thread fills the views and hides the delete icon for the
 * master. The delete icon opens a confirm dialog whose confirm button calls deleteClerk;
 * deleteClerk posts the id, then either closes the screen on success or shows a toast on failure.
 * cmdCode, visitTime and resultKey are fields shared by both requests and read by their callbacks
 * when the replies arrive.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ClerkDetailActivity extends FragmentActivity implements
		View.OnClickListener {
	private ImageView iv_back;
	private TextView  tv_title;
	private ImageView  mDelete;
	private ImageView iv_header_right;
	private Context mContext;
	private Dialog mDialog;
	private String cmdCode;
	private long visitTime;
	private String resultKey;	
	private TextView tv_clerk_phone_title;
	private TextView tv_clerk_name_title;
	private TextView tv_clerk_name_content;
	private TextView tv_clerk_phone_content;
	/**
	 * Filled on the network thread before message HANDLER_GET_CLERK_DETAIL is sent and read by the
	 * handler; 1 means
	 * master.
	 */
	private int clerkType;
	private String clerkName;
	private String clerkTel;
	/**
	 * Created on the main thread, so only handleMessage updates views while the network callbacks
	 * send message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Constant.HANDLER_GET_CLERK_DETAIL:				
				tv_title.setText(clerkName);
				tv_clerk_name_content.setText(clerkName);
				tv_clerk_phone_content.setText(clerkTel);
				if(clerkType == 1){//店长不能删除
					mDelete.setVisibility(View.GONE);
				} else {
					mDelete.setVisibility(View.VISIBLE);
				}
				break;
			case Constant.HANDLER_DELETE_SUCCESS:
				// mDialog is the loading dialog created in deleteClerk, which must have run before
				// either delete message arrives.
				mDialog.cancel();
				Utils.toastShow(mContext, mContext.getString(R.string.delete_success));
				// When this screen was opened from ClerkControlActivity's list, finishing it
				// triggers that activity's onRestart, which refetches the list without the deleted
				// clerk.
				finish();
				break;
			case Constant.HANDLER_DELETE_FAIL:
				mDialog.cancel();	
				Utils.toastShow(mContext, mContext.getString(R.string.delete_fail));
				break;
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		setContentView(R.layout.clerk_detail_activity);
		mContext = this;
		initView();

	}
	
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.clerk_detail_title).findViewById(R.id.iv_back);
		// The title bar's right-hand icon is reused as the delete button.
		mDelete = (ImageView) findViewById(R.id.clerk_detail_title).findViewById(R.id.iv_header_right);   		
		mDelete.setImageResource(R.drawable.delete_actionbar_selector);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.clerk_detail_title).findViewById(R.id.tv_title);
		tv_clerk_name_content = (TextView) findViewById(R.id.tv_clerk_name_content);
		tv_clerk_phone_content = (TextView) findViewById(R.id.tv_clerk_phone_content);
		getClerkDetail();
		mDelete.setOnClickListener(new View.OnClickListener()
	   	{
	   	   	public void onClick(View v)
	   	   	{
	   	   		showDeleteDialog(v);
	   	   	}
	   	   	 	   	   	
	   	});
	}	
	
	 @SuppressLint("NewApi") 
		public void showDeleteDialog(View v)
		   {
			   // The two-argument Builder with THEME_HOLO_LIGHT needs API level 11.
			   final AlertDialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
			   LayoutInflater inflater = LayoutInflater.from(this);
			   View localView = (View)inflater.inflate(R.layout.alert_dialog_confirm_send_verifycode, null);
			   dlg.setView(localView,0, 0,0,0); 
			   // Not cancelable, so only the confirm or cancel button closes it.
			   dlg.setCancelable(false);
			   dlg.show();			 
			   TextView titleTv =(TextView) localView.findViewById(R.id.tv_dialog_title);
			   titleTv.setText(getString(R.string.clerk_delete_title));
			   TextView contentTv = (TextView) localView.findViewById(R.id.tv_number);
			   contentTv.setText(getString(R.string.sure_to_delete));
			   Button confimBtn = (Button)localView.findViewById(R.id.bt_confirm);
			   confimBtn.setText(getString(R.string.confirm));
			   
			   localView.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener()
			   {
			     public void onClick(View v)
			     {
			    	 // deleteClerk reads the id from the intent on each call, so confirming always
			    	 // targets the clerk this screen was opened for.
			    	 deleteClerk();
			    	 dlg.cancel();			        
			     }
			   });
			   localView.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener()
			   {
			     public void onClick(View v)
			     {
			      dlg.cancel();
			     }
			   });
		   }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.iv_header_right:
			deleteClerk();
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}
	/**
	 * 删除店员
	 */
	private void deleteClerk() {
		
	   	// A missing extra yields 0, and that 0 is then sent as the clerk id.
	   	int clerkId = getIntent().getIntExtra("clerkId", 0);
		mDialog = Utils.createLoadingDialog(mContext,
				mContext.getString(R.string.wait), R.drawable.refresh,
				false);
		mDialog.show();

		cmdCode = "123";
		// These shared fields are overwritten here; the callback reads them when the reply
		// arrives, so they must still hold this request's values at that time.
		visitTime =  System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);

		String tmpKey = Utils.getKey(cmdCode, visitTime, mContext);

		String mainURL = Utils.getMainUrl(tmpKey, cmdCode, visitTime,
				"/phone/mddy/clerkDelJsonPhone.htm", mContext);
		LogUtil.d(mainURL);		
		List<NameValuePair> params = new ArrayList<NameValuePair>();	
		
		params.add(new BasicNameValuePair("clerkId",String.valueOf(clerkId)));		

		new HttpPostData(mContext, new HttpPostData.CallBack(){
			public void handlerData(String result) {
				LogUtil.d("——RESPONSE——" + result);
				// A null result is reported as a failed delete, the same as any flag other than
				// "1".
				if (result == null) {
					handler.sendEmptyMessage(Constant.HANDLER_DELETE_FAIL);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(
							mContext, result, cmdCode, visitTime, resultKey);
					if (backMsg.get("BACKFLAG").equals("1")) {
						handler.sendEmptyMessage(Constant.HANDLER_DELETE_SUCCESS);
						LogUtil.d("------------success--------------");
					} else {
						handler.sendEmptyMessage(Constant.HANDLER_DELETE_FAIL);
					}
				}
			}
			
		},mainURL,params).start();
		
	}
	 
	private void getClerkDetail() {		
	   	int clerkId = getIntent().getIntExtra("clerkId", 0);	
		cmdCode = "123";
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);

		String tmpKey = Utils.getKey(cmdCode, visitTime, mContext);

		String mainURL = Utils.getMainUrl(tmpKey, cmdCode, visitTime,
				"/phone/mddy/clerkDetailJsonPhone.htm", mContext);
		// The id is appended as an extra query parameter; for example, clerkId 42 adds
		// "&clerkId=42".
		String url = mainURL + "&clerkId=" + clerkId;
		LogUtil.d(url);

		new HttpGetData(mContext, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------" + result);

				Map<String, String> backMsg = Utils.parseResponseResult(mContext, result, cmdCode, visitTime, resultKey);
				// On any other flag or a JSON error, message HANDLER_GET_CLERK_DETAIL is never
				// sent and the fields stay
				// blank.
				if (backMsg.get("BACKFLAG").equals("1")) {

					String backJson = backMsg.get("BACKBODY");

					JSONObject jsonB;
					try {
						jsonB = new JSONObject(backJson);
						// getString and getInt throw JSONException when a key is missing, so all
						// three keys must be present for the message to be sent.
						clerkName = jsonB.getString("clerkName");
						clerkTel = jsonB.getString("clerkTel");
						clerkType = jsonB.getInt("clerkType");
						handler.sendEmptyMessage(Constant.HANDLER_GET_CLERK_DETAIL);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					LogUtil.d("------------success--------------");
				}
			}
		}, url).start();
	}
}
