/*
 * Shows one courier's profile, looked up by the phone number passed in the "courierTel" intent
 * extra. onCreate binds the views, hides the detail block behind a loading dialog and calls
 * getPsyDetail, which signs a GET request and parses the reply in the HttpGetData callback. The
 * callback only stores the parsed strings in fields and posts a message. The handler then cancels
 * the dialog and either fills the views or shows an error toast, so view changes happen on the
 * thread that created the handler. Tapping the phone number opens the dialer with the current
 * courierTel.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.AllServerPort;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TImageView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送员详情：按 courierTel 查询配送员的姓名、等级、电话和配送单数
 */
public class PSYDetail extends Activity implements OnClickListener {
	private static final String TAG = "PSYDetail";
	/**
	 * These message codes are shared by the request callback, which sends them, and the handler,
	 * which switches on them.
	 */
	private static final int HANDLER_PSY_DETAIL_SUCCESS = 1;
	private static final int HANDLER_PSY_DETAIL_FAILURE = 2;
	private Context ctx;
	private ImageView ivBack;
	private TextView tvTitle;
	private LinearLayout llPsyDetail;
	private TImageView ivPsyIcon;
	private TextView tvPsyName;
	private LinearLayout llPsyLevel;
	private TextView tvPsyLevel;
	private TextView tvPsyPhone;
	private TextView tvPsyCount;
	/**
	 * The handler cancels the dialog and nulls it on any message, so a second message leaves it
	 * alone.
	 */
	private Dialog mDialog;

	/**
	 * Set from the intent, then replaced by the server's value on success, so the dialer uses the
	 * returned number.
	 */
	private String courierTel;
	private String courierName;
	private String courierLevel;
	private String courierRankIconUrl;
	private String waybillCount;

	/**
	 * cmdCode, visitTime and resultKey describe the latest request. getPsyDetail resets them on
	 * each call, and the reply parser checks the response against them.
	 */
	private String cmdCode;
	private long visitTime;
	private String resultKey;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stays empty unless a failure message carries the server's BACKMESSAGE in msg.obj.
			String errorMsg = "";
			if (msg.obj != null) {
				errorMsg = msg.obj.toString();
			}
			if (mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}
			switch (msg.what) {
			case HANDLER_PSY_DETAIL_SUCCESS:
				llPsyDetail.setVisibility(View.VISIBLE);
				tvPsyName.setText(courierName);
				tvPsyPhone.setText(courierTel);
				tvPsyCount.setText(waybillCount);
				// An empty level hides the whole level row instead of showing a blank label.
				if (TextUtils.isEmpty(courierLevel)) {
					llPsyLevel.setVisibility(View.GONE);
				} else {
					llPsyLevel.setVisibility(View.VISIBLE);
					tvPsyLevel.setText(courierLevel);
				}
				// Without a URL the icon keeps whatever image the layout gives it.
				if (!TextUtils.isEmpty(courierRankIconUrl)) {
					ivPsyIcon.setImageUrl(courierRankIconUrl);
				}
				break;
			case HANDLER_PSY_DETAIL_FAILURE:
				// No network takes precedence over any server message; otherwise an empty message
				// becomes the timeout text. For example, a null result posts no obj, so with the
				// network up the user sees request_time_out.
				if (!Utils.isConnect(ctx)) {
					errorMsg = getString(R.string.no_net);
				} else if (TextUtils.isEmpty(errorMsg)) {
					errorMsg = getString(R.string.request_time_out);
				}
				Utils.toastShow(ctx, errorMsg);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.psy_detail);
		ctx = this;
		// This is the page's only input; the request below appends it as the courierTel query
		// parameter.
		courierTel = getIntent().getStringExtra("courierTel");
		ivBack = (ImageView) findViewById(R.id.psy_detail_title).findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.psy_detail_title).findViewById(R.id.tv_title);
		tvTitle.setText("配送员详情");
		ivBack.setOnClickListener(this);
		llPsyDetail = (LinearLayout) findViewById(R.id.ll_psy_detail);
		ivPsyIcon = (TImageView) findViewById(R.id.iv_psy_icon);
		tvPsyName = (TextView) findViewById(R.id.tv_psy_name);
		llPsyLevel = (LinearLayout) findViewById(R.id.ll_psy_level);
		tvPsyLevel = (TextView) findViewById(R.id.tv_psy_level);
		tvPsyPhone = (TextView) findViewById(R.id.tv_psy_phone);
		tvPsyCount = (TextView) findViewById(R.id.tv_psy_count);
		tvPsyPhone.setOnClickListener(this);
		// 查到之前不显示空的资料
		llPsyDetail.setVisibility(View.INVISIBLE);
		mDialog = Utils.createLoadingDialog(ctx, "请稍候...", R.drawable.refresh, false);
		mDialog.show();
		getPsyDetail();
	}

	/**
	 * 查询配送员信息
	 */
	private void getPsyDetail() {
		cmdCode = "123";
		// Seconds since the epoch. The same value feeds the result key, the signing key and the
		// URL, so the reply can be matched to this call.
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		String key = Utils.getKey(cmdCode, visitTime, ctx);
		// The phone number is appended after the signed URL, so getKey, which only receives
		// cmdCode, visitTime and ctx, does not cover it.
		String url = Utils.getMainUrl(key, cmdCode, visitTime, AllServerPort.URL_PSY_DETAIL, ctx)
				+ "&courierTel=" + courierTel;
		Utils.println(TAG + url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				Utils.println(TAG + "——RESPONSE——" + result);
				// A null result counts as a failure with no message, which leads to the handler's
				// fallback text.
				if (result == null) {
					handler.sendEmptyMessage(HANDLER_PSY_DETAIL_FAILURE);
					return;
				}
				// A one-element array lets the anonymous listener set a flag that this callback
				// reads after parseResponseResult returns.
				final boolean[] reDone = { false };
				Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey,
						new Utils.NetWorkListener() {
							@Override
							public void needReDo() {
								// needReDo restarts the whole request with a fresh timestamp and
								// keys; this reply is then dropped by the check below.
								reDone[0] = true;
								getPsyDetail();
							}
						});
				// 重新登录后已重发请求，由重发的请求回复
				if (reDone[0]) {
					return;
				}
				// Only BACKFLAG "1" counts as success; any other value takes the failure branch.
				if (backMsg.get("BACKFLAG").equals("1")) {
					try {
						// Every field is read with getString, so one missing key throws and shows
						// the failure toast instead of partial data.
						JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
						courierName = jBody.getString("courierName");
						courierTel = jBody.getString("courierTel");
						courierLevel = jBody.getString("courierLevel");
						courierRankIconUrl = jBody.getString("courierRankIconUrl");
						waybillCount = jBody.getString("waybillCount");
						handler.sendEmptyMessage(HANDLER_PSY_DETAIL_SUCCESS);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(HANDLER_PSY_DETAIL_FAILURE);
					}
				} else {
					Message message = handler.obtainMessage();
					message.what = HANDLER_PSY_DETAIL_FAILURE;
					// A message is attached only when it is non-empty, so the handler's timeout
					// fallback still applies otherwise.
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						message.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(message);
				}
			}
		}, url).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_psy_phone:
			// After a successful lookup this is the number the server returned.
			if (!TextUtils.isEmpty(courierTel)) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + courierTel)));
			}
			break;
		default:
			break;
		}
	}
}
