/*
 * Displays the details of one waybill, fetched in one of three forms chosen by the launching
 * intent: a handover-stage order, a receive-stage order, or a finished order. onCreate binds the
 * views and starts a looping loading animation and dot timer. It then issues an HTTP request whose
 * callback parses the JSON body into a bean and posts a message to handler, which calls the
 * matching show method on the main thread to stop the loading state and fill the views. Walking
 * distance is requested separately through RoutePlanSearch and written into the distance row by
 * its listener. From the handover view the user can pick a cancel reason and post a cancel
 * request, after which the screen broadcasts "canceled" and closes.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.brivorix.R;
import com.brivorix.bean.HandoverWaybillDetailBean;
import com.brivorix.bean.ReceiveWaybillDetailBean;
import com.brivorix.bean.WaybillDetailBean;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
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
 * Deprecation warnings are suppressed for the whole class, which covers calls such as the
 * BigDecimal.ROUND_HALF_UP rounding constant and the Apache NameValuePair types used for the
 * cancel request.
 */
@SuppressWarnings("deprecation")
public class WaybillDetailActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Log tag shared by the Log.i and Utils.println calls in this screen.
	 */
	private static final String TAG = Activity.class.getSimpleName();
	private Intent intent;
	private ImageView iv_back;
	private TextView tv_title;
	/**
	 * Each of the four progress steps has an icon, a label and a connecting line; the show methods
	 * colour the lines and swap icons up to the stage the order has reached.
	 */
	private ImageView iv_already_take_waybill;// 已接单
	private TextView tv_already_take_waybill;
	private View line_step_first;
	private ImageView iv_already_collection;// 已揽收
	private TextView tv_already_collection;
	private View line_step_second;
	private ImageView iv_already_qianshou;// 已签收
	private TextView tv_already_qianshou;
	private View line_step_third;
	private ImageView iv_already_finish;// 已完成
	private TextView tv_already_finish;

	private TImageView iv_biz_logo;
	private TextView tv_waybill_num;// 获取订单号
	private TextView tv_biz_name;// 商家名字

	private TextView tv_waybill_money;// 订单金额
	private TextView tv_waybill_dispatch_distance;// 配送距离
	private TextView tv_waybill_dispatch_money;// 运费
	private TextView tv_waybill_remark;// 订单备注
	private TextView tv_waybill_collection_time;// 揽收时间
	private TextView tv_waybill_wish_recive_time;// 期望送达时间
	private TextView tv_waybill_buyer_phone;// 收货人电话
	private TextView tv_waybill_recive_address;// 收货人地址

	/**
	 * Read from the Constant.WAYBILL_KEY extra only when a waybillStatus extra is present;
	 * appended to the handover and receive request URLs and posted as waybillId by cancelWaybill.
	 */
	private String waybillId;
	/**
	 * Any non-null value sends onCreate down the finished-order path, where the same WAYBILL_KEY
	 * extra is stored in finishedWaybillId instead.
	 */
	private String state;
	/**
	 * Read from the "STATUS" extra on the finished path; setupView starts the request only when it
	 * equals "finished".
	 */
	private String status;
	/**
	 * Chooses the request for an in-progress order: "dailanshou" loads the handover detail,
	 * "daiqianshou" the receive detail, and any other value loads nothing.
	 */
	private String waybillStatus;
	private int killedStatusId;
	/**
	 * Id appended to the finished-order request URL.
	 */
	private String finishedWaybillId;
	private Button cancel_waybill;
	private FrameLayout fl_courier;

	private TextView tv_courier_name;// 配送员姓名
	private ImageView iv_courier_tel;// 配送员电话符号
	private TextView tv_courier_tel;

	private TextView tv_waybill_map_enter;
	
	private LinearLayout ll_waybill_remark;
	
	private TImageView iv_level_icon;
	
	/**
	 * Loading overlay: mLlLoading becomes the retry target after a failure, tvLoading switches
	 * between loading and reload text, mLoading holds the frame animation ad, mPoint shows the
	 * three-dot indicator, and ll is hidden once data arrives.
	 */
	private LinearLayout mLlLoading;
	private TextView tvLoading;
	private ImageView mLoading;
	private AnimationDrawable ad;
	private ImageView mPoint;
	/**
	 * Daemon timer and task that tick every 500 ms while loading; the show methods and
	 * showLoadFailure cancel and null both.
	 */
	private Timer t;
	private TimerTask tt;
	/**
	 * Tick counter advanced on the timer thread; handler picks the dot frame from index % 3.
	 * Starting at 1, the first tick makes it 2 and shows frame 02, then 3 shows frame 03, then 4
	 * shows frame 01, and the cycle repeats.
	 */
	private int index = 1;
	
	/**
	 * Signing values kept in fields by getFinishedWaybillDetail, whose response callback reads
	 * them back; the other requests hold their own final locals.
	 */
	private String resultKey;
	private long visitTime;
	private String cmdCode;
	
	/**
	 * Filled by getFinishedWaybillDetail's callback and read by handlerFinishedWaybillDetail,
	 * which runs only after the FINISHED_WAYBILL_DETAIL message that the callback posts last.
	 */
	private WaybillDetailBean bean = new WaybillDetailBean();
	private LinearLayout ll;
	
	//地图
	private RoutePlanSearch mSearch;
	
	/**
	 * Suffix shown in orange after the order amount, set from isPaidAdvance each time a detail is
	 * rendered.
	 */
	private String paidAdvance;
	
	//待接单订单详情绑定
	private HandoverWaybillDetailBean handoverWaybillDetailBean;
	/**
	 * Each successful response replaces the bean with a new one; showHandoverDetail, its click
	 * listeners and chooseCancelReasonDialog read the handover bean, and showReceiveDetail reads
	 * the receive bean.
	 */
	private ReceiveWaybillDetailBean receiveWaybillDetailBean;

	private int page;
	private int rows;
	private int total;

	/**
	 * Waiting dialog for the cancel request; both cancel result messages dismiss it through this
	 * field, so cancelWaybill assigns it before starting the request.
	 */
	private Dialog mDialog;
	private AlertDialog alertDialog;

	/**
	 * Cancel reason picked in the dialog, 1 to 3, posted as killedReasonId.
	 */
	private int checkedId;

	/**
	 * Detail container that each show method makes visible in place of the loading views.
	 */
	private LinearLayout mLLDetail;

	/**
	 * The activity itself, set in onCreate before initView; callbacks and listeners use it for
	 * strings, toasts and starting activities.
	 */
	private Context ctx;

	/**
	 * Inflated content of the cancel-reason dialog, used to look up its radio buttons and action
	 * buttons.
	 */
	View window;

	/**
	 * Message codes for the finished-detail and cancel results; handler also receives 0 after a
	 * handover parse, 2 after a receive parse, 4 on a failed load and 789 from the dot timer.
	 */
	private static final int FINISHED_WAYBILL_DETAIL = 35;
	private static final int CANCEL_WAYBILL_SUCCESS = 36;
	private static final int CANCEL_WAYBILL_FAILURE = 37;

	/**
	 * Created as a field while the activity is constructed, so it binds to the main thread's
	 * Looper and handleMessage runs on the UI thread; request callbacks and the timer task post
	 * messages here and the views are changed only inside the show methods it calls.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Starts empty so the failure toast below receives a string even when no message text
			// was attached.
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			// Case labels must be distinct compile-time constants, so
			// Constant.HANDLER_FINISHED_WAYBILL_FAIL cannot share a value with the other codes in
			// this switch.
			switch (msg.what) {
			case 0:
				showHandoverDetail();
				break;
			case 1:
				// Only warns when the network is down; with a connection this message changes
				// nothing.
				if (!Utils.isConnect(ctx)) {// 网络挂了
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				}
				break;
			case 2:
				showReceiveDetail();
				break;
			case 3:
				if (!Utils.isConnect(ctx)) {// 网络挂了
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				}
				break;
			case 4:
				showLoadFailure();
				break;
			// 成功
			case FINISHED_WAYBILL_DETAIL:
				handlerFinishedWaybillDetail();
				break;
			case CANCEL_WAYBILL_SUCCESS:
				handlerCancelWaybillSuccess();
				break;
			case CANCEL_WAYBILL_FAILURE:
				// Dismisses the waiting dialog first; the toast shows msg.obj's text, which stays
				// empty when the server gave no BACKMESSAGE, and a network warning follows if
				// there is no connection.
				mDialog.cancel();
				if (handlerMsg != null) {
					Utils.toastShow(ctx, handlerMsg);// 取消失败
				}
				if (!Utils.isConnect(ctx)) {// 网络挂了
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				}
				break;
			// 失败
			case Constant.HANDLER_FINISHED_WAYBILL_FAIL:
				if (!Utils.isConnect(ctx)) {// 网络挂了
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				}
				break;
			// Timer tick: picks one of three dot images from index % 3 so the dots appear to move;
			// it keeps arriving until a show method or showLoadFailure cancels the timer.
			case 789:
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
	 * 
	 * 方法名：handlerCancelWaybillSuccess <br>
	 * 功能：取消订单成功 <br>
	 * 
	 */
	private void handlerCancelWaybillSuccess() {
		// Sends a broadcast with action "canceled" before closing, so any receiver for that action
		// learns of the cancellation; then dismisses the waiting dialog, shows the success toast
		// and finishes.
		Intent intent = new Intent();
		intent.setAction("canceled");
		this.sendBroadcast(intent);
		mDialog.cancel();
		Utils.toastShow(ctx, ctx.getString(R.string.cancel_success));// 取消成功
		finish();
	}

	/**
	 * 
	 * 方法名：handlerFinishedWaybillDetail <br>
	 * 功能：已完成订单详情 <br>
	 *
	 */
	private void handlerFinishedWaybillDetail() {
		// Each show method begins the same way: stop the frame animation, swap the loading views
		// for the detail container, and cancel and null the timer and task so later null checks
		// skip them.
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
		// 订单进度
		line_step_first.setBackgroundResource(R.color.home_bottom_text_checked);
		iv_already_collection.setBackgroundResource(R.drawable.pick_icon_p);
		tv_already_take_waybill.setText("已接单");

		line_step_second.setBackgroundResource(R.color.home_bottom_text_checked);
		iv_already_qianshou.setBackgroundResource(R.drawable.receipt_icon_p);
		tv_already_collection.setText("已揽收");

		line_step_third.setBackgroundResource(R.color.home_bottom_text_checked);
		iv_already_finish.setBackgroundResource(R.drawable.completed_icon_p);
		tv_already_qianshou.setText("已签收");

		// 具体数据
		tv_biz_name.setText(Html.fromHtml("<font color=black>" + bean.getShopName() + "</font>"));
		tv_waybill_num.setText(Html.fromHtml("订单号：<font>" + bean.getWaybillCode() + "</font>"));
		tv_waybill_money.setText("订单金额：" + bean.getWaybillMoney());
		// The finished layout reuses the distance, freight and expected-time rows to show send
		// time, collection time and signing time; these strings were formatted in
		// getFinishedWaybillDetail and are empty when the server sent null.
		tv_waybill_dispatch_distance.setText("发单时间：" + bean.getSendBillTime());
		tv_waybill_dispatch_money.setText("揽收时间：" + bean.getCollectionTime());
		tv_waybill_wish_recive_time.setText("签收时间：" + bean.getFinishedTime());

		tv_waybill_wish_recive_time.setVisibility(View.VISIBLE);

		// An empty remark hides both the remark container and its text view; any other value is
		// shown as it is.
		if (bean.getContent().equals("")) {
			ll_waybill_remark.setVisibility(View.GONE);
			tv_waybill_remark.setVisibility(View.GONE);
		} else {
			tv_waybill_remark.setText(bean.getContent());
		}
		// Without a consignee phone the row is hidden and no dial listener is attached.
		if (bean.getConsigneeTel().equals("")) {
			tv_waybill_buyer_phone.setVisibility(View.GONE);
		} else {
			tv_waybill_buyer_phone.setText(bean.getConsigneeTel());
			tv_waybill_buyer_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Strings of up to 11 characters are dialled whole and longer ones are cut to
					// their first 13 characters: a 12-character value is dialled whole, a
					// 15-character one loses its last two. ACTION_DIAL opens the dialer with the
					// number filled in.
					Intent intent = new Intent("android.intent.action.DIAL", Uri
							.parse("tel:" + (bean.getConsigneeTel().length() > 11 ? bean.getConsigneeTel().substring(0, Math.min(13, bean.getConsigneeTel().length())) : bean.getConsigneeTel())));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
			});
		}
		tv_waybill_recive_address.setText(bean.getConsigneeAddress());

		// The logo comes from the shared Constant.brandLogoUrl, not from the brandId stored in the
		// bean.
		iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
		iv_biz_logo.setVisibility(View.VISIBLE);

		fl_courier.setVisibility(View.VISIBLE);
		// A finished order shows the courier block but hides the map entry.
		tv_waybill_map_enter.setVisibility(View.GONE);

		iv_level_icon.setImageUrl(bean.getCourierRankIconUrl());
		iv_level_icon.setVisibility(View.VISIBLE);
		tv_courier_name.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员："+ "<font color=#fc6605>"+ bean.getCourierName()+ "</font>"));
		// Tapping the courier name opens PSYDetail with the courier phone in the "courierTel"
		// extra; tapping the phone below dials it without any length trimming.
		tv_courier_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("courierTel", bean.getCourierTel());
				intent.setClass(ctx, PSYDetail.class);
				ctx.startActivity(intent);
			}
		});
		iv_courier_tel.setBackgroundResource(R.drawable.orders_phone_n);
		tv_courier_tel.setText(bean.getCourierTel());
		tv_courier_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + bean.getCourierTel()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		});

	}

	/**
	 * Renders the handover detail after message 0, branching on the server's status text: "待接单"
	 * shows order data and the cancel button without courier info, while "待揽收" also marks the
	 * first step, fills the courier block and wires the map entry. Any other status only clears
	 * the loading state and shows the empty detail container.
	 */
	private void showHandoverDetail() {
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

		// This branch leaves the progress bar untouched and hides the courier frame and courier
		// phone.
		if (handoverWaybillDetailBean.getStatus().equals("待接单")) {
			iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
			iv_biz_logo.setVisibility(View.VISIBLE);

			tv_biz_name.setText(Html.fromHtml("<font color=black>"+ handoverWaybillDetailBean.getShopName()+ "</font>"));
			tv_waybill_num.setText(Html.fromHtml("订单号：<font >"+ handoverWaybillDetailBean.getWaybillCode()+ "</font>"));
			// isPaidAdvance 1 appends "(垫付)" in orange after the amount and 2 appends nothing; any
			// other value leaves the amount row with its layout text.
			if (handoverWaybillDetailBean.getIsPaidAdvance() == 2) {
				paidAdvance = "";
				tv_waybill_money.setText(Html.fromHtml("订单金额：" + handoverWaybillDetailBean.getWaybillPrice()
						+ "<font color = #fc6605>" + paidAdvance + "</font>"));
			} else if (handoverWaybillDetailBean.getIsPaidAdvance() == 1) {
				paidAdvance = "(垫付)";
				tv_waybill_money.setText(Html.fromHtml("订单金额：" + handoverWaybillDetailBean.getWaybillPrice()
						+ "<font color = #fc6605>" + paidAdvance + "</font>"));
			}
			// When the trimmed walkingDistance string equals "3.0" the distance row is hidden;
			// otherwise it shows a placeholder and asks RoutePlanSearch for a walking route from
			// shop to consignee, and the initSearch listener overwrites the placeholder with the
			// result.
			if (handoverWaybillDetailBean.getWalkingDistance().trim().equals("3.0")) {
				tv_waybill_dispatch_distance.setVisibility(View.GONE);
			}else {
				tv_waybill_dispatch_distance.setText("配送距离：计算中...");
				Utils.calculateDistanceByWalk(mSearch, handoverWaybillDetailBean.getShopLatitude(), handoverWaybillDetailBean.getShopLongitude(),
						handoverWaybillDetailBean.getConsigneeLatitude(), handoverWaybillDetailBean.getConsigneeLongitude(), null);
				System.out.print("lihua--------------handover");
			}
			// The freight string, already divided by 100 and given two decimals plus the yuan
			// suffix in getHandoverWaybillDetail, is followed by the activity name in orange.
			tv_waybill_dispatch_money.setText(Html.fromHtml("运&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;费："+ handoverWaybillDetailBean.getFreight() + "<font color = #fc6605>"+ handoverWaybillDetailBean.getMdActivityName() + "</font>"));

			if (handoverWaybillDetailBean.getContent().equals("")) {
				ll_waybill_remark.setVisibility(View.GONE);
				tv_waybill_remark.setVisibility(View.GONE);
			} else {
				tv_waybill_remark.setText(handoverWaybillDetailBean.getContent());
			}
			// needTimeRange is shown exactly as the server sent it.
			tv_waybill_wish_recive_time.setText("送达时间：" + handoverWaybillDetailBean.getNeedTimeRange());

			if (handoverWaybillDetailBean.getConsigneeTel().equals("")) {
				tv_waybill_buyer_phone.setVisibility(View.GONE);
			} else {
				tv_waybill_buyer_phone.setText(handoverWaybillDetailBean.getConsigneeTel());
				//拨打客户电话

				tv_waybill_buyer_phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("android.intent.action.DIAL", Uri
								.parse("tel:" + (handoverWaybillDetailBean.getConsigneeTel().length() > 11 ? handoverWaybillDetailBean.getConsigneeTel().substring(0, Math.min(13, handoverWaybillDetailBean.getConsigneeTel().length())) : handoverWaybillDetailBean.getConsigneeTel())));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(intent);
					}
				});
			}
			tv_waybill_recive_address.setText(handoverWaybillDetailBean.getConsigneeAddress());

			fl_courier.setVisibility(View.GONE);
			tv_courier_tel.setVisibility(View.GONE);
			// The cancel button is shown under both statuses this method handles and opens the
			// reason dialog; showReceiveDetail and setupView hide it.
			cancel_waybill.setVisibility(View.VISIBLE);
			cancel_waybill.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseCancelReasonDialog();
				}
			});

		} else if (handoverWaybillDetailBean.getStatus().equals("待揽收")) {
			//订单进度
			line_step_first.setBackgroundResource(R.color.home_bottom_text_checked);
			// At this stage only the first step is reached: the first line is coloured and the
			// collection icon highlighted.
			tv_already_take_waybill.setText("已接单");
			iv_already_collection.setBackgroundResource(R.drawable.pick_icon_p);

			iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
			iv_biz_logo.setVisibility(View.VISIBLE);

			iv_level_icon.setImageUrl(handoverWaybillDetailBean.getCourierRankIconUrl());
			iv_level_icon.setVisibility(View.VISIBLE);
			tv_biz_name.setText(Html.fromHtml("<font color=black>" + handoverWaybillDetailBean.getShopName() + "</font>"));
			tv_waybill_num.setText(Html.fromHtml("订单号：<font>" + handoverWaybillDetailBean.getWaybillCode() + "</font>"));
			if (handoverWaybillDetailBean.getIsPaidAdvance() == 2) {
				paidAdvance = "";
				tv_waybill_money.setText(Html.fromHtml("订单金额：" + handoverWaybillDetailBean.getWaybillPrice() + "<font color = #fc6605>" + paidAdvance + "</font>"));
			} else if(handoverWaybillDetailBean.getIsPaidAdvance() == 1){
				paidAdvance = "(垫付)";
				tv_waybill_money.setText(Html.fromHtml("订单金额：" + handoverWaybillDetailBean.getWaybillPrice() + "<font color = #fc6605>" + paidAdvance + "</font>"));
			}
			if (handoverWaybillDetailBean.getWalkingDistance().trim().equals("3.0")) {
				tv_waybill_dispatch_distance.setVisibility(View.GONE);
			} else {
				tv_waybill_dispatch_distance.setText("配送距离：计算中...");
				Utils.calculateDistanceByWalk(mSearch, handoverWaybillDetailBean.getShopLatitude(), handoverWaybillDetailBean.getShopLongitude(),
						handoverWaybillDetailBean.getConsigneeLatitude(), handoverWaybillDetailBean.getConsigneeLongitude(), null);
			}
			tv_waybill_dispatch_money.setText(Html.fromHtml("运&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;费："+ handoverWaybillDetailBean.getFreight() + "<font color = #fc6605>"+ handoverWaybillDetailBean.getMdActivityName() + "</font>"));

			if (handoverWaybillDetailBean.getContent().equals("")) {
				ll_waybill_remark.setVisibility(View.GONE);
				tv_waybill_remark.setVisibility(View.GONE);
			} else {
				tv_waybill_remark.setText(handoverWaybillDetailBean.getContent());
			}
			tv_waybill_wish_recive_time.setText("送达时间：" + handoverWaybillDetailBean.getNeedTimeRange());

			if (handoverWaybillDetailBean.getConsigneeTel().equals("")) {
				tv_waybill_buyer_phone.setVisibility(View.GONE);
			} else {
				tv_waybill_buyer_phone.setText(handoverWaybillDetailBean.getConsigneeTel());
				//拨打客户电话
				tv_waybill_buyer_phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("android.intent.action.DIAL", Uri
								.parse("tel:" + (handoverWaybillDetailBean.getConsigneeTel().length() > 11 ? handoverWaybillDetailBean.getConsigneeTel().substring(0, Math.min(13, handoverWaybillDetailBean.getConsigneeTel().length())) : handoverWaybillDetailBean.getConsigneeTel())));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(intent);
					}
				});
			}
			tv_waybill_recive_address.setText(handoverWaybillDetailBean.getConsigneeAddress());

			// Unlike the first branch, the courier block is shown and filled with name, rank icon
			// and a dial link.
			fl_courier.setVisibility(View.VISIBLE);
			iv_level_icon.setImageUrl(handoverWaybillDetailBean.getCourierRankIconUrl());
			iv_level_icon.setVisibility(View.VISIBLE);
			tv_courier_name.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员："+ "<font color=#fc6605>"+ handoverWaybillDetailBean.getCourierName() + "</font>"));
			tv_courier_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("courierTel", handoverWaybillDetailBean.getCourierTel());
					intent.setClass(ctx, PSYDetail.class);
					ctx.startActivity(intent);
				}
			});
			iv_courier_tel.setBackgroundResource(R.drawable.orders_phone_n);
			tv_courier_tel.setText(handoverWaybillDetailBean.getCourierTel());
			tv_courier_tel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + handoverWaybillDetailBean.getCourierTel()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
			});

			// The map entry opens MapActivity for this order, passing the id taken from the
			// response bean.
			tv_waybill_map_enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("waybillId", handoverWaybillDetailBean.getWaybillId());
					// The status extra tells MapActivity which stage the waybill is in; this
					// screen uses "dailanshou" here and "daiqianshou" in showReceiveDetail.
					intent.putExtra("status", "dailanshou");
					intent.setClass(ctx, MapActivity.class);
					startActivity(intent);
				}
			});

			cancel_waybill.setVisibility(View.VISIBLE);
			Log.i(TAG, "-----" + handoverWaybillDetailBean.getWaybillId());
			cancel_waybill.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseCancelReasonDialog();
				}
			});
		}
	}

	/**
	 * Renders the receive-stage detail after message 2: the first two steps are marked, the
	 * collection-time row is revealed, the courier block and map entry are wired with
	 * "daiqianshou", and the cancel button is hidden. Walking distance is always requested here,
	 * with no check on walkingDistance.
	 */
	private void showReceiveDetail() {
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

		// 订单进度
		line_step_first.setBackgroundResource(R.color.home_bottom_text_checked);
		iv_already_collection.setBackgroundResource(R.drawable.pick_icon_p);
		tv_already_take_waybill.setText("已接单");
		line_step_second.setBackgroundResource(R.color.home_bottom_text_checked);
		iv_already_qianshou.setBackgroundResource(R.drawable.receipt_icon_p);
		tv_already_collection.setText("已揽收");

		iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
		iv_biz_logo.setVisibility(View.VISIBLE);

		tv_biz_name.setText(Html.fromHtml("<font color=black>"+ receiveWaybillDetailBean.getShopName()+ "</font>"));
		tv_waybill_num.setText(Html.fromHtml("订单号：<font>"+ receiveWaybillDetailBean.getWaybillCode()+ "</font>"));
		if (receiveWaybillDetailBean.getIsPaidAdvance() == 2) {
			paidAdvance = "";
			tv_waybill_money.setText(Html.fromHtml("订单金额：" + receiveWaybillDetailBean.getWaybillPrice()
					+ "<font color = #fc6605>" + paidAdvance + "</font>"));

		} else if (receiveWaybillDetailBean.getIsPaidAdvance() == 1) {
			paidAdvance = "(垫付)";
			tv_waybill_money.setText(Html.fromHtml("订单金额：" + receiveWaybillDetailBean.getWaybillPrice()
					+ "<font color = #fc6605>" + paidAdvance + "</font>"));

		}
		tv_waybill_dispatch_distance.setText("配送距离：计算中...");
		Utils.calculateDistanceByWalk(mSearch, receiveWaybillDetailBean.getShopLatitude(), receiveWaybillDetailBean.getShopLongitude(),
				receiveWaybillDetailBean.getConsigneeLatitude(), receiveWaybillDetailBean.getConsigneeLongitude(), null);
		tv_waybill_dispatch_money.setText(Html.fromHtml("运&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;费："+ receiveWaybillDetailBean.getFreight() + "<font color = #fc6605>"+ receiveWaybillDetailBean.getMdActivityName() + "</font>"));

		if (receiveWaybillDetailBean.getContent().equals("")) {
			ll_waybill_remark.setVisibility(View.GONE);
			tv_waybill_remark.setVisibility(View.GONE);
		} else {
			tv_waybill_remark.setText(receiveWaybillDetailBean.getContent());
		}
		// Only this view reveals the collection-time row; the value was formatted as HH:mm in
		// getReciveWaybillDetail and is empty when the server sent null.
		tv_waybill_collection_time.setVisibility(View.VISIBLE);
		tv_waybill_collection_time.setText("揽收时间：" + receiveWaybillDetailBean.getCollectionTime());
		tv_waybill_wish_recive_time.setText("送达时间：" + receiveWaybillDetailBean.getNeedTimeRange());

		if (receiveWaybillDetailBean.getConsigneeTel().equals("")) {
			tv_waybill_buyer_phone.setVisibility(View.GONE);
		} else {
			tv_waybill_buyer_phone.setText(receiveWaybillDetailBean.getConsigneeTel());
			//拨打客户电话
			tv_waybill_buyer_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.DIAL", Uri
							.parse("tel:" + (receiveWaybillDetailBean.getConsigneeTel().length() > 11 ? receiveWaybillDetailBean.getConsigneeTel().substring(0, Math.min(13, receiveWaybillDetailBean.getConsigneeTel().length())) : receiveWaybillDetailBean.getConsigneeTel())));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
			});
		}
		tv_waybill_recive_address.setText(receiveWaybillDetailBean.getConsigneeAddress());

		fl_courier.setVisibility(View.VISIBLE);
		iv_level_icon.setImageUrl(receiveWaybillDetailBean.getCourierRankIconUrl());
		iv_level_icon.setVisibility(View.VISIBLE);
		tv_courier_name.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员："+ "<font color=#fc6605>"+ receiveWaybillDetailBean.getCourierName() + "</font>"));
		tv_courier_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("courierTel", receiveWaybillDetailBean.getCourierTel());
				intent.setClass(ctx, PSYDetail.class);
				ctx.startActivity(intent);
			}
		});
		iv_courier_tel.setBackgroundResource(R.drawable.orders_phone_n);
		tv_courier_tel.setText(receiveWaybillDetailBean.getCourierTel());
		tv_courier_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + receiveWaybillDetailBean.getCourierTel()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		});

		tv_waybill_map_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("waybillId", receiveWaybillDetailBean.getWaybillId());
				intent.putExtra("status", "daiqianshou");
				intent.setClass(ctx, MapActivity.class);
				startActivity(intent);
			}
		});
		cancel_waybill.setVisibility(View.GONE);
	}

	/**
	 * Handles message 4, posted when a detail reply is null or its BACKFLAG is not "1": it stops
	 * the timer and animation, shows the reload text with a static image, and turns the loading
	 * area into a retry button that restarts the dots and animation and repeats the request the
	 * intent selected.
	 */
	private void showLoadFailure() {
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
		tvLoading.setText(getString(R.string.load_again));
		mLoading.setImageResource(R.drawable.logo_watermark_home);
		mLlLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPoint.setVisibility(View.VISIBLE);
				tvLoading.setText(getString(R.string.loading_detail));
				// A new Timer is built because the previous one was cancelled above, and a
				// cancelled Timer throws IllegalStateException on any further schedule call.
				t = new Timer(true);
				tt = new TimerTask() {
					@Override
					public void run() {
						index++;
						handler.sendEmptyMessage(789);
					}
				};
				t.schedule(tt, 500, 500);
				mLoading.setImageResource(R.anim.frame);
				ad.start();
				if (!Utils.isConnect(ctx)) {// 网络挂了
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				}
				// Retry follows the same dispatch as onCreate: waybillStatus picks the handover or
				// receive request, and the finished path goes through setupView again.
				if (waybillStatus != null) {
					if (waybillStatus.equals("dailanshou")) {
						getHandoverWaybillDetail();
						
					} else if (waybillStatus.equals("daiqianshou")) {
						getReciveWaybillDetail();
					}
				}
				if (state != null && status.equals("finished")) {
					setupView();
				}
			}
		});
	}

	/**
	 * Views are bound first, which also starts the loading animation and dot timer; then the
	 * extras choose the request: waybillStatus starts a handover or receive request, and a
	 * non-null state starts the finished path, so both run if both extras are set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to precede setContentView, because the platform throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waybill_dispatching_detail);
		ctx = this;
		initView();
		intent = getIntent();
		state = intent.getStringExtra(Constant.STATE);
		waybillStatus = intent.getStringExtra("waybillStatus");
		// Defaults to 0 when the extra is absent.
		killedStatusId = intent.getIntExtra("killedStatusId", 0);
		Log.i(TAG, "-----------------" + waybillId + "------------------" + waybillStatus);
		if (waybillStatus != null) {
			waybillId = intent.getStringExtra(Constant.WAYBILL_KEY);
			System.out.println(waybillId + "$$$$$$$$$$$$$$$$$$$$$$");
			if (waybillStatus.equals("dailanshou")) {
				getHandoverWaybillDetail();
			} else if (waybillStatus.equals("daiqianshou")) {
				getReciveWaybillDetail();
			}
		}
		if (state != null) {
			finishedWaybillId = intent.getStringExtra(Constant.WAYBILL_KEY);
			status = intent.getStringExtra("STATUS");
			System.out.println(finishedWaybillId + "$$$$$$$$$$$$$$$$$$$$$$" + state + "^^^^^^^^^^^^^^" + status);
			setupView();
		}

		// mSearch must exist before showHandoverDetail or showReceiveDetail call
		// calculateDistanceByWalk; those
		// run only after a network reply reaches the handler.
		initSearch(tv_waybill_dispatch_distance);

	}
	
	/**
	 * 
	 * 方法名：initSearch<br>
	 * 功能：初始化步行路线检索，把配送距离显示在 v 上
	 * @param v 显示配送距离的控件
	 */
	public void initSearch(final TextView v){
		//地图
		mSearch = RoutePlanSearch.newInstance();
		// The listener captures v and ctx, so a result arriving later still updates this screen's
		// distance row; only the walking callback does anything, the transit and driving ones are
		// empty.
		mSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult result) {
				// A null result or any error first shows the failure text; a null result then
				// returns before its error field is read.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					v.setText("配送距离：" + ctx.getString(R.string.km_failure));
					v.setVisibility(View.VISIBLE);
				}
				if (result == null) {
					return;
				}

				// An ambiguous route address keeps the failure text set above; only NO_ERROR
				// replaces it with a distance.
				if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
					result.getSuggestAddrInfo();
				} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					// 直接显示
					 final String distance = new BigDecimal((double) result.getRouteLines().get(0).getDistance() / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
					 // Distance is the first route line's length in metres divided by 1000 and
					 // rounded half-up to one decimal: 1250 m gives 1.25 and then "1.3", 2340 m
					 // gives "2.3". The text is then set through runOnUiThread.
					 runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							v.setText("配送距离：" + distance + ctx.getString(R.string.km));
							v.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			@Override
			public void onGetTransitRouteResult(TransitRouteResult result) {
				
			}
			
			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult result) {
				
			}
		});
	}

	/**
	 * 
	 * 方法名：setupView <br>
	 * 功能：已完成条目 <br>
	 */
	private void setupView() {
		// Only status "finished" does anything: it highlights the progress icons, hides the cancel
		// button and starts the finished request, while the step labels are set later by
		// handlerFinishedWaybillDetail.
		if (status.equals("finished")) {
			line_step_first.setBackgroundResource(R.color.home_bottom_text_checked);
			iv_already_collection.setBackgroundResource(R.drawable.pick_icon_p);

			line_step_second.setBackgroundResource(R.color.home_bottom_text_checked);
			iv_already_qianshou.setBackgroundResource(R.drawable.receipt_icon_p);

			line_step_third.setBackgroundResource(R.color.home_bottom_text_checked);
			iv_already_finish.setBackgroundResource(R.drawable.completed_icon_p);

			cancel_waybill.setVisibility(View.GONE);

			getFinishedWaybillDetail();

		}
	}

	/**
	 * Requests the finished-order detail with GET, signed with cmdCode "123" and the current time
	 * in seconds, and passes the same cmdCode, visitTime and resultKey to parseResponseResult to
	 * check the reply. BACKFLAG "1" fills bean and posts FINISHED_WAYBILL_DETAIL, any other flag
	 * posts message 4 with BACKMESSAGE, and a null reply posts HANDLER_FINISHED_WAYBILL_FAIL.
	 */
	private void getFinishedWaybillDetail() {
		cmdCode = "123";
		// Seconds, not milliseconds; the key, URL and resultKey are all derived from this one
		// value.
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		String key = Utils.getKey(cmdCode, visitTime, ctx);
		String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/hasEndWaybillDetailJsonPhone.htm", ctx);
		url = url + "&waybillId=" + finishedWaybillId;
		
		LogUtil.d(url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				System.out.println("result" + result);
				// A null result means no response; message HANDLER_FINISHED_WAYBILL_FAIL only
				// shows a toast when the network
				// is down.
				if (result == null) {
					handler.sendEmptyMessage(Constant.HANDLER_FINISHED_WAYBILL_FAIL);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey,
							new Utils.NetWorkListener() {

								@Override
								public void needReDo() {
									// needReDo repeats the whole request, which computes a fresh
									// visitTime and keys.
									getFinishedWaybillDetail();
								}
							});
					if (backMsg.get("BACKFLAG").equals("1")) {
						// 用户成功：
						String body = backMsg.get("BACKBODY");
						try {
							JSONObject json = new JSONObject(body);
							String waybillCode = json.getString("waybillCode");// 订单号
							String brandId = json.getString("brandIdUrl");
							int freight = json.getInt("freight");
							String shopName = json.getString("shopName");
							String consigneeTel = json.getString("consigneeTel");
							String consigneeAddress = json.getString("consigneeAddress");// 收货人地址
							String content = json.getString("content");// 订单备注
							// Server times arrive in seconds and are multiplied by 1000 for Date;
							// receivingTime and collectionTime may be JSON null, in which case
							// they stay 0 and become empty strings.
							long sendBillTime = json.getLong("createTime") * 1000;// 发单时间
							long finishedTime = 0;// 签收时间
							if (!json.isNull("receivingTime")) {
								finishedTime = json.getLong("receivingTime") * 1000;
								
							} 
							long collectionTime = 0;
							if(!json.isNull("collectionTime")){
								collectionTime = json.getLong("collectionTime") * 1000;
							}
							Date sendDate = new Date(sendBillTime);
							// The formatter uses the device's default time zone and shows the full
							// date with hours and minutes.
							SimpleDateFormat dateFm = new SimpleDateFormat(
									"yyyy年MM月dd日 HH:mm");
							String sendTime = dateFm.format(sendDate);

							String finishTime = "";
							if (finishedTime > 0) {
								Date finishDate = new Date(finishedTime);
								finishTime = dateFm.format(finishDate);
							}
							String collectTime = "";
							if (collectionTime > 0) {
								Date collectionDate = new Date(collectionTime);
								collectTime = dateFm.format(collectionDate);
							}
							
							String mdActivityName = json.getString("mdActivityName");

							bean.setBrandId(brandId);
							bean.setCollectionTime(collectTime);
							bean.setConsigneeAddress(consigneeAddress);
							bean.setContent(content);
							bean.setShopName(shopName);
							bean.setWaybillCode(waybillCode);
							bean.setConsigneeTel(consigneeTel);
							// waybillPrice is divided by 100 and rounded half-up to two places
							// before the yuan string is appended: "1234" becomes "12.34" and "5"
							// becomes "0.05".
							String money = new BigDecimal(Double.parseDouble(json.getString("waybillPrice"))/100).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + ctx.getString(R.string.yuan);
							bean.setWaybillMoney(money);
							bean.setSendBillTime(sendTime);
							bean.setFinishedTime(finishTime);
							bean.setCourierName(json.getString("courierName"));
							bean.setCourierTel(json.getString("courierTel"));
							bean.setMdActivityName(mdActivityName);
							bean.setCourierRankIconUrl(json.getString("courierRankIconUrl"));
							
							// Posted only after every field is set, so the handler sees a complete
							// bean; if any getter throws JSONException, the exception is printed,
							// no message is posted and the loading state keeps running.
							handler.sendEmptyMessage(FINISHED_WAYBILL_DETAIL);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						LogUtil.d("------------success--------------");
						
					} else {
					// Any flag other than "1" goes to message 4, which shows the retry screen.
					Message msg = handler.obtainMessage();
					msg.what = 4;// 失败
					if(!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))){
			    		msg.obj = backMsg.get("BACKMESSAGE");
			    	}
					handler.sendMessage(msg);
					}
				}
			}
		}, url).start();
	}


	/**
	 * 
	 * 方法名：cancelWaybill <br>
	 * 功能：取消订单网络请求 <br>
	 */
	private void cancelWaybill() {
		// The dialog is stored in mDialog before the request starts because both result messages
		// dismiss it through that field.
		mDialog = Utils.createLoadingDialog(ctx, ctx.getString(R.string.wait), R.drawable.refresh, false);
		mDialog.show();

		// visitTime and resultKey are final locals captured by the callback, so each request
		// checks its reply against its own values.
		final long visitTime = System.currentTimeMillis() / 1000;// 取到秒

		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime, "/phone/mddy/cancelWaybillDetailJsonPhone.htm", ctx);
		final String resultKey = Utils.getResultKey("123", visitTime, ctx);

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Posts the intent-supplied waybillId and checkedId as text, for example killedReasonId=2.
		list.add(new BasicNameValuePair("waybillId", waybillId));
		list.add(new BasicNameValuePair("killedReasonId", checkedId + ""));

		new HttpPostData(ctx, new HttpPostData.CallBack() {

			@Override
			public void handlerData(String result) {
				// The reply is checked with the same "123", visitTime and resultKey used for the
				// URL; BACKFLAG "1" closes the screen through CANCEL_WAYBILL_SUCCESS, anything
				// else posts CANCEL_WAYBILL_FAILURE carrying BACKMESSAGE when present.
				Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, "123", visitTime, resultKey);
				if (backMsg.get("BACKFLAG").equals("1")) {
					handler.sendEmptyMessage(CANCEL_WAYBILL_SUCCESS);

				} else {
					Message msg = handler.obtainMessage();
					msg.what = CANCEL_WAYBILL_FAILURE;// 取消订单失败
					if(!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))){
			    		msg.obj = backMsg.get("BACKMESSAGE");
			    	}
					handler.sendMessage(msg);
				}
			}
		}, url, list).start();

	}

	/**
	 * 
	 * 方法名：chooseCancelReasonDialog <br>
	 * 功能：选择取消原因 <br>
	 */
	@SuppressLint("NewApi")
	public void chooseCancelReasonDialog() {
		// The NewApi suppression covers this themed Builder constructor; the custom view is set
		// with zero spacing on all four sides.
		alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		window = LayoutInflater.from(this).inflate(R.layout.alert_dialog_cancel_waybill, null);
		alertDialog.setView(window, 0, 0, 0, 0);
		alertDialog.setCancelable(true);
		alertDialog.show();
		final RadioButton radioButton1 = (RadioButton) window.findViewById(R.id.radioButton1);
		final RadioButton radioButton2 = (RadioButton) window.findViewById(R.id.radioButton2);
		final RadioButton radioButton3 = (RadioButton) window.findViewById(R.id.radioButton3);
		TextView ad_content_3 = (TextView) window.findViewById(R.id.ad_content_3);
		View line3 = window.findViewById(R.id.line3);
		// Handover beans with status "待接单" hide the third reason and its divider, so only reasons
		// 1 and 2 can be chosen.
		if (handoverWaybillDetailBean.getStatus().equals("待接单")) {
			ad_content_3.setVisibility(View.GONE);
			radioButton3.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
		}

		Button btn_cancle = (Button) window.findViewById(R.id.btn_cancle);
		Button btn_confirm = (Button) window.findViewById(R.id.btn_confirm);

		// Reason 1 is preselected each time the dialog opens, so confirming without a tap sends
		// killedReasonId 1.
		radioButton1.setChecked(true);
		checkedId = 1;
		// The three buttons are toggled by hand: each click checks itself, unchecks the other two
		// and records its number in checkedId.
		radioButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioButton1.setChecked(true);
				radioButton2.setChecked(false);
				radioButton3.setChecked(false);
				checkedId = 1;

			}
		});
		radioButton2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioButton1.setChecked(false);
				radioButton2.setChecked(true);
				radioButton3.setChecked(false);
				checkedId = 2;
			}
		});
		radioButton3.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioButton1.setChecked(false);
				radioButton2.setChecked(false);
				radioButton3.setChecked(true);
				checkedId = 3;
			}
		});

		// Confirm starts the cancel request first and then closes this dialog; the request's own
		// waiting dialog replaces it on screen.
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "----------------" + checkedId + "----------");
				cancelWaybill();
				alertDialog.cancel();
			}
		});

		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}
	
	/**
	 * Rounds value half-up to scale decimal places through its decimal string form, so the printed
	 * digits decide: round(1.234, 2) is 1.23 and round(1.235, 2) is 1.24. A negative scale throws
	 * IllegalArgumentException.
	 */
	public static double round(double value, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The   scale   must   be   a   positive   integer   or   zero");
		}
		BigDecimal b = new BigDecimal(Double.toString(value));
		BigDecimal one = new BigDecimal("1");
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	

	/**
	 * Requests the handover-stage detail with GET for waybillId, signed with "123" and the time in
	 * seconds like the other requests. A null reply or a BACKFLAG other than "1" posts message 4,
	 * and success builds a new HandoverWaybillDetailBean from the body and posts message 0.
	 */
	private void getHandoverWaybillDetail() {

		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123", visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime, "/phone/mddy/toHandoverWaybillDetailJsonPhone.htm", ctx);
		url = url + "&waybillId=" + waybillId;
		Utils.println(TAG + url);

		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				Utils.println(TAG + "——RESPONSE——" + result);
				if (result == null) {
					handler.sendEmptyMessage(4);
				} else {
					// needReDo reissues this same request with a fresh timestamp and keys.
					Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, "123", visitTime, resultKey, new Utils.NetWorkListener() {

						@Override
						public void needReDo() {
							getHandoverWaybillDetail();
						}
					});
					if (backMsg.get("BACKFLAG").equals("1")) {
						// 用户成功：
						Utils.println(TAG + "------------success--------------");
						// A missing key or a value of the wrong JSON type throws JSONException,
						// which is only printed; no message is posted and the loading state keeps
						// running.
						try {
							JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
							if (!TextUtils.isEmpty(jBody.toString())) {
								handoverWaybillDetailBean = new HandoverWaybillDetailBean();
								handoverWaybillDetailBean.setWaybillId(jBody.getString("waybillId"));
								handoverWaybillDetailBean.setWaybillCode(jBody.getString("waybillCode"));
								handoverWaybillDetailBean.setShopName(jBody.getString("shopName"));
								handoverWaybillDetailBean.setBrandIdUrl(jBody.getString("brandIdUrl"));
								// Price and freight are divided by 100 and kept as two-decimal
								// strings with the yuan suffix, for example "250" becomes "2.50".
								String money = new BigDecimal(Double.parseDouble(jBody.getString("waybillPrice"))/100).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + ctx.getString(R.string.yuan);
								handoverWaybillDetailBean.setWaybillPrice(money);
								handoverWaybillDetailBean.setIsGenerationOfOperating(Integer.parseInt(jBody.getString("isGenerationOfOperating")));
								handoverWaybillDetailBean.setConsigneeAddress(jBody.getString("consigneeAddress"));
								// walkingDistance is divided by 1000, rounded to two places by
								// round and stored as a string: "2345" gives "2.35", and 3000
								// gives "3.0", the string showHandoverDetail tests before hiding
								// the distance row.
								handoverWaybillDetailBean.setWalkingDistance(String.valueOf(round(Double.parseDouble(jBody.getString("walkingDistance"))/1000,2)));
								handoverWaybillDetailBean.setNeedTimeRange(jBody.getString("needTimeRange"));
								handoverWaybillDetailBean.setIsPaidAdvance(jBody.getInt("isPaidAdvance"));
								handoverWaybillDetailBean.setContent(jBody.getString("content"));
								handoverWaybillDetailBean.setIsCod(Integer.parseInt(jBody.getString("isCod")));
								String freight = new BigDecimal(Double.parseDouble(jBody.getString("freight"))/100).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + ctx.getString(R.string.yuan);
								handoverWaybillDetailBean.setFreight(freight);
								handoverWaybillDetailBean.setConsigneeTel(jBody.getString("consigneeTel"));
								handoverWaybillDetailBean.setStatus(jBody.getString("status"));
								handoverWaybillDetailBean.setCourierName(jBody.getString("courierName"));
								handoverWaybillDetailBean.setCourierTel(jBody.getString("courierTel"));
								handoverWaybillDetailBean.setMdActivityName(jBody.getString("mdActivityName"));
								handoverWaybillDetailBean.setConsigneeLatitude(jBody.getDouble("consigneeLatitude"));
								handoverWaybillDetailBean.setConsigneeLongitude(jBody.getDouble("consigneeLongitude"));
								handoverWaybillDetailBean.setShopLatitude(jBody.getDouble("shopLatitude"));
								handoverWaybillDetailBean.setShopLongitude(jBody.getDouble("shopLongitude"));
								handoverWaybillDetailBean.setCourierRankIconUrl(jBody.getString("courierRankIconUrl"));
								// Message 0 is posted last, so showHandoverDetail reads a fully
								// populated bean.
								handler.sendEmptyMessage(0);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} else {
						Message msg = handler.obtainMessage();
						msg.what = 4;// 失败
						if(!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))){
				    		msg.obj = backMsg.get("BACKMESSAGE");
				    	}
						handler.sendMessage(msg);
					}
				}
			}
		}, url).start();
	}

	/**
	 * Follows getHandoverWaybillDetail for the receive stage: the same signing and failure
	 * handling, a ReceiveWaybillDetailBean that sets no status, an added collection time, and
	 * message 2 on success.
	 */
	private void getReciveWaybillDetail() {

		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123", visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime, "/phone/mddy/toReceiveWaybillDetailJsonPhone.htm", ctx);
		url = url + "&waybillId=" + waybillId;
		Utils.println(TAG + url);

		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				Utils.println(TAG + "——RESPONSE——" + result);
				if (result == null) {
					handler.sendEmptyMessage(4);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, "123", visitTime, resultKey, new Utils.NetWorkListener() {

						@Override
						public void needReDo() {
							getReciveWaybillDetail();
						}
					});
					if (backMsg.get("BACKFLAG").equals("1")) {
						//用户成功：
						Utils.println(TAG + "------------success--------------");
						try {
							JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
							if (!TextUtils.isEmpty(jBody.toString())) {
								receiveWaybillDetailBean = new ReceiveWaybillDetailBean();
								receiveWaybillDetailBean.setWaybillId(jBody.getString("waybillId"));
								receiveWaybillDetailBean.setWaybillCode(jBody.getString("waybillCode"));
								receiveWaybillDetailBean.setShopName(jBody.getString("shopName"));
								receiveWaybillDetailBean.setBrandIdUrl(jBody.getString("brandIdUrl"));
								String money = new BigDecimal(Double.parseDouble(jBody.getString("waybillPrice"))/100).setScale(2, BigDecimal.ROUND_HALF_UP).toString()+ ctx.getString(R.string.yuan);
								receiveWaybillDetailBean.setWaybillPrice(money);
								receiveWaybillDetailBean.setIsGenerationOfOperating(Integer.parseInt(jBody.getString("isGenerationOfOperating")));
								receiveWaybillDetailBean.setConsigneeAddress(jBody.getString("consigneeAddress"));
								receiveWaybillDetailBean.setWalkingDistance(String.valueOf(round(Double.parseDouble(jBody.getString("walkingDistance"))/1000,2)));
								receiveWaybillDetailBean.setNeedTimeRange(jBody.getString("needTimeRange"));
								receiveWaybillDetailBean.setIsPaidAdvance(jBody.getInt("isPaidAdvance"));
								receiveWaybillDetailBean.setContent(jBody.getString("content"));
								receiveWaybillDetailBean.setIsCod(Integer.parseInt(jBody.getString("isCod")));
								String freight = new BigDecimal(Double.parseDouble(jBody.getString("freight"))/100).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + ctx.getString(R.string.yuan);
								receiveWaybillDetailBean.setFreight(freight);
								receiveWaybillDetailBean.setConsigneeTel(jBody.getString("consigneeTel"));
								receiveWaybillDetailBean.setCourierName(jBody.getString("courierName"));
								receiveWaybillDetailBean.setCourierTel(jBody.getString("courierTel"));
								long collectionTime = 0;
								if(!jBody.isNull("collectionTime")){
									collectionTime = jBody.getLong("collectionTime") * 1000;
								}
								// Collection time is formatted as HH:mm only here, unlike the full
								// date used for finished orders; a null collectionTime leaves an
								// empty string.
								SimpleDateFormat dateFm = new SimpleDateFormat("HH:mm");
								String collectTime = "";
								if (collectionTime > 0) {
									Date collectionDate = new Date(collectionTime);
									collectTime = dateFm.format(collectionDate);
								}
								receiveWaybillDetailBean.setCollectionTime(collectTime);
								receiveWaybillDetailBean.setMdActivityName(jBody.getString("mdActivityName"));
								receiveWaybillDetailBean.setConsigneeLatitude(jBody.getDouble("consigneeLatitude"));
								receiveWaybillDetailBean.setConsigneeLongitude(jBody.getDouble("consigneeLongitude"));
								receiveWaybillDetailBean.setShopLatitude(jBody.getDouble("shopLatitude"));
								receiveWaybillDetailBean.setShopLongitude(jBody.getDouble("shopLongitude"));
								receiveWaybillDetailBean.setCourierRankIconUrl(jBody.getString("courierRankIconUrl"));
							
								handler.sendEmptyMessage(2);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} else {
						Message msg = handler.obtainMessage();
						msg.what = 4;// 失败
						if(!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))){
				    		msg.obj = backMsg.get("BACKMESSAGE");
				    	}
						handler.sendMessage(msg);
					}
				}
			}
		}, url).start();
	}

	/**
	 * Binds views in the order header, progress, business block and detail; the last step also
	 * starts the loading animation and dot timer, which keep running until a show method or
	 * showLoadFailure stops them.
	 */
	public void initView() {
		initHeaderView();
		initProgressView();
		initWaybillBiz();
		initWaybillDetail();
	}

	/**
	 * Wires the back arrow to this activity's onClick and sets the title text.
	 */
	public void initHeaderView() {
		// Each lookup goes through the container of an included layout, which limits the search
		// for the child id to that container.
		iv_back = (ImageView) findViewById(R.id.waybill_detail_title).findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.waybill_detail_title).findViewById(R.id.tv_title);
		tv_title.setText("订单详情");

	}

	/**
	 * Looks up the icon, label and connecting line of each progress step inside the progress
	 * container.
	 */
	public void initProgressView() {
		iv_already_take_waybill = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.iv_already_take_waybill);
		tv_already_take_waybill = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_take_waybill);
		line_step_first = findViewById(R.id.waybill_completed_progress).findViewById(R.id.line_step_first);

		iv_already_collection = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.iv_already_collection);
		tv_already_collection = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_collection);
		line_step_second = findViewById(R.id.waybill_completed_progress).findViewById(R.id.line_step_second);

		iv_already_qianshou = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.iv_already_qianshou);
		tv_already_qianshou = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_qianshou);
		line_step_third = findViewById(R.id.waybill_completed_progress).findViewById(R.id.line_step_third);

		iv_already_finish = (ImageView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.iv_already_finish);
		tv_already_finish = (TextView) findViewById(R.id.waybill_completed_progress).findViewById(R.id.tv_already_finish);

	}

	/**
	 * Looks up the logo, waybill number and shop name views inside the business block.
	 */
	public void initWaybillBiz() {
		iv_biz_logo = (TImageView) findViewById(R.id.waybill_detail_business).findViewById(R.id.iv_biz_logo);
		tv_waybill_num = (TextView) findViewById(R.id.waybill_detail_business).findViewById(R.id.tv_waybill_num);
		tv_biz_name = (TextView) findViewById(R.id.waybill_detail_business).findViewById(R.id.tv_biz_name);
	}

	/**
	 * Binds the detail rows, courier block and loading views, then starts loading feedback;
	 * mLoading's drawable is cast to AnimationDrawable, so the layout must give it a frame
	 * animation or the cast throws ClassCastException.
	 */
	public void initWaybillDetail() {
		tv_waybill_money = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_money);
		tv_waybill_dispatch_distance = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_dispatch_distance);
		tv_waybill_dispatch_money = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_dispatch_money);
		tv_waybill_remark = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_remark);
		

		tv_waybill_collection_time = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_collection_time);
		tv_waybill_wish_recive_time = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_wish_recive_time);
		tv_waybill_buyer_phone = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_buyer_phone);
		tv_waybill_recive_address = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_recive_address);
		cancel_waybill = (Button) findViewById(R.id.waybill_detail_content).findViewById(R.id.cancel_waybill);

		fl_courier = (FrameLayout) findViewById(R.id.waybill_detail_content).findViewById(R.id.fl_courier);

		tv_courier_name = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_courier_name);
		iv_courier_tel = (ImageView) findViewById(R.id.waybill_detail_content).findViewById(R.id.iv_courier_tel);
		tv_courier_tel = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_courier_tel);
		tv_waybill_map_enter = (TextView) findViewById(R.id.waybill_detail_content).findViewById(R.id.tv_waybill_map_enter);
		ll_waybill_remark = (LinearLayout) findViewById(R.id.waybill_detail_content).findViewById(R.id.ll_waybill_remark);
		iv_level_icon = (TImageView) findViewById(R.id.waybill_detail_content).findViewById(R.id.iv_level_icon);
		tvLoading = (TextView) findViewById(R.id.tv_loading);
		mLoading = (ImageView) findViewById(R.id.iv_loading);
		mLLDetail = (LinearLayout) findViewById(R.id.ll_detail);
		ad = (AnimationDrawable) mLoading.getDrawable();
		// Starting the animation through post defers it until the view is attached and its message
		// queue runs.
		mLoading.post(new Runnable() {
			@Override
			public void run() {
				ad.start();
			}
		});
		mLlLoading = (LinearLayout) findViewById(R.id.ll_loading);
		ll = (LinearLayout) findViewById(R.id.ll_logining);
		mPoint = (ImageView) findViewById(R.id.iv_point);
		// The first tick fires after 500 ms and then every 500 ms; the daemon flag keeps the timer
		// thread from holding the process alive.
		t = new Timer(true);
		tt = new TimerTask() {
			@Override
			public void run() {
				index++;
				handler.sendEmptyMessage(789);
			}
		};
		t.schedule(tt, 500, 500);
	}

	/**
	 * Only the back arrow registers this activity as its click listener, and tapping it closes the
	 * screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}
}
