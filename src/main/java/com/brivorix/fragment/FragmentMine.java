/*
 * Displays the shop's profile from values held in Constant, shows the live account balance, and
 * routes taps to related screens. onCreate fills the profile views once through initView, while
 * onResume queries the balance every time the screen returns to the front. The query runs on an
 * HttpGetData thread; its callback verifies and parses the reply, stores the balance in a field
 * and posts HANDLER_BALANCE_SUCCESS so the handler updates the text on the main thread. A reply
 * saying the session expired triggers a re-login during parsing, after which the whole query is
 * issued again.
 */
package com.brivorix.fragment;

import android.app.Activity;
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
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.activity.AccountBalanceActivity;
import com.brivorix.activity.ClerkControlActivity;
import com.brivorix.activity.SettingActivity;
import com.brivorix.activity.WaybillFinishedActivity;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TImageView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * “我的”页面（由首页的设置图标作为Activity打开）：店铺信息、账户余额，以及已完成订单、店员管理、消息、客服和设置的入口
 */
public class FragmentMine extends Activity implements OnClickListener {
	private static final String TAG = "FragmentMine";
	private static final int HANDLER_BALANCE_SUCCESS = 1;
	private Context ctx;
	private ImageView ivBack;
	private TextView tvTitle;
	private TImageView ivMinePhoto;
	private TImageView ivShopLevelIcon;
	private TextView tvBizName;
	private TextView tvPhoneNum;
	private TextView tvAddress;
	private TextView tvMineAccountBalance;
	private TextView tvAccountBalance;
	private TextView tvFinishWaybill;
	private View llControl;
	private View llMessage;
	private TextView tvCustomService;
	private TextView tvSetting;

	/**
	 * Written on the network thread and read by the handler on the main thread; the message is
	 * sent only after the field has been set.
	 */
	private String accountBalance;
	private String cmdCode;
	private long visitTime;
	/**
	 * cmdCode, visitTime and resultKey are fields because the callback needs the same values to
	 * verify the reply; every call to getAccountBalance replaces them.
	 */
	private String resultKey;

	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_BALANCE_SUCCESS:
				// Appends the unit 元 to the balance text exactly as the server sent it.
				tvAccountBalance.setText(accountBalance + "元");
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
		setContentView(R.layout.fragment_mine);
		ctx = this;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到本页（例如充值后）都重新查余额
		getAccountBalance();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.mine_title).findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.mine_title).findViewById(R.id.tv_title);
		tvTitle.setText("我的");
		ivMinePhoto = (TImageView) findViewById(R.id.iv_mine_photo);
		ivShopLevelIcon = (TImageView) findViewById(R.id.iv_shop_level_icon);
		tvBizName = (TextView) findViewById(R.id.tv_mine_biz_name);
		tvPhoneNum = (TextView) findViewById(R.id.tv_mine_phone_num);
		tvAddress = (TextView) findViewById(R.id.tv_mine_address);
		tvMineAccountBalance = (TextView) findViewById(R.id.tv_mine_account_balance);
		tvAccountBalance = (TextView) findViewById(R.id.tv_account_balance);
		tvFinishWaybill = (TextView) findViewById(R.id.tv_mine_finish_waybill);
		llControl = findViewById(R.id.ll_mine_control);
		llMessage = findViewById(R.id.ll_mine_message);
		tvCustomService = (TextView) findViewById(R.id.tv_mine_custom_service);
		tvSetting = (TextView) findViewById(R.id.tv_mine_setting);

		// With no logo URL nothing is requested, and the view keeps whatever image it already has.
		if (!TextUtils.isEmpty(Constant.brandLogoUrl)) {
			ivMinePhoto.setImageUrl(Constant.brandLogoUrl);
		}
		// With no level icon URL the icon is removed from the layout entirely rather than left as
		// an empty slot.
		if (!TextUtils.isEmpty(Constant.shopGroupIconUrl)) {
			ivShopLevelIcon.setImageUrl(Constant.shopGroupIconUrl);
			ivShopLevelIcon.setVisibility(View.VISIBLE);
		} else {
			ivShopLevelIcon.setVisibility(View.GONE);
		}
		tvBizName.setText(Constant.shopName);
		tvPhoneNum.setText(Constant.shopTel);
		tvAddress.setText(Constant.shopAddress);
		// 店员管理只对店长（clerkType 1）开放
		if (Constant.CLERK_TYPE == 1) {
			llControl.setVisibility(View.VISIBLE);
		} else {
			llControl.setVisibility(View.GONE);
		}

		ivBack.setOnClickListener(this);
		tvMineAccountBalance.setOnClickListener(this);
		tvFinishWaybill.setOnClickListener(this);
		llControl.setOnClickListener(this);
		llMessage.setOnClickListener(this);
		tvCustomService.setOnClickListener(this);
		tvSetting.setOnClickListener(this);
	}

	/**
	 * 查询账户余额（与账户余额页同一接口，只取第一页一条）
	 */
	private void getAccountBalance() {
		cmdCode = "123";
		// Seconds since the epoch; the same value goes into the signature, the URL and the reply
		// check, so it is read once per request.
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		String key = Utils.getKey(cmdCode, visitTime, ctx);
		String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/shopAccountBlanceLogJsonPhone.htm", ctx);
		url = url + "&page=1&rows=1";
		Utils.println(TAG + url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				Utils.println(TAG + "——RESPONSE——" + result);
				// A null result means the request failed (IO error or non-200 status); the
				// previously shown balance is left in place.
				if (result == null) {
					return;
				}
				// A one-element array so the anonymous listener can set it. If needReDo fires, a
				// fresh request has already been started, and this reply, from the expired
				// session, must not be used.
				final boolean[] reDone = { false };
				Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey,
						new Utils.NetWorkListener() {
							@Override
							public void needReDo() {
								reDone[0] = true;
								getAccountBalance();
							}
						});
				if (reDone[0]) {
					return;
				}
				// Only a flag of "1" reads the body; any other flag with a non-empty message just
				// logs that message.
				if (backMsg.get("BACKFLAG").equals("1")) {
					try {
						JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
						// The key is read as spelled here; if it is missing, getString throws and
						// the shown balance stays unchanged.
						accountBalance = jBody.getString("accountBlance");
						handler.sendEmptyMessage(HANDLER_BALANCE_SUCCESS);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
					Utils.println(backMsg.get("BACKMESSAGE"));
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
		case R.id.tv_mine_account_balance:
			startActivity(new Intent(ctx, AccountBalanceActivity.class));
			break;
		case R.id.tv_mine_finish_waybill:
			startActivity(new Intent(ctx, WaybillFinishedActivity.class));
			break;
		case R.id.ll_mine_control:
			startActivity(new Intent(ctx, ClerkControlActivity.class));
			break;
		case R.id.ll_mine_message:
			startActivity(new Intent(ctx, FragmentMessage.class));
			break;
		case R.id.tv_mine_custom_service:
			// ACTION_DIAL only opens the dialer with the support number filled in, so the user
			// still places the call and no call permission is needed.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.custom_service_tel))));
			break;
		case R.id.tv_mine_setting:
			startActivity(new Intent(ctx, SettingActivity.class));
			break;
		default:
			break;
		}
	}
}
