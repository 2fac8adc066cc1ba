/*
 * Shows the shop account balance in a list header above a paged list of balance log entries, with
 * pull-to-refresh and load-more. getAccountBalanceList builds a signed request URL through Utils
 * and fetches one page with HttpGetData. It parses the JSON body into the accountBalance,
 * isHasRewordPower, total and accountBeans fields, then posts ACCOUNT_DETAIL_SUCCESS or
 * ACCOUNT_DETAIL_FAILURE to the handler. The handler is bound to the thread that built the
 * activity and applies those fields to the views in handlerSuccess or handlerFailure. The
 * isRefreshing and isLoadMore flags keep a second request from starting while one is pending, and
 * both handler paths reset them.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.adapter.AccountDetailAdapter;
import com.brivorix.bean.AccountBean;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;
import com.brivorix.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <账户余额明细>
 *
 */
public class AccountBalanceActivity extends FragmentActivity implements XListView.IXListViewListener, View.OnClickListener {
    private static final String TAG = "AccountBalanceActivity";

    private TextView tvTitle;

    private ImageView ivBack;

    private XListView xListView;

    private String cmdCode;

    private String resultKey;

    private Context ctx;

    private long visitTime;

    private AccountDetailAdapter adapter;

    /**
     * Set from each response, but only consulted when Constant.CLERK_TYPE is 1, where it decides
     * whether the top-up notice is shown.
     */
    private boolean isHasRewordPower = false;

    /**
     * Holds only the most recently parsed page, because the callback clears it before adding rows;
     * the adapter receives it through refresh.
     */
    private List<AccountBean> accountBeans = new ArrayList<AccountBean>();

    private TextView tvActiveNotice, tvAmount;// 充值入口；账户余额

    private Button btnTopUp;// 充值按钮

    private static final int ACCOUNT_DETAIL_SUCCESS = 1;

    private static final int ACCOUNT_DETAIL_FAILURE = 2;

    /**
     * Total entry count reported by the server; onLoadMore derives the page count from it at 15
     * rows per page.
     */
    private int total;//记账数据信息条数

    private TextView tvAccountNodata;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread constructing the
     * activity and runs handlerSuccess and handlerFailure there rather than inside the network
     * callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACCOUNT_DETAIL_SUCCESS:
                    handlerSuccess();
                    break;
                case ACCOUNT_DETAIL_FAILURE:
                    handlerFailure();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the fields written by the response callback, so it should only run after a successful
     * parse has posted ACCOUNT_DETAIL_SUCCESS.
     */
    public void handlerSuccess() {
        if (Constant.CLERK_TYPE == 1) {
            if (isHasRewordPower) {
                tvActiveNotice.setVisibility(View.VISIBLE);
            } else {
                tvActiveNotice.setVisibility(View.GONE);
                // Forcing isRefreshing makes the adapter be cleared below, so for this clerk type
                // without the permission each response replaces the list instead of extending it.
                isRefreshing = true;
            }
        } else {
            tvActiveNotice.setVisibility(View.GONE);
        }

        tvAmount.setText(accountBalance);

        // A pull-to-refresh or onRestart sets isRefreshing, so the old rows are dropped before the
        // new page is handed over; on a load-more page the existing rows are kept.
        if (isRefreshing) adapter.clear();
        adapter.refresh(accountBeans);
        xListView.stopLoadMore();
        xListView.stopRefresh();
        isLoadMore = false;
        isRefreshing = false;

        // The check looks at the latest page only, so an empty page shows the no-data text and
        // disables load-more.
        if (accountBeans.size() == 0) {
            tvAccountNodata.setVisibility(View.VISIBLE);
            tvAccountNodata.setText("暂无收支明细");
            xListView.setPullLoadEnable(false);
        } else {
            tvAccountNodata.setVisibility(View.GONE);
            xListView.setPullLoadEnable(true);
        }
    }

    private void handlerFailure() {
        xListView.stopLoadMore();
        xListView.stopRefresh();
        isLoadMore = false;
        isRefreshing = false;

        // Unlike the success path, this looks at the adapter's rows, so a failed request after
        // earlier successful pages keeps those rows and leaves load-more enabled.
        if (adapter.getList().size() == 0) {

            adapter.clear();
            tvAccountNodata.setVisibility(View.VISIBLE);
            tvAccountNodata.setText("暂无收支明细");
            xListView.setPullLoadEnable(false);
        } else {
            xListView.setPullLoadEnable(true);
            tvAccountNodata.setVisibility(View.GONE);
        }
    }

    /**
     * Starts as "0.00" so the header shows a value before the first response arrives.
     */
    private String accountBalance = "0.00";// 账户余额

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_balance);
        ctx = this;
        findViewById();
        initListView();
        // Starts at page 1 with 15 rows; onRefresh, onRestart and the retry callback use the same
        // page size.
        getAccountBalanceList(1, 15);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marking a refresh makes handlerSuccess clear the old rows, so coming back to this
        // screen, for example from TopUpActivity, reloads page 1 rather than appending it.
        isRefreshing = true;
        getAccountBalanceList(1, 15);
    }

    @SuppressLint("NewApi")
    public void initListView() {
        xListView = (XListView) findViewById(R.id.lv);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(true);
        xListView.setXListViewListener(this);
        //头布局
        View v = LayoutInflater.from(ctx).inflate(R.layout.account_head, null);
        tvActiveNotice = (TextView) v.findViewById(R.id.tv_active_notice);
        tvAmount = (TextView) v.findViewById(R.id.tv_amount);
        tvAmount.setText(accountBalance);
        btnTopUp = (Button) v.findViewById(R.id.btn_top_up);

        // Only clerk type 1 sees the top-up button; the listener is attached either way, but a
        // gone view receives no clicks.
        if (Constant.CLERK_TYPE == 1) {
            btnTopUp.setVisibility(View.VISIBLE);
        } else {
            btnTopUp.setVisibility(View.GONE);
        }
        btnTopUp.setOnClickListener(this);

        // The header is added before setAdapter, which older ListView versions require.
        xListView.addHeaderView(v);
        adapter = new AccountDetailAdapter(this);
        adapter.refresh(accountBeans);
        xListView.setAdapter(adapter);
    }

    public void findViewById() {
        // Both the back icon and the title text are looked up inside the included title layout,
        // not from the activity root.
        ivBack = (ImageView) findViewById(R.id.account_balance_title).findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.account_balance_title).findViewById(R.id.tv_title);
        tvTitle.setText("账户余额");
        tvAccountNodata = (TextView) findViewById(R.id.tv_account_nodata);
    }

    /**
     * 获取账户余额收支明细列表
     */
    private void getAccountBalanceList(int page, int rows) {
        cmdCode = "123";
        // visitTime is in seconds and, together with cmdCode, feeds both the URL key and
        // resultKey; the callback reads these fields back when it parses the response.
        visitTime = System.currentTimeMillis() / 1000;
        resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
        String key = Utils.getKey(cmdCode, visitTime, ctx);
        String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/shopAccountBlanceLogJsonPhone.htm", ctx);
        // Paging goes in plain query parameters appended after the signed URL.
        url = url + "&page=" + page + "&rows=" + rows;
        Utils.println(TAG + url);
        HttpGetData getData = new HttpGetData(ctx, new HttpGetData.CallBack() {

            @Override
            public void handlerData(String result) {
                Utils.println(TAG + "——RESPONSE——" + result);
                if (result == null) {
                    handler.sendEmptyMessage(ACCOUNT_DETAIL_FAILURE);
                } else {
                    Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey, new Utils.NetWorkListener() {
                        @Override
                        public void needReDo() {
                            // When parseResponseResult asks for a retry, the list is fetched again
                            // from page 1 with 15 rows, whatever page was originally requested.
                            getAccountBalanceList(1, 15);
                        }
                    });

                    if (backMsg.get("BACKFLAG").equals("1")) {
                        try {
                            JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));// body
                            accountBalance = jBody.getString("accountBlance");// 账户余额
                            isHasRewordPower = jBody.getBoolean("isHasRewordPower");// 是否有充值权限 true(是/有权限)/false(否/无权限)
                            // The log list arrives as an object whose total is the overall entry
                            // count and whose rows hold the current page.
                            JSONObject s1 = new JSONObject(jBody.getString("accountBlanceLogList"));
                            total = s1.getInt("total");
                            JSONArray ja = new JSONArray(s1.getString("rows"));
                            if (!TextUtils.isEmpty(ja.toString())) {
                                if (ja.length() > 0) {
                                    // Cleared only when rows were returned and then refilled, so
                                    // accountBeans never mixes pages.
                                    accountBeans.clear();
                                    for (int i = 0; i < ja.length(); i++) {
                                        AccountBean accountBean = new AccountBean();
                                        accountBean.setTitle(ja.getJSONObject(i).getString("operTypeName"));
                                        accountBean.setMoney(ja.getJSONObject(i).getString("money"));
                                        accountBean.setOrderNumber(ja.getJSONObject(i).getString("orderNumber"));
                                        // Formats in the device's default time zone as month-day
                                        // and hour:minute, without a year.
                                        SimpleDateFormat dateFm = new SimpleDateFormat("MM-dd HH:mm");//时间格式
                                        // operTime is in seconds; multiplying by 1000 gives the
                                        // milliseconds Date expects, so 90 becomes 90000.
                                        accountBean.setTime(dateFm.format(new Date(ja.getJSONObject(i).getLong("operTime") * 1000)));//时间
                                        accountBeans.add(accountBean);
                                    }
                                    handler.sendEmptyMessage(ACCOUNT_DETAIL_SUCCESS);
                                } else {
                                    // An empty page clears the list and still counts as success,
                                    // so handlerSuccess shows the no-data text.
                                    if (accountBeans != null) {
                                        accountBeans.clear();
                                    }
                                    handler.sendEmptyMessage(ACCOUNT_DETAIL_SUCCESS);
                                }
                            } else {
                                handler.sendEmptyMessage(ACCOUNT_DETAIL_FAILURE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The server message is only logged; the user sees the no-data text
                        // through handlerFailure when nothing is listed.
                        if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
                            Utils.println(backMsg.get("BACKMESSAGE"));
                        }
                        handler.sendEmptyMessage(ACCOUNT_DETAIL_FAILURE);
                    }
                }
            }
        }, url);
        getData.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_top_up:
                Intent intent = new Intent();
                intent.setClass(this.getApplicationContext(), TopUpActivity.class);
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    private boolean isLoadMore = false;

    private boolean isRefreshing = false;

    @Override
    public void onRefresh() {
        // Ignores a pull while a refresh is pending, so two page-1 requests do not both clear the
        // list.
        if (isRefreshing) return;

        isRefreshing = true;
        getAccountBalanceList(1, 15);
    }

    @Override
    public void onLoadMore() {
        // Skips load-more while any request is pending.
        if (isLoadMore || isRefreshing) return;


        // Float division keeps the remainder: with a total of 32, 32/15f is about 2.13 and ceil
        // gives 3 pages, where integer division would give 2. When adapter.getPageIndex() is past
        // that count, for example 4, loading stops; otherwise that page index is requested.
        if (Math.ceil(total/15f) < adapter.getPageIndex()) {
            xListView.stopLoadMore();
        } else {
            isLoadMore = true;
            getAccountBalanceList(adapter.getPageIndex(), 15);
        }
    }
}
