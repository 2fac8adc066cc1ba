/*
 * Shows the paged list of waybills waiting for pickup and fills the shared header counters on the
 * main screen. Each reload asks the server for one page, at page 1 with 15 rows for a full
 * refresh. The response callback parses the counters and rows into fields and then posts a success
 * or failure message. The handler then applies that state to the adapter, the pull-to-refresh list
 * and the empty-state view. The isRefreshing and isLoadMore flags are set before a request and
 * cleared when the handler applies the result, and they decide whether the adapter is cleared
 * first.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.activity.WaybillDetailActivity;
import com.brivorix.adapter.HandoverWaybillAdapter;
import com.brivorix.aplication.XApplication;
import com.brivorix.bean.HandoverWaybillBean;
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

/**
 * 待揽收界面
 */
public class HandoverWaybillFragment extends Fragment implements XListView.IXListViewListener {

    private final String TAG = Fragment.class.getSimpleName();
    private Context ctx;

    /**
     * Filled again from each response page: it is cleared before the new rows are added and then
     * handed to the adapter in handlerListSuccess, so it holds only the most recent page.
     */
    private List<HandoverWaybillBean> handoverWaybillBeans = new ArrayList<HandoverWaybillBean>();

    /**
     * Counters keep the server's text form and start at "0", so the header shows (0) before the
     * first response and notifyUnreadCount can be parsed as an integer.
     */
    private String toHandoverWaybillCount = "0";
    private String toReceiveWaybillCount = "0";
    private String toCancelAndRejectedWaybillCount = "0";
    private String notifyUnreadCount = "0";
    private String shopName;
    private ImageView iv_logo_watermark;
    private LinearLayout ll_logo_nodata;
    private TextView tv_nodata;
    /**
     * Created with the fragment, so the instance registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private MyBroadcastReciver receiver = new MyBroadcastReciver();


    /**
     * Runs on the handler's thread after the callback has stored the counters and beans, and
     * copies that state into the static header views of FragmentMain and into Constant.shopName.
     */
    public void handlerListSuccess() {
        FragmentMain.tv_dailanshou.setText((Html.fromHtml("待揽收(<font color=#fc6605>" + toHandoverWaybillCount + "</font>)")));
        FragmentMain.tv_daiqianshou.setText((Html.fromHtml("待签收(<font color=#fc6605>" + toReceiveWaybillCount + "</font>)")));
        FragmentMain.tv_daichuli.setText((Html.fromHtml("处理中(<font color=#fc6605>" + toCancelAndRejectedWaybillCount + "</font>)")));
        FragmentMain.tv_main_biz_name.setText(shopName);
        Constant.shopName = shopName;
        // Badge rule: "0" or less hides it, "42" shows 42, and "150" shows "99+" so the text fits
        // the badge.
        if (Integer.parseInt(notifyUnreadCount) > 0 && Integer.parseInt(notifyUnreadCount) <= 99) {
            FragmentMain.unReadView.setVisibility(View.VISIBLE);
            FragmentMain.unReadView.setText(notifyUnreadCount);
        } else if (Integer.parseInt(notifyUnreadCount) > 99) {
            FragmentMain.unReadView.setVisibility(View.VISIBLE);
            FragmentMain.unReadView.setText("99+");
        } else {
            FragmentMain.unReadView.setVisibility(View.GONE);
        }

        // Only a refresh clears the adapter first; for a load-more the new page goes to the
        // adapter without clearing what is already shown.
        if (isRefreshing) {
            handoverAdapter.clear();
        }
        handoverAdapter.refresh(handoverWaybillBeans);
        xListView.stopLoadMore();
        xListView.stopRefresh();
        // Clearing both flags here lets the next pull gesture start a new request, because
        // onRefresh and onLoadMore ignore gestures while their flag is set.
        isLoadMore = false;
        isRefreshing = false;

        // An empty page shows the empty-state prompt and turns off load-more, because no further
        // page can be fetched.
        if (handoverWaybillBeans.size() == 0) {
            ll_logo_nodata.setVisibility(View.VISIBLE);
            tv_nodata.setText("暂无订单信息，赶快发布新订单吧");
            xListView.setPullLoadEnable(false);
        } else {
            ll_logo_nodata.setVisibility(View.GONE);
            xListView.setPullLoadEnable(true);
        }
    }

    /**
     * On failure the rows already shown are kept, unless the adapter is empty or the last known
     * total is 0; in that case the list is cleared and the empty-state prompt is shown.
     */
    private void handlerListFailure() {
        xListView.stopLoadMore();
        xListView.stopRefresh();
        isLoadMore = false;
        isRefreshing = false;
        if (handoverAdapter.getList().size() == 0 || total == 0) {
            handoverAdapter.clear();
            ll_logo_nodata.setVisibility(View.VISIBLE);
            tv_nodata.setText("暂无订单信息，赶快发布新订单吧");
            xListView.setPullLoadEnable(false);
        } else {
            xListView.setPullLoadEnable(true);
            ll_logo_nodata.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of the four actions leads to the same reload of page 1, handled in
        // MyBroadcastReciver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivorix.action.fastsended");
        intentFilter.addAction("com.brivorix.action.refresh");
        intentFilter.addAction("canceled");
        intentFilter.addAction("com.brivorix.action.sended");
        getActivity().registerReceiver(receiver, intentFilter);
        ctx = getActivity();
        XApplication.instance.addActivity(getActivity());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through ctx, the same activity the receiver was registered on in onCreate.
        if (receiver != null) ctx.unregisterReceiver(receiver);
    }


    /**
     * Network callbacks post HANDLER_WAYBILL_HANDOVER_LIST_SUCCESS for success and
     * HANDLER_WAYBILL_HANDOVER_LIST_FAILURE for failure, so the list and counters are
     * only updated on the thread that owns this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constant.HANDLER_WAYBILL_HANDOVER_LIST_SUCCESS:
                    handlerListSuccess();
                    break;
                case Constant.HANDLER_WAYBILL_HANDOVER_LIST_FAILURE:
                    handlerListFailure();
                    break;
            }
        }
    };


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible, as when a pager shows this page, marks a refresh so the adapter is
        // cleared and page 1 replaces the current rows.
        if (isVisibleToUser) {
            isRefreshing = true;
            getHandoverWaybillList(1, 15);
        }
    }


    /**
     * fragment初始化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "TestFragment-----onCreateView");
        View view = inflater.inflate(R.layout.home_list, container, false);
        iv_logo_watermark = (ImageView) view.findViewById(R.id.iv_logo_watermark);
        ll_logo_nodata = (LinearLayout) view.findViewById(R.id.ll_logo_nodata);
        ll_logo_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty-state area asks for page 1 again.
                getHandoverWaybillList(1, 15);
            }
        });
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        xListView = (XListView) view.findViewById(R.id.lv);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(true);
        xListView.setXListViewListener(this);
        // Must run after xListView has been found, because it installs the adapter and item click
        // listener on it.
        setHandoverListData();
        return view;
    }


    /**
     * 参数
     */
    private String cmdCode;
    /**
     * The response callback passes these fields to Utils.parseResponseResult, so they must still
     * hold the values used to build this request's URL when the response is parsed.
     */
    private String resultKey;
    private long visitTime;

    /**
     * 待揽收列表
     *
     * @param page 分页索引
     * @param rows 分页大小
     */

    private List<HandoverWaybillBean> getHandoverWaybillList(int page, int rows) {
        List<HandoverWaybillBean> returnList = new ArrayList<HandoverWaybillBean>();

        cmdCode = "123";
        // 访问时间，单位为秒
        visitTime = System.currentTimeMillis() / 1000;
        // Both the result key and the request key come from the same cmdCode and visitTime, which
        // ties the response check to this request.
        resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);

        String key = Utils.getKey(cmdCode, visitTime, ctx);
        String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/homePageWithToHandoverWaybillListJsonPhone.htm", ctx);
        // Paging goes on the query string, so page 1 with 15 rows asks for the first 15 waybills.
        url = url + "&page=" + page + "&rows=" + rows;

        Utils.println(TAG + url);
        HttpGetData httpGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {

            @SuppressLint("SimpleDateFormat")
            @Override
            public void handlerData(String result) {
                Utils.println(TAG + "——RESPONSE——" + result);
                // A null result, with no body at all, goes straight to the failure path without
                // parsing.
                if (result == null) {
                    handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_HANDOVER_LIST_FAILURE);
                } else {
                    Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey, new Utils.NetWorkListener() {
                        @Override
                        public void needReDo() {
                            // When the parser asks for a redo, the request is issued again for
                            // page 1 with 15 rows.
                            getHandoverWaybillList(1, 15);
                        }
                    });

                    // Only a BACKFLAG of "1" is parsed as a list; any other flag goes to the
                    // failure path and logs BACKMESSAGE when there is one.
                    if (backMsg.get("BACKFLAG").equals("1")) {
                        try {
                            JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
                            toHandoverWaybillCount = jBody.getString("toHandoverWaybillCount");   //        待揽收总数量
                            toReceiveWaybillCount = jBody.getString("toReceiveWaybillCount");   //    待签收总数量
                            toCancelAndRejectedWaybillCount = jBody.getString("toCancelAndRejectedWaybillCount");
                            notifyUnreadCount = jBody.getString("notifyUnreadCount");
                            System.out.println(notifyUnreadCount + "--------------------");
                            shopName = jBody.getString("shopName");
                            // The list is nested as a JSON string inside the body, so it is parsed
                            // a second time to reach total and rows.
                            JSONObject waybillListJson = new JSONObject(jBody.getString("toHandoverWaybillList"));

                            // total is kept for onLoadMore's page count and for
                            // handlerListFailure's empty check.
                            total = Integer.parseInt(waybillListJson.getString("total"));
                            JSONArray rowArray = new JSONArray(waybillListJson.getString("rows"));
                            if (!TextUtils.isEmpty(rowArray.toString())) {
                                // A zero-length rows array still counts as success after the beans
                                // are cleared, so handlerListSuccess shows the empty-state prompt
                                // instead of leaving old rows.
                                if (rowArray.length() > 0) {
                                    handoverWaybillBeans.clear();
                                    for (int i = 0; i < rowArray.length(); i++) {
                                        HandoverWaybillBean hwb = new HandoverWaybillBean();
                                        hwb.setWaybillId(rowArray.getJSONObject(i).getString("waybillId"));
                                        hwb.setWaybillCode(rowArray.getJSONObject(i).getString("waybillCode"));
                                        hwb.setIsGenerationOfOperating(Integer.parseInt(rowArray.getJSONObject(i).getString("isGenerationOfOperating")));
                                        hwb.setConsigneeAddress(rowArray.getJSONObject(i).getString("consigneeAddress"));
                                        hwb.setNeedTimeRange(rowArray.getJSONObject(i).getString("needTimeRange"));
                                        // freight arrives as an integer count of the smallest
                                        // currency unit; dividing by 100 and rounding half-up to
                                        // two places gives the display amount, e.g. "1250" becomes
                                        // 12.50 followed by the yuan suffix. A non-numeric value
                                        // throws NumberFormatException, which the catch below
                                        // turns into the failure message.
                                        hwb.setFreight((new BigDecimal((Double.parseDouble(rowArray.getJSONObject(i).getString("freight")) / 100)).setScale(2, BigDecimal.ROUND_HALF_UP)) + ctx.getString(R.string.yuan));
                                        hwb.setIsPaidAdvance(Integer.parseInt(rowArray.getJSONObject(i).getString("isPaidAdvance")));
                                        hwb.setIsCod(Integer.parseInt(rowArray.getJSONObject(i).getString("isCod")));
                                        hwb.setStatus(rowArray.getJSONObject(i).getString("status"));
                                        hwb.setCourierName(rowArray.getJSONObject(i).getString("courierName"));
                                        hwb.setCourierTel(rowArray.getJSONObject(i).getString("courierTel"));
                                        // createTime is in seconds and is multiplied by 1000 for
                                        // Date. Only hour and minute in the device time zone are
                                        // kept, so the day is not shown.
                                        SimpleDateFormat dateFm = new SimpleDateFormat("HH:mm");
                                        hwb.setCreateTime(dateFm.format(new Date(rowArray.getJSONObject(i).getLong("createTime") * 1000)));
                                        hwb.setQuickTypeIconUrl(rowArray.getJSONObject(i).getString("quickTypeIconUrl"));
                                        hwb.setCourierRankIconUrl(rowArray.getJSONObject(i).getString("courierRankIconUrl"));
                                        // waybillPrice goes through the same divide-by-100,
                                        // two-place half-up conversion as freight and gets the
                                        // yuan suffix.
                                        String money = (new BigDecimal(Double.parseDouble(rowArray.getJSONObject(i).getString("waybillPrice")) / 100).setScale(2, BigDecimal.ROUND_HALF_UP)) + ctx.getString(R.string.yuan);
                                        hwb.setWaybillPrice(money);
                                        handoverWaybillBeans.add(hwb);
                                    }

                                    // Posted only after every row has parsed, so a bad field in
                                    // any row sends the failure message instead and leaves the
                                    // beans partly filled.
                                    handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_HANDOVER_LIST_SUCCESS);
                                } else {
                                    if (null != handoverWaybillBeans) {
                                        handoverWaybillBeans.clear();
                                    }
                                    handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_HANDOVER_LIST_SUCCESS);
                                }
                            } else {
                                handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_HANDOVER_LIST_FAILURE);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_HANDOVER_LIST_FAILURE);
                        }
                    } else {
                        if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
                            Utils.println(backMsg.get("BACKMESSAGE"));
                        }
                        handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_HANDOVER_LIST_FAILURE);
                    }
                }
            }
        }, url);
        // The request runs after start. The list and counters change only through the handler
        // messages posted from the callback, and returnList is returned as created.
        httpGetData.start();

        return returnList;
    }


    /**
     * 待揽收列表
     */
    private XListView xListView;
    private HandoverWaybillAdapter handoverAdapter;

    private void setHandoverListData() {

        handoverAdapter = new HandoverWaybillAdapter(getActivity());
        xListView.setAdapter(handoverAdapter);
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position includes any header rows, so their count is subtracted to get
                // the adapter index. For example, with one header, tapping position 1 opens
                // adapter item 0.
                int pos = position - xListView.getHeaderViewsCount();
                String waybillId = handoverAdapter.getItem(pos).getWaybillId();
                Intent intent = new Intent();
                intent.putExtra(Constant.WAYBILL_KEY, waybillId);
                // Tells the detail screen that the waybill came from the pending-pickup list.
                intent.putExtra("waybillStatus", "dailanshou");

                intent.setClass(ctx, WaybillDetailActivity.class);
                startActivity(intent);

            }

        });

    }


    private boolean isRefreshing = false;

    @Override
    public void onRefresh() {
        // Ignores a pull while a refresh is already in progress; the flag is cleared in the
        // handler's success or failure path.
        if (!isRefreshing) {
            isRefreshing = true;
            getHandoverWaybillList(1, 15);
        }
    }

    private int total;
    private boolean isLoadMore = false;

    @Override
    public void onLoadMore() {
        if (!isLoadMore) {
            // Page count at 15 rows per page, rounded up. For example, total 40 gives 40 / 15 =
            // 2.67, so 3 pages: an adapter page index of 4 only stops the footer, and a page index
            // of 3 requests that page. With total 0 there are 0 pages, so any page index of 1 or
            // more stops.
            double totalPage = Math.ceil(total / 15.0F);
            if (totalPage < handoverAdapter.getPageIndex()) {
                xListView.stopLoadMore();
            } else {
                isLoadMore = true;
                getHandoverWaybillList(handoverAdapter.getPageIndex(), 15);
            }
        }
    }


    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every listed action forces a refresh of page 1 with 15 rows, the same request used
            // when the page becomes visible.
            String action = intent.getAction();
            //刷新订单信息
            if (action.equals("com.brivorix.action.refresh")) {
                isRefreshing = true;
                getHandoverWaybillList(1, 15);
            } else if (action.equals("canceled")) {
                isRefreshing = true;
                getHandoverWaybillList(1, 15);
            } else if (action.equals("com.brivorix.action.fastsended")) {
                isRefreshing = true;
                getHandoverWaybillList(1, 15);
            } else if (action.equals("com.brivorix.action.sended")) {
                isRefreshing = true;
                getHandoverWaybillList(1, 15);
            }

        }

    }

}
