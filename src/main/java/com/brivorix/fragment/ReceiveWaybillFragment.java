/*
 * Shows a paged, pull-to-refresh list of waybills waiting to be signed, and from the same server
 * response refreshes the shop name, three order counters and an unread-notice badge in
 * FragmentMain's static views. getReveiceWaybillList builds a signed URL and starts an HttpGetData
 * request. Its callback parses the body into the receiveWaybillBeans buffer and the counter
 * fields, then posts a message to handler. The handler either passes the buffer to the adapter or
 * calls receiveWaybillFailure. The isRefreshing and isLoadMore flags are shared by the pull
 * listeners and the handler: they block repeated requests while one is pending and decide whether
 * old rows are cleared.
 */
package com.brivorix.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.brivorix.adapter.ReceiveWaybillAdapter;
import com.brivorix.aplication.XApplication;
import com.brivorix.bean.ReceiveWaybillBean;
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
 * Tab of waiting-to-be-signed waybills. It fetches one page at a time and fills the header
 * counters in FragmentMain from the same response. Network callbacks post messages
 * HANDLER_WAYBILL_RECEIVE_LIST_SUCCESS (data
 * ready) and HANDLER_WAYBILL_RECEIVE_LIST_FAILURE (failure or empty) to the handler, so all view
 * updates happen on the thread that
 * created the handler.
 */
public class ReceiveWaybillFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Takes the simple name of the Fragment base class, not of this class, so every log line and
     * println here is prefixed with "Fragment".
     */
    private final String TAG = (Fragment.class.getSimpleName());

    private XListView xListView;
    private TextView tv_nodata;
    private LinearLayout ll_logo_nodata;
    private Context ctx;
    /**
     * Holds only the rows of the most recent parsed page; each non-empty page clears it first, and
     * the handler hands it to the adapter, which keeps the rows on screen.
     */
    private List<ReceiveWaybillBean> receiveWaybillBeans = new ArrayList<>();
    private ReceiveWaybillAdapter receiveAdapter;
    /**
     * isRefreshing is true while a page-1 request is pending, and the success handler uses it to
     * clear the adapter first; isLoadMore is true while a later page is pending. Both success and
     * failure paths reset them.
     */
    private boolean isRefreshing = false;
    private boolean isLoadMore = false;

    /**
     * Total row count from the last parsed response; it stays 0 until one succeeds and drives both
     * the load-more page limit and the empty-state check on failure.
     */
    private int total;
    /**
     * Counter strings start at "0" and are overwritten only by a parsed response; the success
     * handler writes them into FragmentMain.
     */
    private String toHandoverWaybillCount = "0";
    private String toReceiveWaybillCount = "0";
    private String toCancelAndRejectedWaybillCount = "0";
    private String notifyUnreadCount = "0";
    private String shopName;
    private ImageView iv_logo_watermark;
    /**
     * Command code, request time in seconds and result key of the latest request, kept in fields
     * because the response callback passes them to Utils.parseResponseResult; each new call
     * overwrites them.
     */
    private String cmdCode;
    private long visitTime;
    private String resultKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context for URLs, string lookups and the detail-screen
        // intent.
        ctx = getActivity();
        XApplication.instance.addActivity(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible, page 1 of 15 rows is requested. isRefreshing is set
        // after the request starts, but the result comes back as a message queued on the handler,
        // so it is handled after this method returns and still sees the flag set.
        if (isVisibleToUser) {
            getReveiceWaybillList(1, 15);
            isRefreshing = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        Log.d(TAG, "TestFragment-----onCreateView");
        View view = inflater.inflate(R.layout.home_list, container, false);
        ll_logo_nodata = (LinearLayout) view.findViewById(R.id.ll_logo_nodata);
        // Tapping the empty-state panel requests page 1 of 15 rows again, without changing
        // isRefreshing.
        ll_logo_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReveiceWaybillList(1, 15);
            }
        });
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        xListView = (XListView) view.findViewById(R.id.lv);
        // Both pull directions start enabled; the handler and the failure path later turn
        // pull-to-load off whenever the list is empty.
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(true);
        xListView.setXListViewListener(this);

        // Installs the adapter and item-click listener before the view is returned, so responses
        // handled after this point find receiveAdapter set.
        setReceiveListData();
        return view;
    }

    /**
     * 将秒级时间戳转换成 时:分
     *
     * @param time
     * @return
     */
    public String changeTimeFormat(String time) {

        // time is in seconds since the epoch and is scaled to milliseconds. For example, "3600" is
        // 01:00 UTC, shown in the device zone. A non-numeric value throws NumberFormatException,
        // which the caller's catch turns into the failure message.
        Long data = Long.parseLong(time) * 1000L;
        // A new formatter per call; the pattern keeps only hours 00-23 and minutes, so times on
        // different days look alike.
        SimpleDateFormat dateFm = new SimpleDateFormat("HH:mm");
        Date sendDate = new Date(data);
        String result = dateFm.format(sendDate);
        return result;
    }


    /**
     * Starts an asynchronous fetch of one page, counted from 1, and returns the empty returnList;
     * results reach the screen only through the fields and handler messages.
     */
    public List<ReceiveWaybillBean> getReveiceWaybillList(final int page, final int rows) {
        List<ReceiveWaybillBean> returnList = new ArrayList<>();
        cmdCode = "123";
        // visitTime is whole seconds since the epoch. It and cmdCode feed both Utils.getKey for
        // the URL and Utils.getResultKey, whose value the callback passes back to
        // parseResponseResult.
        visitTime = System.currentTimeMillis() / 1000;
        resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
        String key = Utils.getKey(cmdCode, visitTime, ctx);

        String url = Utils.getMainUrl(key, cmdCode, visitTime,
                "/phone/mddy/homePageWithToReceiveWaybillListJsonPhone.htm", ctx);
        // Paging parameters follow the URL from Utils.getMainUrl; for example, page 2 adds
        // "&page=2&rows=15".
        url += "&page=" + page + "&rows=" + rows;
        Utils.println(TAG + url);
        HttpGetData httpGetData = new HttpGetData(ctx, new HttpGetData.CallBack() {
            @Override
            public void handlerData(String s) {
                Utils.println(TAG + "——RESPONSE——" + s);
                // A null body goes straight to the failure path without parsing.
                if (s == null) {
                    handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_RECEIVE_LIST_FAILURE);
                    return;
                }
                // The returned map is read by the keys BACKFLAG, BACKBODY and BACKMESSAGE; when
                // needReDo is called, page 1 is requested again whatever page this call asked for.
                Map<String, String> backMsg = Utils.parseResponseResult(ctx, s, cmdCode, visitTime,
                        resultKey, new Utils
                                .NetWorkListener() {
                            @Override
                            public void needReDo() {
                                getReveiceWaybillList(1, 15);
                            }
                        });
                // Only a BACKFLAG of "1" leads to parsing; it is read without a null check, so the
                // map must contain it.
                if (backMsg.get("BACKFLAG").equals("1")) {
                    try {
                        JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));

                        // All five header values are read before the list, so a body missing any
                        // of them raises JSONException and nothing from it is shown.
                        toHandoverWaybillCount = jBody.getString("toHandoverWaybillCount");
                        toReceiveWaybillCount = jBody.getString("toReceiveWaybillCount");
                        toCancelAndRejectedWaybillCount = jBody.getString
                                ("toCancelAndRejectedWaybillCount");
                        notifyUnreadCount = jBody.getString("notifyUnreadCount");
                        shopName = jBody.getString("shopName");

                        JSONObject receiveList = new JSONObject(jBody.getString
                                ("toReceiveWaybillList"));
                        // total must be an integer string; anything else raises
                        // NumberFormatException and takes the failure path.
                        total = Integer.parseInt(receiveList.getString("total"));
                        JSONArray waybillArray = new JSONArray(receiveList.getString("rows"));

                        if (!TextUtils.isEmpty(waybillArray.toString())) {
                            if (waybillArray.length() > 0) {
                                // The buffer is cleared only when the page has rows. Rows are then
                                // parsed in order and appended, so an error partway through leaves
                                // a partial page in the buffer, which the failure path does not
                                // display.
                                receiveWaybillBeans.clear();
                                for (int i = 0; i < waybillArray.length(); i++) {
                                    ReceiveWaybillBean rwb = new ReceiveWaybillBean();
                                    rwb.setWaybillId(waybillArray.getJSONObject(i).getString
                                            ("waybillId"));
                                    rwb.setWaybillCode(waybillArray.getJSONObject(i).getString
                                            ("waybillCode"));
                                    // isGenerationOfOperating, isPaidAdvance and isCod come as
                                    // strings and are parsed to int; one non-numeric value fails
                                    // the whole page.
                                    rwb.setIsGenerationOfOperating(Integer.parseInt(waybillArray
                                            .getJSONObject(i).getString
                                                    ("isGenerationOfOperating")));
                                    rwb.setConsigneeAddress(waybillArray.getJSONObject(i)
                                            .getString("consigneeAddress"));
                                    rwb.setNeedTimeRange(waybillArray.getJSONObject(i).getString
                                            ("needTimeRange"));
                                    // freight is divided by 100, rounded half-up to two places and
                                    // suffixed with R.string.yuan; "1234" becomes 12.34 and "5"
                                    // becomes 0.05 before the suffix.
                                    BigDecimal bdFreight = new BigDecimal(Double.parseDouble
                                            (waybillArray.getJSONObject(i).getString("freight"))
                                            / 100);
                                    rwb.setFreight(bdFreight.setScale(2, BigDecimal.ROUND_HALF_UP)
                                            .toString() +
                                            ctx.getString(R.string.yuan));
                                    rwb.setIsPaidAdvance(Integer.parseInt(waybillArray
                                            .getJSONObject(i).getString("isPaidAdvance")));
                                    rwb.setIsCod(Integer.parseInt(waybillArray.getJSONObject(i)
                                            .getString("isCod")));
                                    rwb.setCourierName(waybillArray.getJSONObject(i).getString
                                            ("courierName"));
                                    rwb.setCourierTel(waybillArray.getJSONObject(i).getString
                                            ("courierTel"));

                                    // collectionTime goes through changeTimeFormat, while
                                    // createTime below is read as a long and formatted inline;
                                    // both end up as HH:mm text.
                                    String collectionTime = changeTimeFormat(waybillArray
                                            .getJSONObject(i).getString("collectionTime"));
                                    rwb.setCollectionTime(collectionTime);
                                    // waybillPrice is scaled like freight: "250" gives 2.50 plus
                                    // the yuan suffix.
                                    BigDecimal bdPrice = new BigDecimal(Double.parseDouble
                                            (waybillArray.getJSONObject(i).getString
                                                    ("waybillPrice")) / 100);
                                    String money = bdPrice.setScale(2, BigDecimal.ROUND_HALF_UP)
                                            .toString() +
                                            ctx.getString(R.string.yuan);
                                    rwb.setWaybillPrice(money);

                                    SimpleDateFormat dateFm = new SimpleDateFormat("HH:mm");
                                    rwb.setCreateTime(dateFm.format(new Date(waybillArray
                                            .getJSONObject(i).getLong("createTime") * 1000)));
                                    rwb.setQuickTypeIconUrl(waybillArray.getJSONObject(i)
                                            .getString("quickTypeIconUrl"));
                                    rwb.setCourierRankIconUrl(waybillArray.getJSONObject(i)
                                            .getString("courierRankIconUrl"));
                                    Log.i(TAG, "--------------------------");
                                    receiveWaybillBeans.add(rwb);
                                }
                                // Posted once, after every row of the page is parsed.
                                handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_RECEIVE_LIST_SUCCESS);
                            } else {
                                // An empty first page posts HANDLER_WAYBILL_RECEIVE_LIST_SUCCESS,
                                // which shows the counters and the
                                // empty list. An empty later page posts
                                // HANDLER_WAYBILL_RECEIVE_LIST_FAILURE, whose failure path
                                // keeps the rows already shown.
                                if (receiveWaybillBeans != null)
                                    receiveWaybillBeans.clear();
                                handler.sendEmptyMessage(page == 1 ? Constant.HANDLER_WAYBILL_RECEIVE_LIST_SUCCESS
                                        : Constant.HANDLER_WAYBILL_RECEIVE_LIST_FAILURE);
                            }
                        } else {
                            handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_RECEIVE_LIST_FAILURE);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // Missing keys and malformed numbers in any header field or row end here;
                        // receiveWaybillFailure then decides whether the rows already shown stay.
                        e.printStackTrace();
                        handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_RECEIVE_LIST_FAILURE);
                    }

                } else {
                    // A non-empty BACKMESSAGE is only printed, not shown to the user, before
                    // failure is posted.
                    if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
                        Utils.println(backMsg.get("BACKMESSAGE"));
                    }
                    handler.sendEmptyMessage(Constant.HANDLER_WAYBILL_RECEIVE_LIST_FAILURE);
                }
            }
        }, url);
        httpGetData.start();
        return returnList;
    }

    private void setReceiveListData() {
        // The adapter, not receiveWaybillBeans, holds the rows on screen; item clicks and
        // load-more paging both read from it.
        receiveAdapter = new ReceiveWaybillAdapter(getActivity());
        xListView.setAdapter(receiveAdapter);
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position;
                // XListView counts its header views in position, so they are subtracted; with one
                // header, a tap at position 1 opens adapter item 0.
                pos -= xListView.getHeaderViewsCount();
                String waybillId = receiveAdapter.getItem(pos)
                        .getWaybillId();
                Intent intent = new Intent();
                // The detail screen gets the fixed status string "daiqianshou" and the tapped
                // row's waybillId under Constant.WAYBILL_KEY.
                intent.putExtra("waybillStatus", "daiqianshou");
                intent.putExtra(Constant.WAYBILL_KEY, waybillId);
                intent.setClass(ctx, WaybillDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull while a page-1 request is pending is ignored; either handler path resets the
        // flag.
        if (!isRefreshing) {
            isRefreshing = true;
            getReveiceWaybillList(1, 15);
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoadMore) {
            // Page count is total divided by 15, rounded up: total 31 gives 3. If the adapter's
            // getPageIndex is above that, say 4, the spinner stops with no request; otherwise that
            // page is fetched. Pulls while isLoadMore is set are ignored.
            if (Math.ceil(total / 15.0F) < receiveAdapter
                    .getPageIndex()) {
                xListView.stopLoadMore();
            } else {
                isLoadMore = true;
                getReveiceWaybillList(receiveAdapter.getPageIndex(), 15);
            }
        }
    }

    /**
     * The handler binds to the looper of the thread that constructs the fragment, and every list
     * and FragmentMain view is touched from its messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constant.HANDLER_WAYBILL_RECEIVE_LIST_FAILURE:
                    receiveWaybillFailure();
                    break;
                case Constant.HANDLER_WAYBILL_RECEIVE_LIST_SUCCESS:
                    ll_logo_nodata.setVisibility(View.GONE);
                    // Each counter is wrapped in HTML so only the number takes the highlight
                    // color; shopName is also copied into Constant.shopName.
                    FragmentMain.tv_dailanshou.setText(Html.fromHtml("待揽收(<font color=#fc6605>" +
                            toHandoverWaybillCount + "</font>)"));
                    FragmentMain.tv_daiqianshou.setText(Html.fromHtml("待签收(<font color=#fc6605>" +
                            toReceiveWaybillCount + "</font>)"));
                    FragmentMain.tv_daichuli.setText(Html.fromHtml("处理中(<font color=#fc6605>" +
                            toCancelAndRejectedWaybillCount + "</font>)"));
                    FragmentMain.tv_main_biz_name.setText(shopName);
                    Constant.shopName = shopName;
                    // 设置角标
                    if (Integer.parseInt(notifyUnreadCount) > 0 && Integer.parseInt
                            (notifyUnreadCount) <= 99) {
                        FragmentMain.unReadView.setVisibility(View.VISIBLE);
                        FragmentMain.unReadView.setText(notifyUnreadCount);
                    } else if (Integer.parseInt(notifyUnreadCount) > 99) {
                        FragmentMain.unReadView.setVisibility(View.VISIBLE);
                        FragmentMain.unReadView.setText("99+");
                    } else {
                        FragmentMain.unReadView.setVisibility(View.GONE);
                    }
                    // Only a refresh clears existing rows before refresh receives the new page; a
                    // load-more result is passed with the existing rows left in place.
                    if (isRefreshing) {
                        receiveAdapter.clear();
                    }
                    receiveAdapter.refresh(receiveWaybillBeans);
                    xListView.stopLoadMore();
                    xListView.stopRefresh();
                    // Both spinners stop and both flags reset regardless of which request produced
                    // this result.
                    isLoadMore = false;
                    isRefreshing = false;
                    // An empty buffer, as after an empty first page, shows the empty-state panel
                    // and turns off pull-to-load.
                    if (receiveWaybillBeans.size() == 0) {
                        ll_logo_nodata.setVisibility(View.VISIBLE);
                        tv_nodata.setText("暂无订单信息");
                        xListView.setPullLoadEnable(false);
                    } else {
                        ll_logo_nodata.setVisibility(View.GONE);
                        xListView.setPullLoadEnable(true);
                    }
                    break;
            }
        }
    };

    /**
     * 获取待签收运单数据失败
     */
    private void receiveWaybillFailure() {
        // Failure stops both spinners and resets both flags, as success does, so the next pull can
        // send a new request.
        xListView.stopLoadMore();
        xListView.stopRefresh();
        isLoadMore = false;
        isRefreshing = false;
        // Rows already shown stay unless the adapter is empty or the last parsed total is 0. For
        // example, a failed load of page 3 leaves pages 1 and 2 visible, while a failure before
        // any success shows the empty-state panel because total is still 0.
        if (receiveAdapter.getList().size() == 0 || total == 0) {
            receiveAdapter.clear();
            ll_logo_nodata.setVisibility(View.VISIBLE);
            tv_nodata.setText("暂无订单信息");
            xListView.setPullLoadEnable(false);
        } else {
            xListView.setPullLoadEnable(true);
            ll_logo_nodata.setVisibility(View.GONE);
        }
    }
}
