/*
 * Shows a recharge order before payment, using only intent extras: payment time limit, top-up
 * amount, reward text and total amount. The confirm button starts JianHangPayActivity with the
 * order number and the seconds left until disableTime. onCreate stores this instance in a static
 * field so another screen can close it.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;

/**
 * 充值确认：显示充值金额、活动和到账金额，确认后进入建行支付
 */
public class TopUpConfirmActivity extends Activity implements View.OnClickListener {
	/** 建行支付结束或超时时由JianHangPayActivity关闭 */
	public static TopUpConfirmActivity topUpConfirmActivity;
	private Context ctx;
	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvHint;
	private TextView tvActiveTitle;
	private TextView tvActiveContent;
	private TextView tvTopupSum;
	private TextView tvTotalSum;
	private View llAlipay;
	private ImageView ivJhpay;
	private Button btnConfirm;

	private String orderNumber;
	/** 支付时限（分钟） */
	private long limitTime;
	/** 订单失效的时刻（秒，1970年起） */
	private long disableTime;
	private String realMoney;
	private String rewordDetail;
	/**
	 * When true, the reward rows are hidden even if rewordDetail has text.
	 */
	private boolean isActionPassed;
	/**
	 * topUpAmount fills the top-up sum and realMoney the total sum; both are shown as received,
	 * with 元 appended.
	 */
	private String topUpAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.topup_confirm_activity);
		ctx = this;
		topUpConfirmActivity = this;
		Intent intent = getIntent();
		orderNumber = intent.getStringExtra("orderNumber");
		// Missing long extras default to 0; a zero disableTime makes the countdown 0.
		limitTime = intent.getLongExtra("limitTime", 0);
		disableTime = intent.getLongExtra("disableTime", 0);
		realMoney = intent.getStringExtra("realMoney");
		rewordDetail = intent.getStringExtra("rewordDetail");
		isActionPassed = intent.getBooleanExtra("isActionPassed", false);
		topUpAmount = intent.getStringExtra("topUpAmount");
		initView();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.topup_confirm_title).findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.topup_confirm_title).findViewById(R.id.tv_title);
		tvTitle.setText("确认充值");
		tvHint = (TextView) findViewById(R.id.tv_topup_confirm_hint);
		tvActiveTitle = (TextView) findViewById(R.id.tv_confirm_active_title);
		tvActiveContent = (TextView) findViewById(R.id.tv_confirm_active_content);
		tvTopupSum = (TextView) findViewById(R.id.tv_topup_confirm_sum);
		tvTotalSum = (TextView) findViewById(R.id.tv_confirm_total_sum);
		llAlipay = findViewById(R.id.ll_alipay);
		ivJhpay = (ImageView) findViewById(R.id.iv_topup_confirm_jhpay);
		btnConfirm = (Button) findViewById(R.id.btn_topup_confirm);

		// limitTime is placed between two string resources, so 15 gives the "before" text, then
		// "15", then the "after" text.
		tvHint.setText(getString(R.string.topup_confirm_hint_before) + limitTime
				+ getString(R.string.topup_confirm_hint_after));
		// 活动已结束或没有奖励时不显示活动
		if (isActionPassed || TextUtils.isEmpty(rewordDetail)) {
			tvActiveTitle.setVisibility(View.GONE);
			tvActiveContent.setVisibility(View.GONE);
		} else {
			tvActiveContent.setText(rewordDetail);
		}
		tvTopupSum.setText(topUpAmount + "元");
		tvTotalSum.setText(realMoney + "元");
		// 只有建行支付一种方式
		llAlipay.setVisibility(View.GONE);
		// The bank option is shown as already selected, and nothing lets the user change it.
		ivJhpay.setImageResource(R.drawable.check_pay_s);

		ivBack.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_topup_confirm:
			// 支付页倒计时为订单失效前剩余的秒数
			long index = disableTime - System.currentTimeMillis() / 1000;
			if (index < 0) {
				index = 0;
			}
			Intent intent = new Intent(ctx, JianHangPayActivity.class);
			intent.putExtra("orderNumber", orderNumber);
			// Passed as a long extra under the key "index".
			intent.putExtra("index", index);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
