/*
 * Shows a list of pending cancelled and rejected waybills with pull-to-refresh and paging, and
 * fills in the order counters on FragmentMain. getDealWaybillList builds a signed URL through
 * Utils and starts HttpGetData; its callback parses the JSON body into dealWaybillBeans and the
 * count fields, then posts only a message code to handler. The handler applies those fields to the
 * adapter and to FragmentMain's labels on the main thread. Page 1 is requested when the fragment
 * becomes visible, on pull-to-refresh, on tapping the empty view and on the confirm_rejected
 * broadcast. Load-more requests the page given by the adapter's getPageIndex().
 */
package com.brivorix.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.activity.DealWaybillActivity;
import com.brivorix.adapter.DealWaybillAdapter;
import com.brivorix.aplication.XApplication;
import com.brivorix.bean.DealWaybillBean;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;
import com.brivorix.widget.XListView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealWaybillFragment extends Fragment implements XListView.IXListViewListener {
	/** 商家名称 */
	private String shopName;
	/** 上下文对象 */
	private Context ctx;
	private final String TAG = Fragment.class.getSimpleName();
	/** 首页订单列表的listview */
	private XListView xListView;
	/** 商家的首页订单信息 */
	private List<DealWaybillBean> dealWaybillBeans = new ArrayList<DealWaybillBean>();
	/** 主页订单列表适配器 */
	private DealWaybillAdapter dealAdapter;
	/** 是否正在刷新 */
	private boolean isRefreshing = false;
	/**
	 * 订单总数
	 */
	private int total;

	/**
	 * 是否正在加载
	 */
	private boolean isLoadMore = false;
	/** 请求时间（秒） */
	private long visitTime;
	/** Http请求时的接口名称 */
	private String cmdCode;
	/** 返回结果的密钥 */
	private String resultKey;
	/** 当没有数据的时候显示的图片 */
	private LinearLayout ll_logo_nodata;
	/** 显示没有数据的问题提示 */
	private TextView tv_nodata;
	/**
	 * The three counts are shown exactly as the server returns them and stay "0" until the first
	 * successful response.
	 */
	private String toHandoverWaybillCount = "0";// 待揽收
	private String toReceiveWaybillCount = "0";// 待签收
	private String toCancelAndRejectedWaybillCount = "0";// 处理中
	/** 未读的通知数量 */
	private String notifyUnreadCount = "0";
	@SuppressWarnings("unused")
	private ImageView iv_logo_watermark;
	/**
	 * Registered in onCreate and unregistered in onDestroy through ctx, which is the same
	 * activity.
	 */
	private MyBroadcastReciver mReceiver;

	/**
	 * The Handler is created on the main thread. The network callback posts only message codes to
	 * it, so all view updates happen here. Code HANDLER_WAYBILL_DEAL_LIST_SUCCESS means the data
	 * in the fields is ready to
	 * show, and HANDLER_WAYBILL_DEAL_LIST_FAILURE means the request failed.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constant.HANDLER_WAYBILL_DEAL_LIST_SUCCESS:
				ll_logo_nodata.setVisibility(View.GONE);
				// Each label shows the count in a coloured font inside brackets, so a count of "3"
				// shows as 待揽收(3).
				FragmentMain.tv_dailanshou.setText(Html.fromHtml("待揽收"
						+ "(<font color=#fc6605>" + toHandoverWaybillCount
						+ "</font>)"));
				FragmentMain.tv_daiqianshou.setText(Html.fromHtml("待签收"
						+ "(<font color=#fc6605>" + toReceiveWaybillCount
						+ "</font>)"));
				FragmentMain.tv_daichuli.setText(Html.fromHtml("处理中"
						+ "(<font color=#fc6605>" + toCancelAndRejectedWaybillCount
						+ "</font>)"));

				// 设置商家名称
				FragmentMain.tv_main_biz_name.setText(shopName);
				// The shop name is also copied into the static Constant.shopName, where other code
				// can read it.
				Constant.shopName = shopName;

				// Worked cases: "0" hides the badge, "42" shows 42, and "150" shows 99+.
				if (Integer.parseInt(notifyUnreadCount) > 0 && Integer.parseInt(notifyUnreadCount) <= 99) {
					FragmentMain.unReadView.setVisibility(View.VISIBLE);
					FragmentMain.unReadView.setText(notifyUnreadCount + "");
				} else if (Integer.parseInt(notifyUnreadCount) > 99) {
					FragmentMain.unReadView.setVisibility(View.VISIBLE);
					FragmentMain.unReadView.setText("99+");
				} else {
					FragmentMain.unReadView.setVisibility(View.GONE);
				}

				// 如果是刷新，先清空原有数据
				if (isRefreshing) {
					dealAdapter.clear();

				}

				// 刷新列表列表
				dealAdapter.refresh(dealWaybillBeans);
				// Both calls are made because either the refresh indicator or the load-more
				// indicator may be running. The two flags are then reset so that new requests can
				// start.
				xListView.stopLoadMore();
				xListView.stopRefresh();
				isLoadMore = false;
				isRefreshing = false;
				// dealWaybillBeans holds only the page that was just parsed, so its size decides
				// whether the no-data view appears and whether pull-load stays enabled.
				if (dealWaybillBeans.size() == 0) {
					tv_nodata.setText("恭喜，没有要处理的订单");
					ll_logo_nodata.setVisibility(View.VISIBLE);
					xListView.setPullLoadEnable(false);
				} else {
					ll_logo_nodata.setVisibility(View.GONE);
					xListView.setPullLoadEnable(true);
				}
				break;
			case Constant.HANDLER_WAYBILL_DEAL_LIST_FAILURE:// 获取首页的任务面板信息失败
				dealWaybillFailure();
				break;
			}
		};
	};

	/** 处理订单信息失败,取消和拒签订单刷新失败处理 */
	private void dealWaybillFailure() {

		xListView.stopLoadMore();
		xListView.stopRefresh();
		isLoadMore = false;
		isRefreshing = false;
		// 如果数据是空的，则显示无数据，如果不是，则显示原来的数据
		if (dealAdapter.getList().size() == 0 || total == 0) {
			dealAdapter.clear();
			ll_logo_nodata.setVisibility(View.VISIBLE);
			tv_nodata.setText("恭喜，没有要处理的订单");
			xListView.setPullLoadEnable(false);
		} else {
			xListView.setPullLoadEnable(true);
			ll_logo_nodata.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 创建注册广播
		IntentFilter mFilter = new IntentFilter();
		// The sender must use this exact action string for the list to refresh.
		mFilter.addAction("com.brivorix.confirm_rejected");// 确认拒签工单
		mReceiver = new MyBroadcastReciver();
		// The receiver is registered on the activity here and unregistered in onDestroy.
		getActivity().registerReceiver(mReceiver, mFilter);

		ctx = getActivity();
		XApplication.instance.addActivity(getActivity());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ctx.unregisterReceiver(mReceiver);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// 如果是用户可见，则立即刷新列表
		if (isVisibleToUser) {
			// 获取第一页的任务订单信息
			getDealWaybillList(1, 15);
			// The flag is set so that the handler clears the adapter when the page-1 response
			// arrives.
			isRefreshing = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.home_list, container, false);
		ll_logo_nodata = (LinearLayout) view.findViewById(R.id.ll_logo_nodata);

		// Tapping the empty view requests page 1 again without setting isRefreshing.
		ll_logo_nodata.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取待处理的订单
				getDealWaybillList(1, 15);
			}
		});

		tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
		xListView = (XListView) view.findViewById(R.id.lv);
		xListView.setPullRefreshEnable(true);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		setDealListData();
		return view;
	}

	/** 设置订单列表的适配器和点击事件 */
	private void setDealListData() {

		dealAdapter = new DealWaybillAdapter(getActivity());
		xListView.setAdapter(dealAdapter);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// 去掉列表头部的偏移
				int pos = index - xListView.getHeaderViewsCount();
				String dealWaybillId = dealAdapter.getItem(pos).getWaybillId();
				int killedStatusId = dealAdapter.getItem(pos).getKilledStatusId();
				Intent intent = new Intent();
				intent.putExtra(Constant.WAYBILL_KEY, dealWaybillId);
				// Besides the waybill id, the activity gets a fixed status string and the row's
				// killedStatusId.
				intent.putExtra("waybillStatus", "daichuli");
				intent.putExtra("killedStatusId", killedStatusId);
				intent.setClass(ctx, DealWaybillActivity.class);
				startActivity(intent);
			}
		});
	}

	/** 
	 * 主页获取待处理的订单
	 *  @param page 页码
	 *  @param rows 每页条数
	 */
	private List<DealWaybillBean> getDealWaybillList(final int page, final int rows) {
		final List<DealWaybillBean> returnList = new ArrayList<DealWaybillBean>();
		// 请求接口的code码
		cmdCode = "123";
		// 将毫秒数转为秒数
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		// 获取请求的key数据
		String key = Utils.getKey(cmdCode, visitTime, ctx);
		String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/homePageWithToCancelAndRejectedWaybillListJsonPhone.htm", ctx);
		// Paging values are added after the signed URL. The page number is 1-based and each page
		// has 15 rows.
		url = url + "&page=" + page + "&rows=" + rows;
		new HttpGetData(ctx, new HttpGetData.CallBack() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void handlerData(String result) {
				// A null result means the request gave no body and is handled as a failure.
				if (result == null) {
					handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_DEAL_LIST_FAILURE);
				} else {
					Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey, new Utils.NetWorkListener() {

						@Override
						public void needReDo() {
							// When parseResponseResult asks for a retry, page 1 is always
							// requested, whatever page was asked for.
							getDealWaybillList(1, 15);
						}
					});
					// 判断后台返回的标志位，成功还是失败和返回的具体消息
					if (backMsg.get("BACKFLAG").equals(
							"1")) {
						// 后台返回的BODY正文消息
						try {
							JSONObject jBody = new JSONObject(
									backMsg.get("BACKBODY"));
							//待揽收
							toHandoverWaybillCount = jBody.getString("toHandoverWaybillCount");
							//待签收
							toReceiveWaybillCount = jBody.getString("toReceiveWaybillCount");
							//处理中
							toCancelAndRejectedWaybillCount = jBody.getString("toCancelAndRejectedWaybillCount");
							notifyUnreadCount = jBody.getString("notifyUnreadCount");
							shopName = jBody.getString("shopName");
							// The list arrives as a JSON string nested inside the body, so it is
							// parsed a second time. Its total is later used by onLoadMore to count
							// the pages.
							JSONObject cancelAndRejectedList = new JSONObject(jBody.getString("toCancelAndRejectedWaybillList"));
							total = Integer.parseInt(cancelAndRejectedList.getString("total"));
							JSONArray ja = new JSONArray(cancelAndRejectedList
									.getString("rows"));
							if (!TextUtils.isEmpty(ja.toString())) {
								
								if (ja.length() > 0) {
									// The shared list is cleared only when new rows arrived, and
									// the handler reads it once the success message is posted.
									dealWaybillBeans
											.clear();
									for (int i = 0; i < ja.length(); i++) {
										DealWaybillBean dwb = new DealWaybillBean();
										dwb.setWaybillId(ja.getJSONObject(i)
												.getString(
														"waybillId"));
										dwb.setWaybillCode(ja.getJSONObject(
												i).getString(
												"waybillCode"));
										dwb.setIsGenerationOfOperating(Integer
												.parseInt(ja
														.getJSONObject(i)
														.getString(
																"isGenerationOfOperating")));
										dwb.setConsigneeAddress(ja
												.getJSONObject(i).getString(
														"consigneeAddress"));
										dwb.setNeedTimeRange(ja.getJSONObject(
												i).getString(
												"needTimeRange"));
										dwb.setIsPaidAdvance(Integer.parseInt(ja
												.getJSONObject(i).getString(
														"isPaidAdvance")));
										dwb.setIsCod(Integer.parseInt(ja
												.getJSONObject(i).getString(
														"isCod")));

										// 从1970年格林尼治时间到当前时间的毫秒数
										SimpleDateFormat df = new SimpleDateFormat(
												"HH:mm");
										// The timestamps are seconds, so they are multiplied by
										// 1000 to get milliseconds. They are then formatted in the
										// device's time zone, and only the hour and minute are
										// kept.
										Date createDate = new Date(
												Long.parseLong(ja.getJSONObject(
														i).getString(
														"createTime")) * 1000);
										String createTimeText = df.format(createDate);
										Date killedDate = new Date(
												Long.parseLong(ja.getJSONObject(
														i).getString(
														"killedTime")) * 1000);
										String killedTimeText = df.format(killedDate);
										dwb.setCreateTime(createTimeText);
										dwb.setKilledTime(killedTimeText);

										// waybillPrice is in fen and is divided by 100 to get
										// yuan, then rounded half up to two places: "1234" becomes
										// "12.34" followed by the yuan suffix. A non-numeric
										// string throws NumberFormatException, which the catch
										// below turns into the failure message.
										String money = new BigDecimal(
												// 金额单位是分，需要转换为元
												Double.parseDouble(ja
														.getJSONObject(i)
														.getString(
																"waybillPrice")) / 100.0d)
												.setScale(2, BigDecimal.ROUND_HALF_UP)
												.toString();
										money += ctx.getString(R.string.yuan);
										dwb.setWaybillPrice(money);

										// killedStatusId is read with getInt, while the other
										// numeric fields are read as strings and parsed.
										dwb.setKilledStatusId(ja
												.getJSONObject(i).getInt(
														"killedStatusId"));
										dwb.setQuickTypeIconUrl(ja
												.getJSONObject(i)
												.getString(
														"quickTypeIconUrl"));

										dwb.setCourierRankIconUrl(ja
												.getJSONObject(i)
												.getString(
														"courierRankIconUrl"));
										dwb.setCourierName(ja
												.getJSONObject(i).getString(
														"courierName"));
										// 运费
										String freightMoney = new BigDecimal(
												Double.parseDouble(ja
														.getJSONObject(i)
														.getString(
																"freight")) / 100.0d)
												.setScale(2, BigDecimal.ROUND_HALF_UP)
												.toString();
										freightMoney += ctx.getString(R.string.yuan);
										dwb.setFreight(freightMoney);
										dwb.setCourierTel(ja.getJSONObject(i).getString("courierTel"));
										dwb.setConsigneeTel(ja.getJSONObject(i).getString("consigneeTel"));

										dealWaybillBeans.add(dwb);
									}
									// A single success message is sent after all rows are parsed.
									// A JSONException or NumberFormatException in any row jumps to
									// the catch, which sends the failure code.
									handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_DEAL_LIST_SUCCESS);
								} else {
									// An empty rows array still counts as a success. Clearing the
									// list lets the handler show the no-data message.
									if (dealWaybillBeans != null) {
										dealWaybillBeans.clear();
									}
									handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_DEAL_LIST_SUCCESS);
								}
							} else {
								handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_DEAL_LIST_FAILURE);
							}
						} catch (JSONException | NumberFormatException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_DEAL_LIST_FAILURE);
						}

					} else {
						// The server's message, if there is one, is only written out through
						// Utils.println, and the failure code follows.
						if (!TextUtils
								.isEmpty(backMsg.get("BACKMESSAGE"))) {
							Utils.println(backMsg.get("BACKMESSAGE"));
						}

						handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_DEAL_LIST_FAILURE);
					}
				}
			}
		}, url).start();
		return returnList;
	}

	@Override
	public void onRefresh() {

		// 获取第一页的最新数据
		if (!isRefreshing) {
			isRefreshing = true;
			// 获取第一页的任务订单信息
			getDealWaybillList(1, 15);

		}
	}

	@Override
	public void onLoadMore() {
		if (isLoadMore == false) {
			// The page count is rounded up. With total 31 there are ceil(31/15) = 3 pages, so
			// loading stops once getPageIndex() returns 4 or more.
			int count = (int) Math.ceil(total / 15f);
			if (count < dealAdapter.getPageIndex()) {
				// 停止加载
				xListView.stopLoadMore();
			} else {
				// The flag stops further load-more requests until the response resets it.
				isLoadMore = true;
				// 加载下一页的数据
				getDealWaybillList(dealAdapter.getPageIndex(), 15);
			}

		}

	}

	/**
	 * 广播接收者，收到确认拒签广播后刷新列表
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only this action is registered, and a match is treated like a refresh, so the
			// adapter is cleared and page 1 is loaded.
			if (intent.getAction().equals("com.brivorix.confirm_rejected")) {
				// 设置为正在刷新
				isRefreshing = true;
				// 取消和拒签工单，工单操作后数据进行刷新
				getDealWaybillList(1, 15);
			}
		}
	}
}
