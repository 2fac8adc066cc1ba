/*
 * Shows the detail of one waybill in one of three modes: a pending cancellation, a pending
 * rejection, or a finished waybill, chosen in onCreate from the launch intent's extras. Each mode
 * starts a background HTTP GET whose callback parses the JSON body into a bean field and posts a
 * code to the shared handler, which fills the views on the main thread. Load failures post code 4,
 * which turns the loading area into a tap-to-retry button that re-issues the same requests. A
 * timer started in initContentView animates the loading dots by posting 789 every 500 ms until a
 * success or failure code cancels it. In pending-rejection mode the confirm button opens a dialog
 * that posts the rejection and, on success, broadcasts and closes the screen.
 */
package com.brivorix.activity;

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
import com.brivorix.widget.TAlertDialog.HandleViewEvent;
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

public class DealWaybillActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Prefixes the debug output of the two pending-detail loaders.
	 */
	private final String TAG = DealWaybillActivity.class.getSimpleName();
	private LinearLayout ll_waybill_deal_remark;
	private ImageView iv_waybill_deal;
	private TextView tv_waybill_map_enter;
	private LinearLayout ll_reject_photo;
	private ImageView iv_reject_photo1, iv_reject_photo2, iv_courier_tel;
	private Button confirm_rejected_waybill_btn;
	private ImageView iv_back;
	private TImageView iv_biz_logo;
	private TextView tv_title, tv_waybill_deal_time, tv_waybill_deal_price,
			tv_waybill_deal_send_time, tv_waybill_deal_buyer_phone,
			tv_waybill_deal_buyer_address, tv_cancel_and_reject_state;
	private TextView tv_waybill_deal_remark, tv_waybill_deal_reason;
	private TextView tv_waybill_num, tv_biz_name, tv_waybill_collection_time;
	private TextView tv_waybill_courier_tel;
	private FrameLayout fl_courier;
	/**
	 * Filled on the network thread by getDealRejectWaybillDetail just before code 2 is posted;
	 * read by handler case 2 and by lookBigPhoto flags 3 and 4.
	 */
	private RejectedWaybillDetailBean rejectedWaybillDetailBean;
	/**
	 * Waybill id for both pending modes; onCreate sets it only when waybillStatus and
	 * killedStatusId are both present. confirmReject posts it as well.
	 */
	private String waybillId;
	/**
	 * Filled by getDealCancelWaybillDetail before code 0 is posted; handler case 0 and the click
	 * listeners it installs read it later.
	 */
	private CancelWaybillDetailBean cancelWaybillDetailBean;
	/**
	 * Appended to the finished-detail URL and passed into the DealingWaybillBean built from the
	 * response.
	 */
	private String finishedWaybillId;
	private TextView tv_courier_name;
	private TImageView iv_level_icon;
	/**
	 * Finished-waybill detail built by getFinishedWaybillDetail; read by handler case
	 * HANDLER_FINISHED_WAYBILL_DETAIL and by lookBigPhoto flags 1 and 2.
	 */
	private DealingWaybillBean bean;
	private Context ctx;
	private TextView tvLoading;
	private ImageView mLoading;
	/**
	 * Tick counter for the loading dots: each timer task bumps it and case 789 maps index % 3 to
	 * one of three dot images.
	 */
	private int index = 1;
	private LinearLayout mLLDetail;
	/**
	 * Constant.STATE extra; when non-null it turns on the finished path, and it is stored as the
	 * bean's deal state that the finished case compares against the closed, canceled, signed and
	 * refused strings.
	 */
	private String state;
	private PopUpWindow popWindow;
	private ImageView iv_big_photo;
	private View mPhoto;
	/**
	 * STATUS extra; only the value "finished" starts a finished-detail load, both in setupView and
	 * on retry.
	 */
	private String status;
	private String waybillStatus;
	/**
	 * 1 selects the pending cancellation, 2 the pending rejection; 0 is the default when the extra
	 * is absent and selects neither.
	 */
	private int killedStatusId;
	/**
	 * Frame animation taken from iv_loading's drawable in initContentView, so the layout must give
	 * that view an AnimationDrawable or the cast fails.
	 */
	private AnimationDrawable ad;
	private LinearLayout mLlLoading;
	private ImageView mPoint;
	private LinearLayout ll;
	/**
	 * Set to null after each cancel so a second cancel is skipped and retry can tell it must build
	 * fresh ones.
	 */
	private Timer t;
	private TimerTask tt;

	/**
	 * Launching intent, read once in onCreate for all mode extras.
	 */
	private Intent intent;
	/**
	 * Kept in a field so the dialog's own button listeners can cancel it.
	 */
	private TAlertDialog reject_dialog;

	/**
	 * Every screen update runs here on the main thread. Message codes: 0 shows the pending-cancel
	 * detail, 2 the pending-reject detail, HANDLER_FINISHED_WAYBILL_DETAIL the finished detail, 4
	 * a load failure, HANDLER_REJECT_WAYBILL_SUCCESS and HANDLER_REJECT_WAYBILL_FAIL the
	 * result of confirming a rejection, 789 a loading-dots tick, and 1, 3 and
	 * HANDLER_FINISHED_WAYBILL_FAIL a connectivity
	 * toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Defaults to an empty string, not null, so a sender that attaches no obj still gives
			// every case a non-null handlerMsg.
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			switch (msg.what) {

			// Only toasts when the device is really offline; the finished loader posts this
			// together with 4 on a null result, so the loading area also switches to retry.
			case Constant.HANDLER_FINISHED_WAYBILL_FAIL:
				if (!Utils.isConnect(ctx))
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				break;

			case 4:// 获取失败
				// Stops the dot ticks and the frame animation before showing the static image and
				// the "load again" text.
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
				// Each failure installs a new listener on the loading layout, replacing any
				// earlier one, so a tap re-runs whatever load the launch path chose.
				mLlLoading.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mPoint.setVisibility(View.VISIBLE);
						tvLoading.setText(getString(R.string.loading_detail));
						// 初始化点点点
						t = new Timer(true);
						// A cancelled Timer or TimerTask cannot be scheduled again, so retry
						// builds a new pair; the task runs on the timer thread and only bumps
						// index and posts 789.
						tt = new TimerTask() {

							@Override
							public void run() {
								index++;
								handler.sendEmptyMessage(789);
							}
						};
						// First tick after 500 ms, then every 500 ms until a result code cancels
						// it.
						t.schedule(tt, 500, 500);
						mLoading.setImageResource(R.anim.frame);
						ad.start();
						// The toast is only a hint; the requests below are still issued while
						// offline.
						if (!Utils.isConnect(ctx))
							Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
						// Unlike onCreate, retry checks only killedStatusId and status, not
						// waybillStatus, when picking which loader to re-run.
						if (killedStatusId == 1) {
							getDealCancelWaybillDetail();
						} else if (killedStatusId == 2) {
							getDealRejectWaybillDetail();
						}
						// The finished load is checked separately, so when both kinds of extras
						// were present both loads are re-run.
						if (status != null && status.equals("finished")) {
							getFinishedWaybillDetail();
						}

					}
				});
				break;
			case 0:// 获取取消订单详情成功
				// Swaps the loading panel for the detail panel and stops the dots, the same switch
				// every success case makes.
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
				tv_cancel_and_reject_state.setVisibility(View.VISIBLE);
				tv_cancel_and_reject_state.setText("订单取消中");
				iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
				iv_biz_logo.setVisibility(View.VISIBLE);
				tv_waybill_deal_price.setVisibility(View.VISIBLE);
				tv_waybill_deal_price.setText("订单金额："
						+ cancelWaybillDetailBean.getWaybillPrice());
				tv_waybill_num.setText(Html.fromHtml("订单号："
						+ "<font >"
						+ cancelWaybillDetailBean.getWaybillCode() + "</font>"));

				tv_biz_name.setText(cancelWaybillDetailBean.getShopName());
				// getDealCancelWaybillDetail already multiplied the server's seconds by 1000, so
				// the stored string is in milliseconds; for example "1500000000" was stored as
				// "1500000000000".
				Date sendDate = new Date(Long.parseLong(cancelWaybillDetailBean
						.getCreateTime()));
				// Pending modes show only the time of day, in the device's default time zone; the
				// date is dropped.
				SimpleDateFormat dateFm = new SimpleDateFormat("HH:mm");
				String sendTime = dateFm.format(sendDate);

				Date cancelDate = new Date(Long.parseLong(cancelWaybillDetailBean
						.getKilledTime()));
				String cancelTime = dateFm.format(cancelDate);

				tv_waybill_deal_send_time.setText("发单时间："+sendTime);
				tv_waybill_deal_time.setText("取消时间："+cancelTime);

				tv_waybill_deal_reason.setText("取消原因："
						+ cancelWaybillDetailBean.getKilledReason());
				// 隐藏顾客备注
				ll_waybill_deal_remark.setVisibility(View.GONE);
				// The remark row is hidden in cancel mode; the text is still set but never shown.
				tv_waybill_deal_remark.setVisibility(View.GONE);
				tv_waybill_deal_remark.setText(cancelWaybillDetailBean
						.getContent());
				// An empty consignee phone hides the phone row; otherwise the number becomes a
				// tap-to-dial link.
				if (cancelWaybillDetailBean.getConsigneeTel().equals("")) {// 隐藏顾客电话
					tv_waybill_deal_buyer_phone.setVisibility(View.GONE);
				} else {
					tv_waybill_deal_buyer_phone.setText(cancelWaybillDetailBean
							.getConsigneeTel());

					tv_waybill_deal_buyer_phone
							.setOnClickListener(new View.OnClickListener() {
								// The dial number keeps at most the first 13 characters, so a
								// 15-character value is cut to 13; ACTION_DIAL only opens the
								// dialer with the number filled in and does not place the call.
								public void onClick(View arg0) {

									// 拨号
									Intent intent = new Intent(
											Intent.ACTION_DIAL,
											Uri.parse("tel:"
													+ (cancelWaybillDetailBean
															.getConsigneeTel()
															.length() > 13 ? cancelWaybillDetailBean
															.getConsigneeTel()
															.substring(0, 13)
															: cancelWaybillDetailBean
																	.getConsigneeTel())));
									// The context here is the activity itself, so this flag starts
									// the dialer in a new task rather than on top of this screen's
									// task.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
							});
				}
				tv_waybill_deal_buyer_address
						.setText(cancelWaybillDetailBean.getConsigneeAddress());

				// 显示快递员
				fl_courier.setVisibility(View.VISIBLE);
				tv_waybill_courier_tel.setVisibility(View.VISIBLE);
				tv_courier_name
						.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员："
								+ "<font color=#fc6605>"
								+ cancelWaybillDetailBean.getCourierName()
								+ "</font>"));
				// Tapping the courier's name opens PSYDetail, identifying the courier by phone
				// number.
				tv_courier_name.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("courierTel",
								cancelWaybillDetailBean.getCourierTel());
						intent.setClass(ctx, PSYDetail.class);
						ctx.startActivity(intent);
					}
				});
				// Rank icon and name come from the same bean, so they always describe the same
				// courier.
				iv_level_icon.setImageUrl(cancelWaybillDetailBean
						.getCourierRankIconUrl());
				iv_level_icon.setVisibility(View.VISIBLE);

				iv_courier_tel
						.setBackgroundResource(R.drawable.orders_phone_n);

				tv_waybill_courier_tel
						.setText(cancelWaybillDetailBean.getCourierTel());
				tv_waybill_courier_tel
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {

								// 拨号
								Intent intent = new Intent(
										Intent.ACTION_DIAL, Uri.parse("tel:"
												+ cancelWaybillDetailBean
														.getCourierTel()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(intent);
							}
						});
				// The status extra sent to MapActivity is "quxiaozhong" here and "jushouzhong" in
				// the pending-rejection case, so the map screen receives the mode along with the
				// id.
				tv_waybill_map_enter
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								Intent intent = new Intent();
								intent.putExtra("waybillId", cancelWaybillDetailBean.getWaybillId());
								intent.putExtra("status", "quxiaozhong");
								intent.setClass(ctx, MapActivity.class);
								startActivity(intent);
							}
						});
				break;
			case 1:// 无网络
				if (!Utils.isConnect(ctx))
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				break;

			case 2:// 获取拒收订单详情成功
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
				tv_cancel_and_reject_state.setVisibility(View.VISIBLE);
				tv_cancel_and_reject_state.setText("订单拒收中");
				// Case 2 is the only place that makes the confirm button visible, so the rejection
				// dialog is reachable in this mode only.
				confirm_rejected_waybill_btn.setVisibility(View.VISIBLE);
				iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
				iv_biz_logo.setVisibility(View.VISIBLE);
				tv_waybill_deal_price.setVisibility(View.VISIBLE);
				tv_waybill_deal_price.setText("订单金额："
						+ rejectedWaybillDetailBean.getWaybillPrice());
				tv_waybill_num.setText(Html.fromHtml("订单号："
						+ "<font >"
						+ rejectedWaybillDetailBean.getWaybillCode() + "</font>"));

				tv_biz_name.setText(rejectedWaybillDetailBean.getShopName());
				// Same HH:mm, time-of-day-only format as the cancel case, applied to the
				// millisecond strings stored by getDealRejectWaybillDetail.
				SimpleDateFormat rejectDateFm = new SimpleDateFormat("HH:mm");
				Date rejectSendDate = new Date(Long.parseLong(rejectedWaybillDetailBean
						.getCreateTime()));
				String rejectSendTime = rejectDateFm.format(rejectSendDate);

				Date rejectDate = new Date(Long.parseLong(rejectedWaybillDetailBean
						.getKilledTime()));
				String rejectTime = rejectDateFm.format(rejectDate);

				tv_waybill_deal_send_time.setText("发单时间："+rejectSendTime);
				// getDealRejectWaybillDetail leaves the collection time as the literal "" when the
				// server sent none or zero, which hides the row.
				if (rejectedWaybillDetailBean.getCollectionTime() != "") {
					tv_waybill_collection_time.setVisibility(View.VISIBLE);
					tv_waybill_collection_time.setText("揽收时间："
							+ rejectedWaybillDetailBean.getCollectionTime());
				} else {
					tv_waybill_collection_time.setVisibility(View.GONE);
				}
				tv_waybill_deal_time.setText("拒收时间："+rejectTime);

				tv_waybill_deal_reason.setText("拒收原因："
						+ rejectedWaybillDetailBean.getKilledReason());
				// An empty rejection memo hides the remark row; in this mode the row shows the
				// courier's memo, not the customer's note.
				if (rejectedWaybillDetailBean.getKilledMemo().equals("")) {// 隐藏拒收备注
					ll_waybill_deal_remark.setVisibility(View.GONE);
					tv_waybill_deal_remark.setVisibility(View.GONE);
				} else {
					tv_waybill_deal_remark.setText(rejectedWaybillDetailBean
							.getKilledMemo());
				}
				if (rejectedWaybillDetailBean.getConsigneeTel().equals("")) {// 隐藏顾客电话
					tv_waybill_deal_buyer_phone.setVisibility(View.GONE);
				} else {
					tv_waybill_deal_buyer_phone.setText(rejectedWaybillDetailBean
							.getConsigneeTel());

					tv_waybill_deal_buyer_phone
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {

									// 拨号
									Intent intent = new Intent(
											Intent.ACTION_DIAL,
											Uri.parse("tel:"
													+ (rejectedWaybillDetailBean
															.getConsigneeTel()
															.length() > 13 ? rejectedWaybillDetailBean
															.getConsigneeTel()
															.substring(0, 13)
															: rejectedWaybillDetailBean
																	.getConsigneeTel())));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
							});
				}
				tv_waybill_deal_buyer_address
						.setText(rejectedWaybillDetailBean.getConsigneeAddress());

				// 显示快递员
				fl_courier.setVisibility(View.VISIBLE);
				tv_courier_name
						.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员："
								+ "<font color=#fc6605>"
								+ rejectedWaybillDetailBean.getCourierName()
								+ "</font>"));
				tv_courier_name.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("courierTel",
								rejectedWaybillDetailBean.getCourierTel());
						intent.setClass(ctx, PSYDetail.class);
						ctx.startActivity(intent);
					}
				});
				iv_level_icon.setImageUrl(rejectedWaybillDetailBean
						.getCourierRankIconUrl());
				iv_level_icon.setVisibility(View.VISIBLE);

				// killedPhoto counts the rejection photos: 1 loads photo 1, 2 loads photos 1 and
				// 2, and any other value leaves the photo row as the layout set it. Taps open
				// lookBigPhoto with flags 3 and 4, which read this bean.
				if (rejectedWaybillDetailBean.getKilledPhoto() == 1) {// 图片
					ll_reject_photo.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().setImageView(ctx,
							iv_reject_photo1, rejectedWaybillDetailBean.getWaybillId(), 1);
					iv_reject_photo1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							lookBigPhoto(3);
						}
					});
				} else if (rejectedWaybillDetailBean.getKilledPhoto() == 2) {
					ll_reject_photo.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().setImageView(ctx,
							iv_reject_photo1, rejectedWaybillDetailBean.getWaybillId(), 1);
					iv_reject_photo1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							lookBigPhoto(3);
						}
					});
					ImageLoader.getInstance().setImageView(ctx,
							iv_reject_photo2, rejectedWaybillDetailBean.getWaybillId(), 2);
					iv_reject_photo2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							lookBigPhoto(4);
						}
					});
				}

				iv_courier_tel
						.setBackgroundResource(R.drawable.orders_phone_n);

				tv_waybill_courier_tel
						.setText(rejectedWaybillDetailBean.getCourierTel());
				tv_waybill_courier_tel
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {

								// 拨号
								Intent intent = new Intent(
										Intent.ACTION_DIAL, Uri.parse("tel:"
												+ rejectedWaybillDetailBean
														.getCourierTel()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(intent);
							}
						});
				// Map entry for the pending rejection; see the cancel case for the difference in
				// the status extra.
				tv_waybill_map_enter
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								Intent intent = new Intent();
								intent.putExtra("waybillId", rejectedWaybillDetailBean.getWaybillId());
								intent.putExtra("status", "jushouzhong");
								intent.setClass(ctx, MapActivity.class);
								startActivity(intent);
							}
						});
				break;

			case 3:// 无网络
				if (!Utils.isConnect(ctx))
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				break;

			case Constant.HANDLER_FINISHED_WAYBILL_DETAIL:// 获取成功||已完成
				ad.stop();
				mLoading.setVisibility(View.INVISIBLE);
				mLLDetail.setVisibility(View.VISIBLE);
				ll.setVisibility(View.INVISIBLE);
				// Finished waybills offer no map link, so the entry is hidden before anything else
				// is filled.
				tv_waybill_map_enter.setVisibility(View.GONE);
				if (t != null) {
					t.cancel();
					t = null;
				}
				if (tt != null) {
					tt.cancel();
					tt = null;
				}
				iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
				iv_biz_logo.setVisibility(View.VISIBLE);
				tv_waybill_num
						.setText(Html.fromHtml("订单号：" + "<font>"
								+ bean.getWaybillCode() + "</font>"));
				tv_biz_name.setText(bean.getShopName());
				tv_waybill_deal_price.setVisibility(View.VISIBLE);
				tv_waybill_deal_price.setText("订单金额：" + bean.getWaybillMoney());

				tv_waybill_deal_send_time.setText("发单时间："
						+ bean.getSendBillTime());

				// This is the STATE extra from the launch intent, copied into the bean by the
				// loader, not a value from the server response.
				String dealState = bean.getDealState();

				// Compared against localized strings; a state matching none of the four branches
				// leaves the state label, time, reason and remark as the layout set them.
				if (dealState.equals(ctx.getString(R.string.closed))) {// 关闭
					tv_cancel_and_reject_state.setVisibility(View.VISIBLE);
					tv_cancel_and_reject_state.setText("订单已被关闭");
					if (bean.getCollectionTime() != "") {
						tv_waybill_collection_time.setVisibility(View.VISIBLE);
						tv_waybill_collection_time.setText("揽收时间："
								+ bean.getCollectionTime());
					} else {
						tv_waybill_collection_time.setVisibility(View.GONE);
					}
					tv_waybill_deal_time.setText("关闭时间："
							+ bean.getKilledTime());
					tv_waybill_deal_reason.setText("关闭原因："
							+ bean.getKilledReason());
					// Spaces are stripped before the check, so a remark made only of spaces counts
					// as empty and hides the remark row.
					if (bean.getContent().replace(" ", "").equals("")) {// 隐藏顾客备注
						ll_waybill_deal_remark.setVisibility(View.GONE);
						tv_waybill_deal_remark.setVisibility(View.GONE);
					} else {
						tv_waybill_deal_remark.setText(bean.getContent());
					}
				} else if (dealState.equals(ctx.getString(R.string.canceled))) {// 取消
					tv_cancel_and_reject_state.setVisibility(View.VISIBLE);
					tv_cancel_and_reject_state.setText("订单已被取消");
					tv_waybill_deal_time.setText("取消时间："
							+ bean.getKilledTime());
					tv_waybill_deal_reason.setText("取消原因："
							+ bean.getKilledReason());
					if (bean.getContent().replace(" ", "").equals("")) {// 隐藏顾客备注
						ll_waybill_deal_remark.setVisibility(View.GONE);
						tv_waybill_deal_remark.setVisibility(View.GONE);
					} else {
						tv_waybill_deal_remark.setText(bean.getContent());
					}
				} else if (dealState.equals(ctx.getString(R.string.signed))) {// 已签收
					// Signed waybills show no state label; the time shown is the formatted
					// killedTime from the response.
					tv_waybill_deal_time.setText("完成时间："
							+ bean.getKilledTime());
					tv_waybill_deal_reason.setText("拒收原因："
							+ bean.getKilledReason());
					if (bean.getContent().replace(" ", "").equals("")) {// 隐藏顾客备注
						ll_waybill_deal_remark.setVisibility(View.GONE);
						tv_waybill_deal_remark.setVisibility(View.GONE);
					} else {
						tv_waybill_deal_remark.setText(bean.getContent());
					}

				} else if (dealState.equals(ctx.getString(R.string.refused))) {// 拒收
					// The refused branch is the only finished state that can show rejection
					// photos.
					tv_cancel_and_reject_state.setVisibility(View.VISIBLE);
					tv_cancel_and_reject_state.setText("订单已被拒收");
					tv_waybill_deal_time.setText("拒收时间："
							+ bean.getKilledTime());
					tv_waybill_deal_reason.setText("拒收原因："
							+ bean.getKilledReason());
					if (bean.getContent().replace(" ", "").equals("")) {// 隐藏顾客备注
						ll_waybill_deal_remark.setVisibility(View.GONE);
						tv_waybill_deal_remark.setVisibility(View.GONE);
					} else {
						tv_waybill_deal_remark.setText(bean.getContent());
					}
					// getRejectedPhoto uses the same 1-or-2 photo count as the pending case, but
					// taps open lookBigPhoto with flags 1 and 2, which read the finished bean.
					if (bean.getRejectedPhoto() == 1) {// 图片
						ll_reject_photo.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().setImageView(ctx,
								iv_reject_photo1, bean.getWaybillId(), 1);

						iv_reject_photo1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								lookBigPhoto(1);

							}
						});
					} else if (bean.getRejectedPhoto() == 2) {
						ll_reject_photo.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().setImageView(ctx,
								iv_reject_photo1, bean.getWaybillId(), 1);
						iv_reject_photo1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								lookBigPhoto(1);
							}
						});
						ImageLoader.getInstance().setImageView(ctx,
								iv_reject_photo2, bean.getWaybillId(), 2);
						iv_reject_photo2.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								lookBigPhoto(2);

							}
						});
					}

				}

				// Same empty-hides, otherwise tap-to-dial rule with 13-character truncation as the
				// pending cases, applied here for every finished state.
				if (bean.getConsigneeTel().equals("")) {// 隐藏顾客电话
					tv_waybill_deal_buyer_phone.setVisibility(View.GONE);
				} else {
					tv_waybill_deal_buyer_phone.setText(bean
							.getConsigneeTel());
					tv_waybill_deal_buyer_phone
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									// 拨号
									Intent intent = new Intent(
											Intent.ACTION_DIAL,
											Uri.parse("tel:"
													+ (bean
															.getConsigneeTel()
															.length() > 13 ? bean
															.getConsigneeTel()
															.substring(
																	0, 13)
															: bean
																	.getConsigneeTel())));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
							});
				}
				tv_waybill_deal_buyer_address.setText(bean.getConsigneeAddress());


				iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
				iv_biz_logo.setVisibility(View.VISIBLE);

				// An empty courier phone hides the whole courier block, including name, rank icon
				// and phone; otherwise all of them are filled from the bean.
				if (bean.getCourierTel().equals("")) {
					fl_courier.setVisibility(View.GONE);
					tv_waybill_courier_tel.setVisibility(View.GONE);
				} else {
					fl_courier.setVisibility(View.VISIBLE);
					tv_waybill_courier_tel.setVisibility(View.VISIBLE);
					tv_waybill_courier_tel.setText(bean.getCourierTel());
					tv_courier_name
							.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员："
									+ "<font color=#fc6605>"
									+ bean.getCourierName() + "</font>"));

					tv_courier_name.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.putExtra("courierTel",bean.getCourierTel());
							intent.setClass(ctx, PSYDetail.class);
							ctx.startActivity(intent);
						}
					});
					
					iv_level_icon
							.setImageUrl(bean.getCourierRankIconUrl());
					iv_level_icon.setVisibility(View.VISIBLE);

					iv_courier_tel
							.setBackgroundResource(R.drawable.orders_phone_n);

					tv_waybill_courier_tel
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {

									// 拨号
									Intent intent = new Intent(
											Intent.ACTION_DIAL,
											Uri.parse("tel:"
													+ bean.getCourierTel()));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}
							});
				}

				break;
			// On a confirmed rejection, the app broadcasts com.brivorix.confirm_rejected so that
			// other screens can refresh, then this screen closes.
			case Constant.HANDLER_REJECT_WAYBILL_SUCCESS:// 确认拒单成功
				Intent intent = new Intent();
				intent.setAction("com.brivorix.confirm_rejected");
				sendBroadcast(intent);
				Utils.toastShow(ctx, ctx.getString(R.string.reject_success));
				finish();
				break;

			case Constant.HANDLER_REJECT_WAYBILL_FAIL:// 确认拒单失败
				// handlerMsg is never null here, so the toast is shown even when the server sent
				// no message; the connectivity toast below is shown only when offline.
				if (handlerMsg != null) {
					Utils.toastShow(ctx, handlerMsg);
				}

				if (!Utils.isConnect(ctx))
					Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
				break;

			case 789:
				// Tick mapping: 1 gives image 01, 2 gives 02, 0 gives 03. index starts at 1, so
				// the first tick (index 2) shows 02, then 03, then 01, repeating every 1.5 s.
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
			default:
				break;
			}

		}

	};

	/**
	 * Opens a popup with one rejection photo enlarged: flags 1 and 2 load photo 1 or 2 of the
	 * finished bean, flags 3 and 4 load photo 1 or 2 of the pending-rejection bean.
	 */
	private void lookBigPhoto(int flag) {
		View viewShoot = LayoutInflater.from(ctx).inflate(
				R.layout.popwindow_big_pic, null);
		popWindow = new PopUpWindow(viewShoot);
		popWindow.setAnimationStyle(R.style.AnimationLookPicPopUpWindow);
		iv_big_photo = (ImageView) viewShoot.findViewById(R.id.iv_big_photo);
		int w = getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv_big_photo
				.getLayoutParams();
		// The image spans the full display width with a 5:3 aspect ratio, for example 1080 px wide
		// gives 1080 * 3 / 5 = 648 px tall; the cast needs iv_big_photo's parent in
		// popwindow_big_pic to be a RelativeLayout.
		lp.width = w;
		// For a flag outside 1 to 4 no image is loaded and the changed params are never applied,
		// but the popup is still shown.
		switch (flag) {
		case 1:
			ImageLoader.getInstance().setImageView(ctx, iv_big_photo,
					bean.getWaybillId(), 1);
			lp.height = lp.width * 3 / 5;
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		case 2:
			ImageLoader.getInstance().setImageView(ctx, iv_big_photo,
					bean.getWaybillId(), 2);
			lp.height = lp.width * 3 / 5;
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		case 3:
			ImageLoader.getInstance().setImageView(ctx, iv_big_photo,
					rejectedWaybillDetailBean.getWaybillId(), 1);
			lp.height = lp.width * 3 / 5;
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		case 4:
			ImageLoader.getInstance().setImageView(ctx, iv_big_photo,
					rejectedWaybillDetailBean.getWaybillId(), 2);
			lp.height = lp.width * 3 / 5;
			iv_big_photo.setLayoutParams(lp);
			iv_big_photo.invalidate();
			break;
		}
		// Blocks the main thread for 100 ms before the popup is shown.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Anchored on the photo row, which is visible whenever a photo tap can reach this method.
		popWindow.showPopupWindow(ll_reject_photo);
	}

	/* 按指定位数四舍五入保留小数 */
	public static double round(double v, int scale) {
		// A negative scale is rejected before any rounding is done.
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The   scale   must   be   a   positive   integer   or   zero");
		}
		// Building the BigDecimal from Double.toString rounds the printed decimal, not the binary
		// value: round(2.675, 2) gives 2.68, whereas new BigDecimal(2.675) would hold 2.67499...
		// and round to 2.67.
		BigDecimal b = new BigDecimal(Double.toString(v));
		BigDecimal one = new BigDecimal("1");
		// Dividing by one only applies the scale and the HALF_UP mode; the value itself is
		// unchanged.
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, and initView's findViewById
		// calls need the content view set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waybill_deal_detail);
		ctx = this;
		// initView also starts the loading dots and animation, so they run while the requests
		// below are in flight.
		initView();
		intent = getIntent();
		state = intent.getStringExtra(Constant.STATE);
		waybillStatus = intent.getStringExtra("waybillStatus");
		killedStatusId = intent.getIntExtra("killedStatusId", 0);

		// The pending path needs both waybillStatus and a non-zero killedStatusId, and it only
		// loads when waybillStatus is "daichuli".
		if (waybillStatus != null && killedStatusId != 0) {
			waybillId = intent.getStringExtra(Constant.WAYBILL_KEY);

			if (waybillStatus.equals("daichuli")) { // 待处理，处理分两种，case取消和case拒收
				if (killedStatusId == 1) {
					getDealCancelWaybillDetail();

				} else if (killedStatusId == 2) {
					getDealRejectWaybillDetail();

				}
			}
		}

		/**
		 * 当是已取消或者已拒收的时候进入
		 */
		if (state != null) {
			// The finished path depends only on state being non-null, independent of the pending
			// path above, so one launch could start both loads.
			finishedWaybillId = intent.getStringExtra(Constant.WAYBILL_KEY);
			status = intent.getStringExtra("STATUS");
			Log.i(TAG, finishedWaybillId + "88888888888888888888888888" + state
					+ "8888888888" + status);
			setupView();
		}
	}

	/**
	 * Precondition: status must be non-null whenever the STATE extra is set, since status.equals
	 * is called directly.
	 */
	private void setupView() {
		if (status.equals("finished")) {
			getFinishedWaybillDetail();
		}
	}

	/**
	 * 确认拒收对话框
	 */
	private void showRejectDialog() {
		// The dialog reuses a generic confirm layout, so the title, message and button texts are
		// all set in handleView.
		reject_dialog = new TAlertDialog(this,
				R.layout.alert_dialog_confirm_send_verifycode, false, false);
		// handleView receives the dialog's inflated view; every lookup below is by id inside that
		// view.
		reject_dialog.setListener(new HandleViewEvent() {

			@SuppressWarnings("deprecation")
			@Override
			public void handleView(View view) {
				TextView tv_dialog_title = (TextView) view
						.findViewById(R.id.tv_dialog_title);
				tv_dialog_title.setText(R.string.waybill_reject_title);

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
								// Cancel only closes the dialog; no request or broadcast is sent.
								reject_dialog.cancel();
							}
						});

				view.findViewById(R.id.bt_confirm).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog closes before the request starts. The request runs on
								// its own thread and reports back through codes
								// HANDLER_REJECT_WAYBILL_SUCCESS and HANDLER_REJECT_WAYBILL_FAIL.
								// The
								// com.brivorix.action.Deal broadcast is sent right away, without
								// waiting for the server's answer.
								reject_dialog.cancel();
								confirmReject();
								Intent intent = new Intent();
								intent.setAction("com.brivorix.action.Deal");
								sendBroadcast(intent);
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
		// One timestamp in seconds feeds the key, the URL and the result key, so
		// parseResponseResult checks the response against the same visitTime that signed the
		// request.
		final long visitTime = System.currentTimeMillis() / 1000;
		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime,
				"/phone/mddy/confirmRejectedWaybillDetailJsonPhone.htm", ctx);
		final String resultKey = Utils.getResultKey("123",
				visitTime, ctx);
		// The waybill id goes in the POST body here, while the GET loaders append it to the URL.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("waybillId", waybillId));

		// HttpPostData runs on its own thread, so the callback reaches the UI only through the
		// handler.
		new HttpPostData(ctx, new HttpPostData.CallBack() {

			@Override
			public void handlerData(String result) {
				// The response is passed to parseResponseResult without the null check that the
				// GET loaders make.
				Map<String, String> backMsg = Utils.parseResponseResult(ctx,
						result, "123", visitTime, resultKey);
				// BACKFLAG "1" means success. Anything else goes to code
				// HANDLER_REJECT_WAYBILL_FAIL with BACKMESSAGE
				// attached, but only if that message is not empty.
				if (backMsg.get("BACKFLAG").equals("1")) {// 确认拒单成功
					handler.sendEmptyMessage(Constant.HANDLER_REJECT_WAYBILL_SUCCESS);
				} else {

					Message msg = handler.obtainMessage();
					msg.what = Constant.HANDLER_REJECT_WAYBILL_FAIL;
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						msg.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(msg);
				}
			}
		}, url, list).start();
	}

	/**
	 * 获取已完成订单详情
	 */
	private void getFinishedWaybillDetail() {

		// Seconds since the epoch; the same value must be passed to getResultKey, getKey,
		// getMainUrl and parseResponseResult.
		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123",
				visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);
		// The waybill id is appended after the signed URL is built from the path.
		String url = Utils.getMainUrl(key, "123", visitTime,
				"/phone/mddy/hasEndWaybillDetailJsonPhone.htm", ctx)
				+ "&waybillId=" + finishedWaybillId;
		LogUtil.d(url);

		new HttpGetData(ctx, new HttpGetData.CallBack() {
			@Override
			public void handlerData(String result) {
				// A null result posts two codes: the connectivity toast and code 4, which arms the
				// retry.
				if (result == null) {
					handler.sendEmptyMessage(Constant.HANDLER_FINISHED_WAYBILL_FAIL);
					handler.sendEmptyMessage(4);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(ctx,
							result, "123", visitTime, resultKey,
							new Utils.NetWorkListener() {

								@Override
								public void needReDo() {
									// parseResponseResult can request a repeat through this
									// listener, which reissues the whole request with a new
									// timestamp.
									getFinishedWaybillDetail();
								}
							});
					if (backMsg.get("BACKFLAG").equals("1")) {// 获取成功
						String body = backMsg.get("BACKBODY");

						try {
							JSONObject json = new JSONObject(body);
							String waybillCode = json.getString("waybillCode");
							String brandId = json.getString("brandIdUrl");
							String waybillPrice = "";
							// Both results are discarded, but each call throws JSONException if
							// the field is missing or not numeric, which skips building the bean.
							json.getInt("waybillPrice");
							json.getInt("freight");
							String shopName = json.getString("shopName");
							String consigneeTel = json.getString("consigneeTel");
							String consigneeAddress = json
									.getString("consigneeAddress");
							String content = json.getString("content");
							// The price arrives in cents: the string is divided by 100 and rounded
							// HALF_UP to two places, for example "1999" gives "19.99" and "5"
							// gives "0.05", and then the yuan suffix is appended.
							waybillPrice = new BigDecimal(
									Double.parseDouble(json
											.getString("waybillPrice")) / 100)
									.setScale(2, BigDecimal.ROUND_HALF_UP)
									.toString();
							waybillPrice = waybillPrice + ctx.getString(R.string.yuan);

							// Server times are in seconds and are multiplied by 1000 for Date;
							// isNull is true for both an absent key and a JSON null, so such times
							// stay 0 and their formatted text stays empty.
							long createtime = json.getLong("createTime") * 1000;
							long receivingTime = 0;
							if (!json.isNull("receivingTime")) {
								receivingTime = json.getLong("receivingTime") * 1000;
							}
							long killedTime = 0;
							if (!json.isNull("killedTime")) {
								killedTime = json.getLong("killedTime") * 1000;
							}
							long collectedTime = 0;
							if (!json.isNull("collectionTime")) {
								collectedTime = json.getLong("collectionTime") * 1000;
							}
							// Finished details include the full date, unlike the time-of-day-only
							// format of the pending modes.
							SimpleDateFormat dateFm = new SimpleDateFormat(
									"yyyy年MM月dd日 HH:mm");
							Date sendDate = new Date(createtime);
							String sendTime = dateFm.format(sendDate);
							String finishTime = "";
							String killTime = "";
							if (receivingTime > 0) {
								Date finishDate = new Date(receivingTime);
								finishTime = dateFm.format(finishDate);
							}
							if (killedTime > 0) {
								Date killedDate = new Date(killedTime);
								killTime = dateFm.format(killedDate);
							}
							String collectionTime = "";
							if (collectedTime > 0) {
								Date collectionDate = new Date(collectedTime);
								collectionTime = dateFm.format(collectionDate);
							}
							// The price, send time and address passed to the constructor are set
							// again through setters below; the constructor is the only place
							// finishTime goes.
							bean = new DealingWaybillBean(waybillPrice,
									sendTime, finishTime, consigneeAddress,
									state, finishedWaybillId, waybillCode);
							bean.setWaybillMoney(waybillPrice);
							bean.setBrandId(brandId);
							bean.setSendBillTime(sendTime);
							bean.setKilledTime(killTime);
							bean.setCollectionTime(collectionTime);
							bean.setConsigneeAddress(consigneeAddress);
							bean.setContent(content);
							bean.setKilledReason(json.getString("killedReason"));
							bean.setShopName(shopName);
							bean.setWaybillCode(waybillCode);
							bean.setConsigneeTel(consigneeTel);
							bean.setRejectedPhoto(json.getInt("killedPhoto"));
							// Copies the launch STATE extra in as the deal state that the finished
							// handler case branches on.
							bean.setDealState(state);
							bean.setCourierName(json.getString("courierName"));
							bean.setCourierTel(json.getString("courierTel"));
							bean.setKilledMemo(json.getString("killedMemo"));
							bean.setCourierRankIconUrl(json
									.getString("courierRankIconUrl"));

							handler.sendEmptyMessage(Constant.HANDLER_FINISHED_WAYBILL_DETAIL);

						} catch (JSONException e) {
							// A parse failure is only logged: no code is posted, so the loading
							// dots keep running and no retry is armed.
							e.printStackTrace();
						}

						LogUtil.d("------------success--------------");

					} else {

					// Code 4 switches the screen to retry; case 4 does not show the attached
					// message.
					Message msg = handler.obtainMessage();
					msg.what = 4;
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
						msg.obj = backMsg.get("BACKMESSAGE");
					}
					handler.sendMessage(msg);
					}
				}
			}
		}, url).start();
	}

	/**
	 * 待处理的取消订单详情
	 */
	private void getDealCancelWaybillDetail() {

		// Same timestamp-signed GET scheme as the finished loader, against the
		// pending-cancellation path.
		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123",
				visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime,
				"/phone/mddy/toCancelWaybillDetailJsonPhone.htm", ctx)
				+ "&waybillId=" + waybillId;
		Utils.println(TAG + url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				Utils.println(TAG + "------------success--------------" + result);
				// Here a null result posts only code 4, without the extra connectivity code the
				// finished loader sends.
				if (result == null) {
					handler.sendEmptyMessage(4);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(ctx,
							result, "123", visitTime, resultKey,
							new Utils.NetWorkListener() {

								@Override
								public void needReDo() {
									// A repeat requested by parseResponseResult calls this loader
									// again from the start.
									getDealCancelWaybillDetail();
								}
							});
					if (backMsg.get("BACKFLAG").equals("1")) {// 请求成功
						Utils.println(TAG + "------------success--------------");
						JSONObject jBody;
						try {
							jBody = new JSONObject(backMsg.get("BACKBODY"));

							if (!TextUtils.isEmpty(jBody.toString())) {
								cancelWaybillDetailBean = new CancelWaybillDetailBean();

								cancelWaybillDetailBean.setWaybillId(waybillId);
								cancelWaybillDetailBean
										.setWaybillCode(jBody
												.getString("waybillCode"));

								cancelWaybillDetailBean.setShopName(jBody
										.getString("shopName"));
								cancelWaybillDetailBean.setBrandIdUrl(jBody
										.getString("brandIdUrl"));
								// Cents to yuan with two-place HALF_UP rounding, the same as in
								// the finished loader: for example "250" becomes "2.50" with the
								// yuan suffix.
								String money = new BigDecimal(
										Double.parseDouble(jBody
												.getString("waybillPrice")) / 100)
										.setScale(2, BigDecimal.ROUND_HALF_UP)
										.toString();
								money = money + ctx.getString(R.string.yuan);
								cancelWaybillDetailBean.setWaybillPrice(money);
								// These flags arrive as strings and go through Integer.parseInt,
								// while isPaidAdvance is read directly as an int.
								cancelWaybillDetailBean
										.setIsGenerationOfOperating(Integer.parseInt(jBody
												.getString("isGenerationOfOperating")));
								cancelWaybillDetailBean
										.setConsigneeAddress(jBody
												.getString("consigneeAddress"));
								cancelWaybillDetailBean
										.setIsPaidAdvance(jBody
												.getInt("isPaidAdvance"));
								cancelWaybillDetailBean.setIsCod(Integer
										.parseInt(jBody.getString("isCod")));
								cancelWaybillDetailBean.setConsigneeTel(jBody
										.getString("consigneeTel"));

								// Stored as a millisecond string, for example "1500000000" becomes
								// "1500000000000"; handler case 0 parses it back with
								// Long.parseLong.
								String createTime = String
										.valueOf(Long.parseLong(jBody
												.getString("createTime")) * 1000);
								cancelWaybillDetailBean
										.setCreateTime(createTime);

								String killedTime = String
										.valueOf(Long.parseLong(jBody
												.getString("killedTime")) * 1000);
								cancelWaybillDetailBean
										.setKilledTime(killedTime);
								cancelWaybillDetailBean.setKilledReason(jBody
										.getString("killedReason"));
								cancelWaybillDetailBean.setCourierName(jBody
										.getString("courierName"));
								cancelWaybillDetailBean.setCourierTel(jBody
										.getString("courierTel"));

								cancelWaybillDetailBean
										.setCourierRankIconUrl(jBody
												.getString("courierRankIconUrl"));

								// Posted only after every field is set, so case 0 never reads a
								// partly filled bean.
								handler.sendEmptyMessage(0);
							}
						} catch (JSONException e) {
							// A parse failure posts nothing, which leaves the loading state on
							// screen with no retry armed.
							e.printStackTrace();
						}

					} else {// 失败
						Message msg = handler.obtainMessage();
						msg.what = 4;
						if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
							msg.obj = backMsg.get("BACKMESSAGE");
						}
						handler.sendMessage(msg);
					}
				}
			}
		}, url).start();
	}

	/**
	 * 待处理拒收的详情
	 */
	private void getDealRejectWaybillDetail() {

		// Same signed GET scheme, against the pending-rejection path; it additionally reads the
		// photo count, the memo and the collection time.
		final long visitTime = System.currentTimeMillis() / 1000;
		final String resultKey = Utils.getResultKey("123",
				visitTime, ctx);
		String key = Utils.getKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123", visitTime,
				"/phone/mddy/toDealWaybillDetailJsonPhone.htm", ctx)
				+ "&waybillId=" + waybillId;
		Utils.println(TAG + url);
		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				if (result == null) {
					handler.sendEmptyMessage(4);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(ctx,
							result, "123", visitTime, resultKey,
							new Utils.NetWorkListener() {

								@Override
								public void needReDo() {
									getDealRejectWaybillDetail();
								}
							});
					if (backMsg.get("BACKFLAG").equals("1")) {// 请求成功
						Utils.println(TAG + "------------success--------------");
						JSONObject jBody;
						try {
							jBody = new JSONObject(backMsg.get("BACKBODY"));

							if (!TextUtils.isEmpty(jBody.toString())) {
								rejectedWaybillDetailBean = new RejectedWaybillDetailBean();

								rejectedWaybillDetailBean
										.setWaybillId(waybillId);
								rejectedWaybillDetailBean
										.setWaybillCode(jBody
												.getString("waybillCode"));

								rejectedWaybillDetailBean.setShopName(jBody
										.getString("shopName"));
								rejectedWaybillDetailBean.setBrandIdUrl(jBody
										.getString("brandIdUrl"));
								// Cents to yuan with two-place HALF_UP rounding, the same
								// conversion as in the other loaders.
								String money = new BigDecimal(
										Double.parseDouble(jBody
												.getString("waybillPrice")) / 100)
										.setScale(2, BigDecimal.ROUND_HALF_UP)
										.toString();

								money = money + ctx.getString(R.string.yuan);
								rejectedWaybillDetailBean.setWaybillPrice(money);
								rejectedWaybillDetailBean
										.setIsGenerationOfOperating(Integer
												.parseInt(jBody
														.getString("isGenerationOfOperating")));
								rejectedWaybillDetailBean.setConsigneeAddress(jBody
										.getString("consigneeAddress"));
								rejectedWaybillDetailBean.setIsPaidAdvance(jBody
										.getInt("isPaidAdvance"));
								rejectedWaybillDetailBean.setIsCod(Integer
										.parseInt(jBody.getString("isCod")));

								String createTime = String
										.valueOf(Long.parseLong(jBody
												.getString("createTime")) * 1000);
								rejectedWaybillDetailBean
										.setCreateTime(createTime);

								String killedTime = String
										.valueOf(Long.parseLong(jBody
												.getString("killedTime")) * 1000);
								rejectedWaybillDetailBean
										.setKilledTime(killedTime);
								rejectedWaybillDetailBean.setKilledReason(jBody
										.getString("killedReason"));
								rejectedWaybillDetailBean.setConsigneeTel(jBody
										.getString("consigneeTel"));

								rejectedWaybillDetailBean.setCourierName(jBody
										.getString("courierName"));
								rejectedWaybillDetailBean.setCourierTel(jBody
										.getString("courierTel"));
								// The photo count decides in case 2 whether zero, one or two
								// rejection photos are loaded.
								rejectedWaybillDetailBean.setKilledPhoto(jBody
										.getInt("killedPhoto"));
								rejectedWaybillDetailBean.setKilledMemo(jBody
										.getString("killedMemo"));
								rejectedWaybillDetailBean
										.setCourierRankIconUrl(jBody
												.getString("courierRankIconUrl"));
								// A missing or null collection time stays 0 and is stored as the
								// literal "", which case 2 treats as "hide the row".
								long collectionTime = 0;
								if (!jBody.isNull("collectionTime")) {
									collectionTime = jBody
											.getLong("collectionTime") * 1000;
								}
								// Unlike the create and killed times, the collection time is
								// formatted here, as HH:mm, before it is stored.
								SimpleDateFormat dateFm = new SimpleDateFormat(
										"HH:mm");
								String collectTime = "";
								if (collectionTime > 0) {
									Date collectionDate = new Date(
											collectionTime);
									collectTime = dateFm
											.format(collectionDate);
								}

								rejectedWaybillDetailBean
										.setCollectionTime(collectTime);

								// Posted only after the bean is complete; case 2 reads it on the
								// main thread.
								handler.sendEmptyMessage(2);
							}
						} catch (JSONException e) {
							// A parse failure posts nothing, so the screen remains in its loading
							// state.
							e.printStackTrace();
						}

					} else {// 失败
						Message msg = handler.obtainMessage();
						msg.what = 4;
						if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
							msg.obj = backMsg.get("BACKMESSAGE");
						}
						handler.sendMessage(msg);
					}
				}
			}
		}, url).start();
	}

	/**
	 * Binds the title bar, the business header and the order body; it must run after
	 * setContentView, and the body step also starts the loading indicators.
	 */
	private void initView() {
		// 标题工具栏
		initTitleView();

		// 商家信息
		initBizView();

		// 订单内容
		initContentView();
	}

	// 标题工具栏
	private void initTitleView() {
		// The title bar is an included layout, so its views are looked up inside
		// waybill_deal_title rather than from the whole activity.
		iv_back = (ImageView) findViewById(R.id.waybill_deal_title).findViewById(
				R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.waybill_deal_title)
				.findViewById(R.id.tv_title);
		tv_title.setText("订单详情");
	}

	// 商家信息
	private void initBizView() {
		// The state label sits outside the business block, while the logo, order number and shop
		// name are looked up inside waybill_deal_busibess.
		tv_cancel_and_reject_state = (TextView) findViewById(R.id.tv_cancel_and_reject_state);
		iv_biz_logo = (TImageView) findViewById(R.id.waybill_deal_busibess)
				.findViewById(R.id.iv_biz_logo);
		tv_waybill_num = (TextView) findViewById(R.id.waybill_deal_busibess)
				.findViewById(R.id.tv_waybill_num);
		tv_biz_name = (TextView) findViewById(R.id.waybill_deal_busibess)
				.findViewById(R.id.tv_biz_name);
	}

	// 订单内容
	private void initContentView() {
		tv_waybill_deal_price = (TextView) findViewById(R.id.tv_waybill_deal_price);
		tv_waybill_deal_send_time = (TextView) findViewById(R.id.tv_waybill_deal_send_time);// 发单时间
		tv_waybill_collection_time = (TextView) findViewById(R.id.tv_waybill_collection_time);// 揽收时间
		tv_waybill_deal_time = (TextView) findViewById(R.id.tv_waybill_deal_time);// 取消时间,拒收时间

		tv_waybill_deal_reason = (TextView) findViewById(R.id.tv_waybill_deal_reason);// 取消原因
		tv_waybill_deal_remark = (TextView) findViewById(R.id.tv_waybill_deal_remark);// 顾客备注,拒收备注
		tv_waybill_deal_buyer_phone = (TextView) findViewById(R.id.tv_waybill_deal_buyer_phone);// 顾客电话
		tv_waybill_deal_buyer_address = (TextView) findViewById(R.id.tv_waybill_deal_buyer_address);// 顾客地址
		tv_waybill_courier_tel = (TextView) findViewById(R.id.tv_waybill_courier_tel);

		iv_waybill_deal = (ImageView) findViewById(R.id.iv_waybill_deal);
		fl_courier = (FrameLayout) findViewById(R.id.fl_courier);
		tv_courier_name = (TextView) findViewById(R.id.tv_courier_name);
		iv_level_icon = (TImageView) findViewById(R.id.iv_level_icon);
		iv_courier_tel = (ImageView) findViewById(R.id.iv_courier_tel);

		ll_reject_photo = (LinearLayout) findViewById(R.id.ll_reject_photo);
		iv_reject_photo1 = (ImageView) findViewById(R.id.iv_reject_photo1);
		iv_reject_photo2 = (ImageView) findViewById(R.id.iv_reject_photo2);

		confirm_rejected_waybill_btn = (Button) findViewById(R.id.confirm_rejected_waybill_btn);// 确认拒绝按钮只在拒收订单有
		tv_waybill_map_enter = (TextView) findViewById(R.id.tv_waybill_map_enter);
		ll_waybill_deal_remark = (LinearLayout) findViewById(R.id.ll_waybill_deal_remark);

		// The activity itself handles the confirm button and the back arrow through onClick.
		confirm_rejected_waybill_btn.setOnClickListener(this);

		tvLoading = (TextView) findViewById(R.id.tv_loading);
		mLoading = (ImageView) findViewById(R.id.iv_loading);
		mLLDetail = (LinearLayout) findViewById(R.id.ll_detail);
		// The loading image must already hold an AnimationDrawable from the layout, since the
		// success and failure cases stop this same object.
		ad = (AnimationDrawable) mLoading.getDrawable();
		// Posting defers start until the view is attached, because starting a frame animation
		// during onCreate may have no effect.
		mLoading.post(new Runnable() {

			@Override
			public void run() {
				ad.start();
			}
		});
		mLlLoading = (LinearLayout) findViewById(R.id.ll_loading);
		ll = (LinearLayout) findViewById(R.id.ll_logining);
		// 初始化点点点
		mPoint = (ImageView) findViewById(R.id.iv_point);
		// The daemon timer thread does not keep the process alive, and its task only posts 789 so
		// that the image change happens on the main thread.
		t = new Timer(true);
		tt = new TimerTask() {

			@Override
			public void run() {
				index++;
				handler.sendEmptyMessage(789);
			}
		};
		// These first ticks run until a success case or case 4 cancels the timer.
		t.schedule(tt, 500, 500);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id for the two views that registered this activity as their listener.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// The dialog only opens the confirmation; the POST is sent when the dialog's confirm
		// button is pressed.
		case R.id.confirm_rejected_waybill_btn:// 只有拒收才能点击确认按钮，取消不行
			showRejectDialog();
			break;
		}
	}
}
