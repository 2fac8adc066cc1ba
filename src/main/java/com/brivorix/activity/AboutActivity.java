/*
 * Shows an about screen with the app version and a link to the provision page, and checks the
 * server for a newer version as soon as it opens. checkVersion builds a request URL from a command
 * code and a timestamp, then starts HttpGetData with a callback. The callback parses the reply,
 * sets isNew, isNeed and downloadUrl, and posts message 24 (done) or 25 (failed) to the handler.
 * The handler closes the loading dialog, then either opens the update dialog or toggles the
 * new-version badge.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.service.DownloadServiceSJ;
import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpGetData.CallBack;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TAlertDialog;
import com.brivorix.widget.TAlertDialog.HandleViewEvent;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity{
	
	private Context mContext;
	private ImageView mBack, mNew;
	private TextView mTitle,mVersion, mCheckVersion, mProvision;
	
	private Dialog mDialog;
	private SharedPreferences sp;
	private String version = "1.1.1";
	/**
	 * cmdCode, visitTime and resultKey are kept as fields so the callback can pass
	 * parseResponseResult the same values that built the request.
	 */
	private String cmdCode;
	private String resultKey;
	private long visitTime;
	/**
	 * isNew and isNeed are written by the response callback and read by the handler and the
	 * check-version click. Until a check succeeds both stay false.
	 */
	private boolean isNew;
	private boolean isNeed;
	private String downloadUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		// Must come before setContentView, or Android throws when the title feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		mContext=this;
		initView();
	}
	private void initView() {
		// The back button and title are looked up inside the included about_header layout, not the
		// whole activity view.
		mBack=(ImageView)findViewById(R.id.about_header).findViewById(R.id.iv_back);
		mTitle=(TextView)findViewById(R.id.about_header).findViewById(R.id.tv_title);
		mVersion=(TextView)findViewById(R.id.tv_version);
		mCheckVersion=(TextView)findViewById(R.id.tv_check_version);
		mProvision=(TextView)findViewById(R.id.tv_provision);
		mNew=(ImageView)findViewById(R.id.iv_new);
		mTitle.setText(getString(R.string.about));
		mVersion.setText(getString(R.string.version)+Utils.getVersion(mContext));
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCheckVersion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the result of the last check rather than querying again. Before any
				// successful check this shows the already-newest toast.
				if(isNew){
					openDialog();
				}else{
					Utils.toastShow(mContext, mContext.getString(R.string.version_newest));
					mNew.setVisibility(View.GONE);
				}
			}
		});
		mProvision.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this,
						PrivisionAndPrivateActivity.class);
				startActivity(intent);
			}
		});
		checkVersion();
	}
	
	private void checkVersion() {
		// The loading dialog stays up until the handler cancels it on message 24 or 25.
		mDialog = Utils.createLoadingDialog(mContext, mContext.getString(R.string.wait), R.drawable.refresh, false);
		mDialog.show();
		cmdCode = "123";
		// Whole seconds by integer division, so 5,999 ms becomes 5. The same value feeds the key,
		// the URL and the response parsing.
		visitTime = System.currentTimeMillis() / 1000;
		// 获取resultKey
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
		// 获取url
		String key = Utils.getKey(cmdCode, visitTime, mContext);
		String UrlPath = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/hasNewVersionJsonPhone.htm"	, mContext);
		// Sends the installed version so the server can compare it against the latest.
		UrlPath = UrlPath + "&version="+Utils.getVersion(mContext);
		LogUtil.d(UrlPath);
		new HttpGetData(mContext, new CallBack() {

			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------" + result);
				Map<String, String> backMsg = Utils.parseResponseResult(mContext, result, cmdCode, visitTime, resultKey);
				String body = "";
				// Only a BACKFLAG of "1" is parsed; any other value posts the failure message.
				if (backMsg.get("BACKFLAG").equals("1")) {
					body = backMsg.get("BACKBODY");
					try {
						JSONObject json = new JSONObject(body);
						// Only the exact string "1" counts as true. A missing key makes getString
						// throw JSONException, which posts 25 instead of 24.
						if(json.getString("hasNewVersion").equals("1")){
							isNew = true;
						}else{
							isNew = false;
						}
						if(json.getString("needUpgrade").equals("1")){
							isNeed = true;
						}else{
							isNeed = false;
						}
						downloadUrl = json.getString("downloadUrl");
						// Posted only after all three fields are set, so the handler sees a
						// complete result.
						handler.sendEmptyMessage(24);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(25);
					}
					LogUtil.d("------------success--------------");
				} else {
					handler.sendEmptyMessage(25);
				}
			}
		}, UrlPath).start();
		
	}
	// 24：检测完成，25：检测失败
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 24:
				mDialog.cancel();
				// isNeed is tested before isNew, so a required upgrade always opens the dialog
				// whatever isNew holds.
				if(isNeed){
					openDialog();
				}else if(isNew){
					mNew.setVisibility(View.VISIBLE);
					if(flag){
						openDialog();
					}
				}else{
					if(flag){
						Utils.toastShow(mContext, mContext.getString(R.string.version_newest));
					}
					mNew.setVisibility(View.GONE);
				}
				break;
			case 25:
				mDialog.cancel();
				Utils.toastShow(mContext, mContext.getString(R.string.check_fail));
				break;
			}
		}
	};
	
	private File file = null;
	private int count = 0;
	private boolean flag = false;
	private void openDialog() {
		final TAlertDialog dlg1 = new TAlertDialog(mContext,
				R.layout.alert_dialog_confirm_send_verifycode, false, false);
		dlg1.setListener(new HandleViewEvent() {

			@Override
			public void handleView(final View view) {
				((TextView) view.findViewById(R.id.tv_number)).setText(" 检测到最新版本，请及时更新");
				((TextView) view.findViewById(R.id.tv_dialog_title)).setText("版本更新");
				((TextView) view.findViewById(R.id.bt_cancle)).setText("放弃");
				((TextView) view.findViewById(R.id.bt_confirm)).setText("更新");
				view.findViewById(R.id.bt_confirm).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dlg1.cancel();
								// The download URL travels to DownloadServiceSJ as the URL extra.
								// The application then exits, leaving the service to run.
								startService(new Intent(mContext,DownloadServiceSJ.class).putExtra("URL", downloadUrl));
								XApplication.instance.exit();
							}
						});
				view.findViewById(R.id.bt_cancle).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dlg1.cancel();
								// When the upgrade is required, declining also exits the
								// application; otherwise it only closes the dialog.
								if(isNeed){
									XApplication.instance.exit();
								}
							}
						});
			}
		});
		dlg1.show();
	}

}
