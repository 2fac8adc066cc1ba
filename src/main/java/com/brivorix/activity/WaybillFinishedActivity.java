/*
 * Shows a paged, pull-to-refresh list of finished waybills fetched from a server. onCreate builds
 * the views and asks for page 1 of 15 rows, and onRefresh, onLoadMore and a tap on the no-data
 * view call fillData again. The HTTP callback in fillData parses the JSON rows into the shared
 * bean list and total, then posts messages to a Handler. The Handler feeds the adapter, stops the
 * list spinners, clears the busy flags and toggles the no-data view and pull-to-load. Tapping a
 * row opens a detail screen or a deal screen, chosen by the row's state.
 */
package com.brivorix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.adapter.DealingWaybillAdapter;
import com.brivorix.aplication.XApplication;
import com.brivorix.bean.DealingWaybillBean;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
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

/**
 * @Description 已完成的运单
 */
public class WaybillFinishedActivity extends FragmentActivity implements
		XListView.IXListViewListener, View.OnClickListener {

	private Context mContext;

	private ImageView iv_back;
	private TextView tv_title;
	private XListView xListView;// 自定义ListView
	private DealingWaybillAdapter dealAdapter;// 运单列表的适配器
	private List<DealingWaybillBean> dealWaybillBeans = new ArrayList<DealingWaybillBean>();// 运单的Bean集合
	private LinearLayout ll_logo_nodata;
	private TextView tv_nodata;

	private String[] dealStates = new String[] { "已取消", "已拒收", "已完成", "已取消",
			"已拒收", "已完成", };

	/**
	 * Busy flags set by onRefresh and onLoadMore so a repeated pull starts no second request; both
	 * handler cases clear them, and isRefreshing also tells the success case to clear the adapter
	 * first.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadMore = false;
	/**
	 * Overall row count from the last successful response, not the size of one page; onLoadMore
	 * turns it into a page limit and the fail case reads it to choose the empty view.
	 */
	private int total;

	/**
	 * Rewritten by each fillData call and read by its callback to decode the response, so they
	 * hold the values of the latest request.
	 */
	private String cmdCode;
	private long visitTime;
	private String resultKey;

	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		XApplication.instance.addActivity(this);
		setContentView(R.layout.waybill_finished_activity);
		mContext = this;
		initView();
		initListView();
		// The first load leaves isRefreshing false, so the success case does not clear the adapter
		// before handing it page 1.
		fillData(1, 15);
	}

	public void initView() {
		// The list, the empty view and its text sit inside the waybill_finished_listview container
		// and are looked up within it; the back button and title are looked up within
		// waybill_finished_title the same way.
		xListView = (XListView) findViewById(R.id.waybill_finished_listview)
				.findViewById(R.id.lv);
		ll_logo_nodata = (LinearLayout) findViewById(
				R.id.waybill_finished_listview)
				.findViewById(R.id.ll_logo_nodata);
		tv_nodata = (TextView) findViewById(R.id.waybill_finished_listview)
				.findViewById(R.id.tv_nodata);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		xListView.setXListViewListener(this);
		// Tapping the empty view reloads page 1 through onClick.
		ll_logo_nodata.setOnClickListener(this);

		iv_back = (ImageView) findViewById(R.id.waybill_finished_title)
				.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.waybill_finished_title)
				.findViewById(R.id.tv_title);
		tv_title.setText("已完成的订单");
	}

	public void initListView() {
		dealAdapter = new DealingWaybillAdapter(getApplicationContext());
		xListView.setAdapter(dealAdapter);

		// 已签收的跳转到运单详情界面，其余跳转到处理运单界面
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position counts the list's header rows, so with one header a tap on
				// the first waybill gives position 1 and pos 0.
				int pos = position - xListView.getHeaderViewsCount();
				String waybillId = dealAdapter.getItem(pos).getWaybillId();
				String dealState = dealAdapter.getItem(pos).getDealState();
				Intent intent = new Intent();
				// fillData stores this same string only for status 10, so only those rows open the
				// detail screen.
				if (dealState.equals(mContext.getString(R.string.signed))) {
					intent.setClass(getApplicationContext(),
							WaybillDetailActivity.class);
					intent.putExtra(Constant.WAYBILL_KEY, waybillId);
					intent.putExtra(Constant.STATE, dealState);
					intent.putExtra("STATUS", "finished");
				} else {
					intent.setClass(getApplicationContext(),
							DealWaybillActivity.class);
					intent.putExtra(Constant.WAYBILL_KEY, waybillId);
					intent.putExtra(Constant.STATE, dealState);
					intent.putExtra("STATUS", "finished");
				}
				startActivity(intent);
			}
		});
	}

	// 获取网络数据
	private void fillData(int page, int rows) {
		cmdCode = "123";
		// Seconds, not milliseconds: 12345678 ms gives 12345.
		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, mContext);
		// 获取加密数据
		String key = Utils.getKey(cmdCode, visitTime, mContext);
		// Page and size go on as query parameters, e.g. page 2 appends "&page=2&rows=15".
		String url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/hasEndWaybillListJsonPhone.htm", mContext)
				+ "&page=" + page + "&rows=" + rows;
		LogUtil.d(url);
		new HttpGetData(mContext, new HttpGetData.CallBack() {

			@Override
			public void handlerData(String result) {
				LogUtil.d("-----RESPONSE------" + result);
				Map<String, String> backMsg = Utils.parseResponseResult(
						mContext, result, cmdCode, visitTime, resultKey);

				// Only a BACKFLAG of "1" is parsed; any other response sends just the message
				// further down.
				if (backMsg.get("BACKFLAG").equals("1")) {
					String body = backMsg.get("BACKBODY");
					try {
						JSONObject jsonBody = new JSONObject(body);
						JSONObject listJson = new JSONObject(
								jsonBody.getString("hasEndWaybillList"));

						total = Integer.parseInt(listJson.getString("total"));

						JSONArray ja = new JSONArray(listJson.getString("rows"));
						// The bean list holds one page at a time and is handed to the adapter in
						// case HANDLER_GET_FINISHED_WAYBILL_LIST, so it is cleared before each
						// page is parsed; an empty page
						// leaves it empty, and message HANDLER_GET_FINISHED_WAYBILL_LIST is still
						// sent below.
						dealWaybillBeans.clear();
						if (!TextUtils.isEmpty(ja.toString())
								&& ja.length() > 0) {
							for (int i = 0; i < ja.length(); i++) {
								DealingWaybillBean dwb = new DealingWaybillBean();
								String waybillMoney = ja.getJSONObject(i)
										.getString("waybillPrice");
								// The server price is divided by 100 and rounded half-up to two
								// places: "250" gives 2.5, printed as "2.50" plus the yuan suffix.
								String waybillAmount = new BigDecimal(
										Double.parseDouble(waybillMoney) / 100)
										.setScale(2, BigDecimal.ROUND_HALF_UP)
										.toString()
										+ mContext.getString(R.string.yuan);
								// The server sends seconds, and Date needs milliseconds.
								long sendBillTime = ja.getJSONObject(i)
										.getLong("createTime") * 1000;
								long finishedTime = 0;
								// isNull is true for a missing or null key, so finishedTime stays
								// 0 and the finish text stays empty.
								if (!ja.getJSONObject(i).isNull("receivingTime")) {
									finishedTime = ja.getJSONObject(i)
											.getLong("receivingTime") * 1000;
								}
								Date sendDate = new Date(sendBillTime);
								SimpleDateFormat dateFm = new SimpleDateFormat(
										"yyyy年MM月dd日 HH:mm");
								String sendTime = dateFm.format(sendDate);
								String finishTime = "";
								if (finishedTime > 0) {
									Date finishDate = new Date(finishedTime);
									finishTime = dateFm.format(finishDate);
								}
								String consigneeAddress = ja.getJSONObject(i)
										.getString("consigneeAddress");
								int status = ja.getJSONObject(i).getInt(
										"status");
								String dealState = "";
								// Status codes not in 10, 12, 14 or 16 leave dealState empty: no seal,
								// and the row opens the deal screen.
								if (status == 10) {
									dealState = mContext
											.getString(R.string.signed);
								}else if (status == 12) {
									dealState = mContext
											.getString(R.string.canceled);
								} else if (status == 14) {
									dealState = mContext
											.getString(R.string.refused);
								} else if (status == 16) {
									dealState = mContext
											.getString(R.string.closed);
								}
								String waybillId = ja.getJSONObject(i)
										.getString("waybillId");
								String waybillCode = ja.getJSONObject(i)
										.getString("waybillCode");
								dwb.setWaybillMoney(waybillAmount);
								dwb.setSendBillTime(sendTime);
								dwb.setFinishedTime(finishTime);
								dwb.setConsigneeAddress(consigneeAddress);
								dwb.setDealState(dealState);
								dwb.setWaybillId(waybillId);
								dwb.setWaybillCode(waybillCode);
								dealWaybillBeans.add(dwb);
							}
						}
						// Queued before the message sent below, so the Handler fills the adapter
						// first and the fail case then sees the updated list size.
						handler.sendEmptyMessage(Constant.HANDLER_GET_FINISHED_WAYBILL_LIST);
					} catch (JSONException e) {
						// A malformed body skips the success message, but the message below still
						// stops the spinners.
						e.printStackTrace();
					}
					LogUtil.d("------------success--------------");
				}
				// Message HANDLER_GET_FINISHED_WAYBILL_LIST_FAIL is sent after every response, on
				// success or failure, so the refresh
				// and load-more spinners always stop and the two busy flags are reset.
				Message msg = handler.obtainMessage();
				msg.what = Constant.HANDLER_GET_FINISHED_WAYBILL_LIST_FAIL;
				if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
					msg.obj = backMsg.get("BACKMESSAGE");
				}
				handler.sendMessage(msg);
			}
		}, url).start();

	}

	/**
	 * Created with the activity, so every view change from the network callback runs here on that
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constant.HANDLER_GET_FINISHED_WAYBILL_LIST_FAIL:
				// The toast appears only when there is no connection; other failures show no text.
				if (!Utils.isConnect(WaybillFinishedActivity.this.mContext)) {
					Utils.toastShow(WaybillFinishedActivity.this.mContext,
							"网络连接被断开，请先连接网络");
				}
				xListView.stopLoadMore();
				xListView.stopRefresh();
				WaybillFinishedActivity.this.isLoadMore = false;
				WaybillFinishedActivity.this.isRefreshing = false;
				// The empty view shows when the adapter holds no rows or the server reported a
				// total of 0, and pull-to-load is turned off with it.
				if (dealAdapter.getList().size() == 0 || total == 0) {
					ll_logo_nodata.setVisibility(View.VISIBLE);
					tv_nodata.setText("暂无已完结订单");
					xListView.setPullLoadEnable(false);
				} else {
					xListView.setPullLoadEnable(true);
					ll_logo_nodata.setVisibility(View.GONE);
				}
				break;
			case Constant.HANDLER_GET_FINISHED_WAYBILL_LIST:
				ll_logo_nodata.setVisibility(View.GONE);
				// Only a pull-to-refresh clears the adapter first; a load-more or first load hands
				// it the new page without clearing.
				if (isRefreshing)
					dealAdapter.clear();
				dealAdapter.refresh(dealWaybillBeans);
				xListView.stopLoadMore();
				xListView.stopRefresh();
				WaybillFinishedActivity.this.isLoadMore = false;
				WaybillFinishedActivity.this.isRefreshing = false;
				// An empty page turns off pull-to-load.
				if (dealWaybillBeans.size() == 0) {
					xListView.setPullLoadEnable(false);
				} else {
					xListView.setPullLoadEnable(true);
				}
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// A refresh is ignored while one is still pending.
		if (!isRefreshing) {
			isRefreshing = true;
			fillData(1, 15);
		}
	}

	@Override
	public void onLoadMore() {
		if (!isLoadMore) {
			// With total 31, ceil(31/15f) is 3, so page index 3 is fetched and page index 4 just
			// stops the spinner.
			if (Math.ceil(total / 15f) < dealAdapter.getPageIndex()) {
				xListView.stopLoadMore();
			} else {
				isLoadMore = true;
				fillData(dealAdapter.getPageIndex(), 15);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_logo_nodata:
			// Reloads page 1 without setting isRefreshing, so the adapter is not cleared before
			// the new rows arrive.
			fillData(1, 15);
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
}
