/*
 * Shows the detail of one finished waybill and lets the merchant confirm a refused one. onCreate
 * binds every view, starts the loading animation and a 500 ms timer that cycles the dots, and then
 * reads the state, waybill id and status extras. For status "finished", getFinishedWaybillDetail
 * builds a signed GET URL and parses the JSON body into the bean field. It then posts
 * HANDLER_FINISHED_WAYBILL_DETAIL, or message 4 when the flag is not "1". The handler does all
 * view work: it stops the timer and either fills the canceled, signed or refused layout or offers
 * a tap to retry. The confirm button opens a dialog whose confirm runs confirmReject, a POST whose
 * outcome comes back through the same handler.
 */
package com.brivorix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.bean.CancelWaybillDetailBean;
import com.brivorix.bean.DealingWaybillBean;
import com.brivorix.bean.RejectedWaybillDetailBean;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpPostData;
import com.brivorix.net.ImageLoader;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.PopUpWindow;
import com.brivorix.widget.TAlertDialog;
import com.brivorix.widget.TImageView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the back arrow and the confirm-rejection button, and
 * onClick dispatches on the view id.
 */
public class RejectedDealWaybillActivity extends FragmentActivity implements
		OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	/**
	 * Deal state from the STATE extra. It is copied into the bean and compared with the canceled,
	 * signed and refused string resources to choose which layout is filled.
	 */
	private String state;
	private Intent intent;
	/**
	 * Waybill id from the WAYBILL_KEY extra. It is appended to the detail GET URL and is also the
	 * only field of the confirmReject POST.
	 */
	private String finishedWaybillId;
	private RejectedWaybillDetailBean rejectedWaybillDetailBean;
	/**
	 * Only the value "finished" starts a detail request, both from setupView and from the retry
	 * tap.
	 */
	private String status;
	/**
	 * Timer task that increments index and posts message 789. It is cancelled and nulled on
	 * success or failure and recreated on each retry tap.
	 */
	private TimerTask tt;
	private Context ctx;
	private Timer t;
	/**
	 * Tick counter advanced on the timer thread; the handler shows dot frame index % 3.
	 */
	private int index = 1;
	private ImageView mPoint;
	private TextView tvLoading;
	private ImageView mLoading;
	private LinearLayout mLlLoading;
	/**
	 * Frame animation taken from the loading image's drawable. A post starts it, and both the
	 * success and failure messages stop it.
	 */
	private AnimationDrawable ad;
	private LinearLayout ll;
	private LinearLayout mLLDetail;

	private FrameLayout fl_courier;
	private Button confirm_rejected_waybill_btn;
	private TImageView iv_biz_logo;
	private TextView tv_waybill_num;
	private TextView tv_biz_name;
	private TextView tv_waybill_deal_price;
	private TextView tv_waybill_deal_send_time;
	private TextView tv_waybill_deal_time;
	private TextView tv_waybill_deal_reason;
	private TextView tv_waybill_deal_remark;
	private TextView tv_waybill_deal_buyer_phone;
	private TextView tv_waybill_deal_buyer_address;
	private TextView tv_courier_name;
	private TextView tv_waybill_courier_tel;
	private ImageView iv_waybill_deal;
	private ImageView iv_courier_tel;
	private ImageView iv_big_photo;
	private LinearLayout ll_reject_photo;
	private ImageView iv_reject_photo1;
	private ImageView iv_reject_photo2;
	private LinearLayout ll_waybill_deal_remark;
	private TextView tv_waybill_map_enter;
	private TAlertDialog reject_dialog;

	private PopUpWindow popWindow;
	private CancelWaybillDetailBean cancelWaybillDetailBean;
	/**
	 * Filled by the detail request before the success message is sent. The handler and every click
	 * listener it installs read their values from here.
	 */
	private DealingWaybillBean bean;
	private String waybillId;
	private String waybillStatus;
	private TextView tv_cancel_and_reject_state;
	private Dialog mDialog;
	private TImageView iv_level_icon;
	private int killedStatusId;

	/**
	 * 查看大图
	 * @param flag 1送前;2送后;3拒收前;4拒收后
	 */
	private void lookBigPhoto(final int flag) {
		// Inflates a fresh popup on each call, sizes the image from the screen width, and loads
		// photo number 1 or 2 of the waybill into it. Flags 1 and 2, the ones the thumbnails pass,
		// take the id from bean.
		View viewShoot = LayoutInflater.from(ctx).inflate(
				R.layout.popwindow_big_pic, null);
		popWindow = new PopUpWindow(viewShoot);
		popWindow.setAnimationStyle(R.style.AnimationLookPicPopUpWindow);
		iv_big_photo = (ImageView) viewShoot.findViewById(R.id.iv_big_photo);

		int w = getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv_big_photo
				.getLayoutParams();
		// The image spans the screen width minus 40 px. On a 720 px wide display, width becomes
		// 680 and height 680 * 3 / 5 = 408 under integer division.
		lp.width = w - 40;
		switch (flag) {
		case 1:// 送前
			// The last argument selects which photo of the waybill is loaded. The thumbnails in
			// the refused layout use the same numbers 1 and 2.
			ImageLoader.getInstance()
			.setImageView(ctx, iv_big_photo, bean.getWaybillId(), 1);
			lp.height = lp.width * 3 / 5;// 设定固定宽高比例3：5
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		case 2:// 送后
			ImageLoader.getInstance()
			.setImageView(ctx, iv_big_photo, bean.getWaybillId(), 2);
			lp.height = lp.width * 3 / 5;// 设定固定宽高比例3：5
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		case 3:// 拒收前
			ImageLoader.getInstance()
			.setImageView(ctx, iv_big_photo, rejectedWaybillDetailBean
					.getWaybillId(), 1);
			lp.height = lp.width * 3 / 5;// 设定固定宽高比例3：5
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		case 4:// 拒收后
			ImageLoader.getInstance()
			.setImageView(ctx, iv_big_photo, rejectedWaybillDetailBean
					.getWaybillId(), 2);
			lp.height = lp.width * 3 / 5;// 设定固定宽高比例3：5
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The photo row is handed to the popup. Only the refused layout makes that row visible,
		// and only when one or two photos exist.
		popWindow.showPopupWindow(ll_reject_photo);

	}

	
	/**
	 * Rounds v half-up to scale decimals. Going through Double.toString keeps the short decimal
	 * text, so round(2.345, 2) gives 2.35 instead of being pulled down by the binary value of
	 * 2.345. A negative scale throws IllegalArgumentException.
	 */
	public static double round(double v, int scale) {
	    if (scale < 0) {
	        throw new IllegalArgumentException(
	            "The   scale   must   be   a   positive   integer   or   zero");
	    }
	    BigDecimal b = new BigDecimal(Double.toString(v));
	    BigDecimal one = new BigDecimal("1");
	    // Dividing by one at the requested scale with ROUND_HALF_UP is what performs the rounding.
	    return b.divide(one, scale,BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/* 日 志输出标签 */
	private final String TAG = RejectedDealWaybillActivity.class
			.getSimpleName();

	/**
	 * 显示已签收和已拒收订单
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waybill_deal_detail);

		ctx = this;
		// initView runs before the extras are read. The views are bound and the loading animation
		// and dot timer start even when the method returns early below.
		initView();
		intent = getIntent();
		state = intent.getStringExtra(Constant.STATE);
		// Without a STATE extra no request is made, and the screen stays on its animated loading
		// view.
		if (state == null) {
			return;
		}
		finishedWaybillId = intent.getStringExtra(Constant.WAYBILL_KEY);
		status = intent.getStringExtra("STATUS");
		Log.i(TAG, finishedWaybillId + "88888888888888888888888888" + state
				+ "8888888888" + status);
		setupView();
	}

	/**
	 * 根据状态，判断调用哪个接口
	 */
	private void setupView() {
		// Only "finished" triggers a request; any other status leaves the loading view running.
		if (status.equals("finished")) {
			// 代表已签收订单
			getFinishedWaybillDetail();
		}
	}

	/**
	 * 获取已签收和已拒收订单的详情
	 */
	private void getFinishedWaybillDetail() {
		// visitTime is in seconds. The same value signs the request through key and the URL, and
		// it is needed again with resultKey to parse the response, so it is captured once and
		// reused in the callback.
		long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123", visitTime,
				ctx);
		String key = Utils
				.getKey("123", visitTime, ctx);
		// The waybill id is appended as a plain query parameter after the signed URL.
		String url = Utils
				.getMainUrl(key, "123", visitTime,
						"/phone/mddy/hasEndWaybillDetailJsonPhone.htm", ctx)
				+ "&waybillId=" + finishedWaybillId;
		LogUtil.d(url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------" + result);
				Map<String, String> backMsg = Utils.parseResponseResult(ctx,
						result, "123", visitTime, resultKey);
				// BACKFLAG "1" means success. Any other value goes to message 4, which stops the
				// dots and turns the loading row into a retry button.
				if (backMsg.get("BACKFLAG").equals("1")) {
					String body = backMsg.get("BACKBODY");

					try {
						// getString, getInt and getLong throw JSONException for a missing key. One
						// absent field therefore skips the whole bean, no success message is sent,
						// and the loading view stays.
						JSONObject json = new JSONObject(body);
						String waybillCode = json.getString("waybillCode");
						String brandId = json.getString("brandIdUrl");
						int consigneePrice = json.getInt("waybillPrice");
						int freight = json.getInt("freight");
						String shopName = json.getString("shopName");
						String consigneeTel = json.getString("consigneeTel");
						String consigneeAddress = json
								.getString("consigneeAddress");
						String content = json.getString("content");
						String waybillMoney = json.getString("waybillPrice");
						// waybillPrice is in cents: 1250 becomes 1250 / 100 = 12.5, then
						// setScale(2) gives "12.50". That text is wrapped with the waybill_amount
						// and yuan strings.
						String waybillAmount = ctx
								.getString(R.string.waybill_amount)
								+ (new BigDecimal((Double.parseDouble(waybillMoney)) / 100))
										.setScale(2,
												BigDecimal.ROUND_HALF_UP)
										.toString()
								+ ctx.getString(R.string.yuan);
						// Server times are epoch seconds; multiplying by 1000 gives the
						// milliseconds Date expects.
						long sendBillTime = json.getLong("createTime") * 1000;
						long finishedTime = 0;
						// receivingTime and killedTime may be JSON null. They then stay 0, and the
						// checks below leave their display text empty.
						if(!json.isNull("receivingTime")){
							 finishedTime = json.getLong("receivingTime") * 1000;
						}
						long killedTime = 0;
						if(!json.isNull("killedTime")){
							killedTime= json.getLong("killedTime") * 1000;
						}

						// Only hour and minute are shown, formatted in the device's default time
						// zone.
						SimpleDateFormat dateFm = new SimpleDateFormat("HH:mm");
						Date sendDate = new Date(sendBillTime);
						String sendTime = dateFm.format(sendDate);
						String finishTime = "";
						if (finishedTime > 0) {
							Date finishDate = new Date(finishedTime);
							finishTime = dateFm.format(finishDate);
						}
						String killTime = "";
						if (killedTime > 0) {
							Date killedDate = new Date(killedTime);
							killTime = dateFm.format(killedDate);
						}

						// The state from the intent is stored as the deal state. Message
						// HANDLER_FINISHED_WAYBILL_DETAIL later
						// uses it to pick which of the canceled, signed or refused layouts to
						// show.
						bean = new DealingWaybillBean(
								waybillAmount, sendTime, finishTime,
								consigneeAddress, state, finishedWaybillId,waybillCode);
						bean.setWaybillMoney(waybillAmount);
						bean.setBrandId(brandId);
						bean.setSendBillTime(sendTime);
						bean.setKilledTime(killTime);
						bean.setConsigneeAddress(consigneeAddress);
						bean.setContent(content);
						bean.setKilledReason(json.getString("killedReason"));
						bean.setShopName(shopName);
						bean.setWaybillCode(waybillCode);//订单编号
						bean.setConsigneeTel(consigneeTel);
						// killedPhoto is the number of rejection photos. The refused layout shows
						// one thumbnail for 1, two for 2, and none for any other value.
						bean.setRejectedPhoto(json.getInt("killedPhoto"));
						bean.setDealState(state);// 已签收或者已拒收
						bean.setCourierName(json.getString("courierName"));
						bean.setCourierTel(json.getString("courierTel"));
						bean.setKilledMemo(json.getString("killedMemo"));
						bean.setMdActivityName(json.getString("mdActivityName"));
						bean.setCourierRankIconUrl(json.getString("courierRankIconUrl"));
						// The view fields may only be touched on the UI thread, so the parsed bean
						// is handed over through the handler. Case HANDLER_FINISHED_WAYBILL_DETAIL
						// reads bean, so bean must be
						// set before this message is sent.
						handler.sendEmptyMessage(Constant.HANDLER_FINISHED_WAYBILL_DETAIL);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LogUtil.d("------------success--------------");
				} else {
				// Message 4 is the failure code. msg.obj stays null when BACKMESSAGE is empty.
				Message msg = handler.obtainMessage();
				msg.what = 4;
				if (!TextUtils.isEmpty((backMsg.get("BACKMESSAGE")))) {
					msg.obj = backMsg.get("BACKMESSAGE");
				}
				handler.sendMessage(msg);
				}
			}
		}, url).start();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		// All three init steps run before any extra is read or any message can arrive, so every
		// view field is set before the handler uses it.
		initTitleView();
		initBizView();
		initContentView();

	}

	/**
	 * 初始化标题
	 */
	private void initTitleView() {
		// The title bar is an included layout, so its back arrow and title are looked up inside
		// waybill_deal_title.
		iv_back = (ImageView) findViewById(R.id.waybill_deal_title).findViewById(
				R.id.iv_back);
		iv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.waybill_deal_title).findViewById(R.id.tv_title);

		tv_title.setText("订单详情");
	}

	/**
	 * 初始化商家信息
	 */
	private void initBizView() {
		tv_cancel_and_reject_state = (TextView) findViewById(R.id.tv_cancel_and_reject_state);
		// The logo, waybill number and shop name live inside the included waybill_deal_busibess
		// layout and are looked up there.
		iv_biz_logo = (TImageView) findViewById(R.id.waybill_deal_busibess)
				.findViewById(R.id.iv_biz_logo);
		tv_waybill_num = (TextView) findViewById(R.id.waybill_deal_busibess)
				.findViewById(R.id.tv_waybill_num);
		tv_biz_name = (TextView) findViewById(R.id.waybill_deal_busibess)
				.findViewById(R.id.tv_biz_name);
	}

	/**
	 * 初始化其他信息
	 */
	private void initContentView() {

		tv_waybill_deal_price = (TextView) findViewById(R.id.tv_waybill_deal_price);
		tv_waybill_deal_send_time = (TextView) findViewById(R.id.tv_waybill_deal_send_time);
		tv_waybill_deal_time = (TextView) findViewById(R.id.tv_waybill_deal_time);
		tv_waybill_deal_reason = (TextView) findViewById(R.id.tv_waybill_deal_reason);
		tv_waybill_deal_remark = (TextView) findViewById(R.id.tv_waybill_deal_remark);
		tv_waybill_deal_buyer_phone = (TextView) findViewById(R.id.tv_waybill_deal_buyer_phone);
		tv_waybill_deal_buyer_address = (TextView) findViewById(R.id.tv_waybill_deal_buyer_address);
		tv_waybill_courier_tel = (TextView) findViewById(R.id.tv_waybill_courier_tel);
		iv_waybill_deal = (ImageView) findViewById(R.id.iv_waybill_deal);
		fl_courier = (FrameLayout) findViewById(R.id.fl_courier);
		tv_courier_name = (TextView) findViewById(R.id.tv_courier_name);
		iv_courier_tel = (ImageView) findViewById(R.id.iv_courier_tel);
		ll_reject_photo = (LinearLayout) findViewById(R.id.ll_reject_photo);
		iv_reject_photo1 = (ImageView) findViewById(R.id.iv_reject_photo1);
		iv_reject_photo2 = (ImageView) findViewById(R.id.iv_reject_photo2);
		confirm_rejected_waybill_btn = (Button) findViewById(R.id.confirm_rejected_waybill_btn);
		ll_waybill_deal_remark = (LinearLayout) findViewById(R.id.ll_waybill_deal_remark);
		tv_waybill_map_enter = (TextView) findViewById(R.id.tv_waybill_map_enter);
		iv_level_icon = (TImageView) findViewById(R.id.iv_level_icon);
		// Clicks reach onClick, which opens the rejection dialog. The button is only made visible
		// in the refused layout.
		confirm_rejected_waybill_btn.setOnClickListener(this);

		tvLoading = (TextView) findViewById(R.id.tv_loading);
		mLoading = (ImageView) findViewById(R.id.iv_loading);
		mLLDetail = (LinearLayout) findViewById(R.id.ll_detail);
		// The loading image's drawable must be an AnimationDrawable for this cast to succeed.
		ad = (AnimationDrawable) mLoading.getDrawable();
		// Starting is deferred with post, so the animation begins once the view is attached rather
		// than during onCreate.
		mLoading.post(new Runnable() {

			@Override
			public void run() {
				ad.start();
			}
		});

		mLlLoading = (LinearLayout) findViewById(R.id.ll_loading);

		ll = (LinearLayout) findViewById(R.id.ll_logining);

		mPoint = (ImageView) findViewById(R.id.iv_point);
		// Timer(true) runs on a daemon thread. Its task touches only index and the handler, never
		// a view.
		t = new Timer(true);
		tt = new TimerTask() {

			@Override
			public void run() {
				index += 1;
				handler.sendEmptyMessage(789);
			}
		};
		// The first tick comes after 500 ms and then every 500 ms. With index starting at 1, the
		// frames shown go 02, 03, 01, 02, and so on.
		t.schedule(tt, 500, 500);
	}

	/**
	 * 处理事件
	 */
	private Handler handler = new Handler() {

		// The no-argument Handler binds to the looper of the thread that creates the activity, the
		// main thread. That is why every view change below happens here and not in the network
		// callbacks.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// handlerMsg holds the server message attached by a failure path, or stays empty.
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			switch (msg.what) {

			case 4:// 失败
				// Cancelling and nulling the timer and task halts the dot messages. The null
				// checks let a later failure or success pass after either has already cleared
				// them.
				if (t != null) {
					t.cancel();
					t = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				ad.stop();
				mPoint.setVisibility(View.INVISIBLE);
				// 失败
				tvLoading.setText(getString(R.string.load_again));
				// The spinner is replaced by a static image, and the loading row becomes the retry
				// target.
				mLoading.setImageResource(R.drawable.logo_watermark_home);

				// Each failure installs this listener again. A tap shows the dots, creates a new
				// Timer and task, restarts the animation and repeats the request for status
				// "finished".
				mLlLoading.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mPoint.setVisibility(View.VISIBLE);
						tvLoading.setText(getString(R.string.loading_detail));
						// 滚动的点开启
						t = new Timer(true);
						tt = new TimerTask() {

							@Override
							public void run() {
								index += 1;
								handler.sendEmptyMessage(789);
							}
						};
						t.schedule(tt, 500, 500);
						// 动画开启
						mLoading.setImageResource(R.anim.frame);
						ad.start();
						// A lost connection only produces a toast; the request below is still
						// sent.
						if (!Utils.isConnect(ctx)) {
							Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
						}
						// 判断点击哪个界面以便加载相对应数据
						if (status != null) {
							if (status.equals("finished")) {
								// 代表已签收订单
								getFinishedWaybillDetail();
							}
						}
					}
				});

				break;
			case Constant.HANDLER_FINISHED_WAYBILL_DETAIL:// 只有成功时才进入该方法
				// Stops the animation, hides the loading views and reveals the detail panel before
				// any field is filled from bean.
				ad.stop();
				mLoading.setVisibility(View.INVISIBLE);
				mLLDetail.setVisibility(View.VISIBLE);
				ll.setVisibility(View.INVISIBLE);
				if (t != null) {
					t.cancel();
					t = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				// The logo comes from Constant.brandLogoUrl; the brandId stored on the bean is not
				// read here.
				iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
				iv_biz_logo.setVisibility(View.VISIBLE);
				// The waybill number is wrapped in a font tag and rendered through Html.fromHtml.
				tv_waybill_num.setText(Html.fromHtml("订单号："+"<font >"+ bean.getWaybillCode()+"</font>"));
				tv_biz_name.setText(bean.getShopName());
				tv_waybill_deal_send_time.setText("发单时间："+bean.getSendBillTime());
				tv_waybill_deal_price.setVisibility(View.VISIBLE);
				tv_waybill_deal_price.setText(bean.getWaybillMoney());
				final String dealState = bean.getDealState();
				// dealState is compared with localized string resources, so the STATE extra must
				// carry exactly one of those texts. Any other value fills only the shared fields
				// that follow the three branches.
				if (dealState.equals(ctx.getString(R.string.canceled))) {
					tv_cancel_and_reject_state.setVisibility(View.VISIBLE);
					tv_cancel_and_reject_state.setText("订单取消中");
					tv_waybill_deal_time.setText("取消时间："+bean.getKilledTime());
					tv_waybill_deal_reason.setText("取消原因："+bean.getKilledReason());
					// An empty content hides both the remark row and its text; otherwise the text
					// shows the content.
					if (bean.getContent().equals("")) {
						ll_waybill_deal_remark.setVisibility(View.GONE);
						tv_waybill_deal_remark.setVisibility(View.GONE);
					} else {
						tv_waybill_deal_remark.setText(bean.getContent());
					}
					// Only the canceled and refused branches attach a map listener. Each sends the
					// waybill id and its own status string to MapActivity.
					tv_waybill_map_enter
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("waybillId", bean
											.getWaybillId());
									intent.putExtra("status", "quxiaozhong");
									intent.setClass(ctx, MapActivity.class);
									startActivity(intent);
								}
							});
				} else if (dealState.equals(ctx.getString(R.string.signed))) {
					tv_waybill_deal_time.setText("完成时间："+bean.getFinishedTime());
					tv_waybill_deal_reason.setText("拒收原因："+bean.getKilledReason());
					if (bean.getContent().equals("")) {
						ll_waybill_deal_remark.setVisibility(View.GONE);
						tv_waybill_deal_remark.setVisibility(View.GONE);
					} else {
						tv_waybill_deal_remark.setText(bean.getContent());
					}
					
				} else if (dealState.equals(ctx.getString(R.string.refused))) {
					tv_cancel_and_reject_state.setVisibility(View.VISIBLE);
					confirm_rejected_waybill_btn.setVisibility(View.VISIBLE);
					tv_cancel_and_reject_state.setText("订单拒收中");
					tv_waybill_deal_time.setText("拒收时间："+bean.getKilledTime());
					tv_waybill_deal_reason.setText("拒收原因："+bean.getKilledReason());
					if (bean.getContent().equals("")) {
						ll_waybill_deal_remark.setVisibility(View.GONE);
						tv_waybill_deal_remark.setVisibility(View.GONE);
					} else {
						tv_waybill_deal_remark.setText(bean.getContent());
					}
					// killedPhoto decides how many thumbnails load. Each thumbnail opens
					// lookBigPhoto with its own photo number.
					if (bean.getRejectedPhoto() == 1) {
						// 如果拒收时只拍了一张照片
						ll_reject_photo.setVisibility(View.VISIBLE);
						ImageLoader
								.getInstance()
								.setImageView(ctx,
										iv_reject_photo1, bean.getWaybillId(), 1);
						iv_reject_photo1
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										lookBigPhoto(1);
									}
								});
					} else if (bean.getRejectedPhoto() == 2) {
						// 如果拒收时拍了两张照片
						ll_reject_photo.setVisibility(View.VISIBLE);
						ImageLoader
								.getInstance()
								.setImageView(ctx,
										iv_reject_photo1, bean.getWaybillId(), 1);
						iv_reject_photo1
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										lookBigPhoto(1);
									}
								});
						ImageLoader
								.getInstance()
								.setImageView(ctx,
										iv_reject_photo2, bean.getWaybillId(), 2);

						iv_reject_photo2
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										lookBigPhoto(2);
									}
								});
					}
					tv_waybill_map_enter
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("waybillId", bean
											.getWaybillId());
									intent.putExtra("status", "jushouzhong");
									intent.setClass(ctx, MapActivity.class);
									startActivity(intent);
								}
							});
				}
				// An empty consignee phone hides the field. Otherwise the number is shown and a
				// tap opens the dialer.
				if (bean.getConsigneeTel().equals("")) {
					tv_waybill_deal_buyer_phone.setVisibility(View.GONE);
				} else {
					tv_waybill_deal_buyer_phone.setText(bean.getConsigneeTel());
					// Numbers longer than 13 characters are cut, so a 15-character value dials its
					// first 13 characters. ACTION_DIAL only prefills the dialer and places no
					// call.
					tv_waybill_deal_buyer_phone
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// 调用系统电话
									Intent intent = new Intent(
											Intent.ACTION_DIAL,
											Uri
													.parse("tel:"
															+ (bean.getConsigneeTel().length() > 13 ? bean
																	.getConsigneeTel()
																	.substring(
																			0,
																			13)
																	: bean
																			.getConsigneeTel())));
									intent
											.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
							});
				}
				tv_waybill_deal_buyer_address.setText(bean.getConsigneeAddress());
				iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
				iv_biz_logo.setVisibility(View.VISIBLE);
				// An empty courier phone hides the whole courier block. Otherwise the rank icon,
				// name and phone are shown, and tapping the name opens PSYDetail with the courier
				// phone as its extra.
				if (bean.getCourierTel().equals("")) {
					// 骑手号码为空时隐藏配送员信息
					fl_courier.setVisibility(View.GONE);
					tv_waybill_courier_tel.setVisibility(View.GONE);
				} else {
					fl_courier.setVisibility(View.VISIBLE);
					iv_level_icon.setImageUrl(bean.getCourierRankIconUrl());
					iv_level_icon.setVisibility(View.VISIBLE);
					// The &nbsp; entities space out the label, and a font tag colours the courier
					// name.
					tv_courier_name.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员："+"<font color=#fc6605>"+bean.getCourierName()+"</font>"));
					tv_courier_name.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("courierTel", bean.getCourierTel());
							intent.setClass(ctx, PSYDetail.class);
							ctx.startActivity(intent);
						}
					});
					
					tv_waybill_courier_tel.setText(bean.getCourierTel());
					tv_waybill_courier_tel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping the courier phone also only prefills the dialer; unlike the
							// consignee number, it is not truncated.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri
									.parse("tel:" + bean.getCourierTel()));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(intent);
						}
					});
				}
				break;
			// Shows the server message and, when the device is offline, a second toast about the
			// connection.
			case Constant.HANDLER_REJECT_WAYBILL_FAIL:
				if (handlerMsg != null) {
					Utils.toastShow(ctx, handlerMsg);
				}
				if (!Utils.isConnect(ctx)) {
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				}
				break;
			case Constant.HANDLER_REJECT_WAYBILL_SUCCESS:
				Intent intent = new Intent();
				intent.setAction("com.brivorix.confirm_rejected");
				// The broadcast carries only its action and no waybill id. It goes out before the
				// success toast and finish().
				sendBroadcast(intent);
				Utils.toastShow(ctx, ctx.getString(R.string.reject_success));
				RejectedDealWaybillActivity.this.finish();
				break;
			case 789:
				// index % 3 maps ticks to the three dot images: 0 to 03, 1 to 01, 2 to 02.
				switch (index % 3) {
				case 0:
					mPoint.setImageResource(R.drawable.point_progress_loading_03);
					break;
				case 1:
					mPoint.setImageResource(R.drawable.point_progress_loading_01);
					break;
				case 2:
					mPoint.setImageResource(R.drawable.point_progress_loading_02);
					break;
				}
				break;
			}
		};
	};

	/**
	 * Builds a new dialog on each call from alert_dialog_confirm_send_verifycode, reusing its
	 * title, message and two buttons for the rejection prompt.
	 */
	private void showRejectDialog() {
		reject_dialog = new TAlertDialog(ctx,
				R.layout.alert_dialog_confirm_send_verifycode, false, false);
		reject_dialog.setListener(new TAlertDialog.HandleViewEvent() {

			@Override
			public void handleView(View view) {
				((TextView) view.findViewById(R.id.tv_dialog_title))
						.setText(R.string.waybill_reject_title);
				view.findViewById(R.id.line1).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.tv_number))
						.setText(ctx.getString(R.string.confirm_rejected_waybill_content));
				((TextView) view.findViewById(R.id.tv_number))
						.setGravity(Gravity.CENTER_VERTICAL);
				((Button) view.findViewById(R.id.bt_cancle)).setText("取消");
				((Button) view.findViewById(R.id.bt_confirm)).setText("确认");
				view.findViewById(R.id.bt_cancle).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								reject_dialog.cancel();
							}
						});
				view.findViewById(R.id.bt_confirm).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Confirm closes the dialog first and then sends the request. The
								// outcome arrives later as a handler message, and only success
								// closes the screen.
								reject_dialog.cancel();
								confirmReject();
							}
						});

			}
		});
		reject_dialog.show();
	}

	/**
	 * 确认拒收
	 */
	private void confirmReject() {
		// Uses the same signing scheme as the detail request: one seconds-based visitTime feeds
		// key, the URL and resultKey.
		final long visitTime = System.currentTimeMillis() / 1000;
		String key = Utils
				.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key,
				"123", visitTime,
				"/phone/mddy/confirmRejectedWaybillDetailJsonPhone.htm", ctx);
		final String resultKey = Utils.getResultKey(
				"123", visitTime, ctx);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Unlike the detail GET, the waybill id is passed to HttpPostData as a name-value pair
		// rather than in the URL.
		list.add(new BasicNameValuePair("waybillId", finishedWaybillId));
		new HttpPostData(ctx, new HttpPostData.CallBack() {

			@Override
			public void handlerData(String result) {

				Map<String, String> backMsg = Utils.parseResponseResult(ctx,
						result, "123", visitTime, resultKey);
				// On success, message HANDLER_REJECT_WAYBILL_SUCCESS broadcasts
				// com.brivorix.confirm_rejected and closes this
				// screen. Otherwise, message HANDLER_REJECT_WAYBILL_FAIL shows the server message,
				// if there is one.
				if (backMsg.get("BACKFLAG").equals("1")) {
					handler.sendEmptyMessage(Constant.HANDLER_REJECT_WAYBILL_SUCCESS);
				} else {
					Message msg = handler.obtainMessage();
					msg.what = Constant.HANDLER_REJECT_WAYBILL_FAIL;
					if (!TextUtils.isEmpty((backMsg.get("BACKMESSAGE")))) {
						msg.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(msg);
				}
			}
		}, url, list).start();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id: the back arrow closes the screen, and the confirm button only
		// opens the dialog, so no request is sent until the dialog's confirm is pressed.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.confirm_rejected_waybill_btn:
			showRejectDialog();
			break;
		}

	}
}
