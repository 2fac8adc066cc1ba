/*
 * Shows the detail of one waybill that is waiting to be signed for, and lets the user call the
 * buyer or courier, open the courier page or the map, or cancel the waybill. onCreate reads the
 * status and waybill key from the launching Intent and, for status "daiqianshou", starts a
 * background HTTP GET whose callback parses the JSON body into receiveWaybillDetailBean. The
 * callback never touches views: it posts what 2 (filled), 4 (failed) or the cancel codes to the
 * main-thread handler, which does all UI work. A timer posts what 789 every 500 ms to animate the
 * loading dots until a result arrives. A walking-route search started from the filled data writes
 * the delivery distance through the listener set up in initSearch.
 */
package com.brivorix.activity;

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
import android.view.View.OnClickListener;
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
import com.brivorix.bean.ReceiveWaybillDetailBean;
import com.brivorix.bean.WaybillDetailBean;
import com.brivorix.net.HttpGetData;
import com.brivorix.net.HttpPostData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener only for the back arrow in the header; every other view gets
 * its own anonymous listener inside the handler or the cancel dialog.
 */
public class HandOverWaybillDetailActivity extends FragmentActivity implements OnClickListener {
    private static final String TAG = Activity.class.getSimpleName();
    // 头部
    private ImageView iv_back;
    private TextView tv_title;
    // 进度步骤
    private ImageView iv_already_take_waybill;
    private TextView tv_already_take_waybill;
    private ImageView iv_already_collection;
    private TextView tv_already_collection;
    private View line_step_first;
    private ImageView iv_already_qianshou;
    private TextView tv_already_qianshou;
    private View line_step_second;
    private ImageView iv_already_finish;
    private TextView tv_already_finish;
    private View line_step_third;
    // 订单商家模块
    private TImageView iv_biz_logo;
    private TextView tv_waybill_num;
    private TextView tv_biz_name;
    // 订单详情模块
    private TextView tv_waybill_money;
    private TextView tv_waybill_dispatch_distance;
    private TextView tv_waybill_dispatch_money;
    private TextView tv_waybill_remark;
    private TextView tv_waybill_collection_time;
    private TextView tv_waybill_wish_recive_time;
    private TextView tv_waybill_buyer_phone;
    private TextView tv_waybill_recive_address;
    /**
     * Read from the Intent extra Constant.WAYBILL_KEY only when a status extra is present, then
     * sent as the waybillId query parameter and POST field.
     */
    private String waybillId;
    private Button cancel_waybill;
    private FrameLayout fl_courier;// 配送员布局
    private TextView tv_courier_name;
    private ImageView iv_courier_tel;
    private TextView tv_courier_tel;
    private TextView tv_waybill_map_enter;
    private LinearLayout ll_waybill_remark;// 订单备注布局
    private TImageView iv_level_icon;// 配送员级别

    private Context ctx;
    private Intent intent;
    /**
     * Selects which detail request runs; only "daiqianshou" triggers a load, both in onCreate and
     * when the reload area is tapped, so any other value leaves the loading screen animating.
     */
    private String waybillStatus;
    private String resultKey;
    private long visitTime;
    private WaybillDetailBean bean = new WaybillDetailBean();
    private ImageView mLoading;
    private AnimationDrawable ad;
    private String cmdCode;
    private int page;
    private int total;
    /**
     * Loading dialog created in cancelWaybill; the handler cancels it on either cancel result, so
     * it must exist before those messages are handled.
     */
    private Dialog mDialog;
    private AlertDialog alertDialog;
    /**
     * Cancel reason sent as killedReasonId; the dialog resets it to 1 each time it opens, and the
     * radio listeners set 1, 2 or 3.
     */
    private int checkedId;
    /**
     * Read from the Intent with default 0 when the extra is absent.
     */
    private int killedStatusId;
    /**
     * Filled on the HTTP worker thread and read by the handler after message 2; it is assigned
     * before that message is sent, so the handler sees a complete bean.
     */
    private ReceiveWaybillDetailBean receiveWaybillDetailBean;
    private LinearLayout mLlLoading;
    private ImageView mPoint;
    /**
     * Step counter for the dot animation; each timer tick increments it and the handler picks an
     * image from index % 3.
     */
    private int index = 1;
    /**
     * Daemon timer, so it never keeps the process alive; set to null whenever cancelled so later
     * checks can tell it is gone.
     */
    private Timer t;
    private TimerTask tt;

    private String chooseReason;
    /**
     * Created in initSearch before any route request; message 2 passes it to
     * Utils.calculateDistanceByWalk, whose result reaches the listener registered there.
     */
    private RoutePlanSearch mSearch;
    private int rows;
    private LinearLayout ll;
    /**
     * Inflated dialog content, kept so the radio buttons and dialog buttons can be looked up after
     * show().
     */
    View window;

    private String state;
    private LinearLayout mLLDetail;
    /**
     * Suffix shown in orange after the order amount: empty when isPaidAdvance is 2, "(垫付)" when it
     * is 1.
     */
    private String paidAdvance;

    /**
     * Builds the views first so every field the handler uses is bound before the detail request
     * can answer, then starts the request and finally creates the route search. The handler runs
     * on the main looper, so message 2 is processed only after onCreate returns and mSearch
     * already exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.waybill_dispatching_detail);
        ctx = this;
        initView();
        intent = getIntent();
        waybillStatus = intent.getStringExtra("waybillStatus");
        killedStatusId = intent.getIntExtra("killedStatusId", 0);
        Log.i(TAG, "-----------------" + waybillId + "------------------" + waybillStatus);
        // Without a status extra neither the waybill id nor the detail is loaded, and the loading
        // animation keeps running.
        if (waybillStatus != null) {
            waybillId = intent.getStringExtra(Constant.WAYBILL_KEY);
            System.out.println(waybillId + "$$$$$$$$$$$$$$$$$$$$$$");
            if (waybillStatus.equals("daiqianshou")) {
                getReciveWaybillDetail();
            }
        }
        // Binds route results to the distance text view; this must happen before message 2 starts
        // the walking search.
        initSearch(tv_waybill_dispatch_distance);
    }

    /**
     * Creates the route search and handles only walking results; transit and driving callbacks are
     * left empty because only walking distances are requested here.
     */
    public void initSearch(final TextView v) {
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {

            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult result) {
                // Any failure, including a null result, shows the km_failure text straight away; a
                // successful result then overwrites it on the UI thread.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    v.setText("配送距离：" + getString(R.string.km_failure));
                    v.setVisibility(View.VISIBLE);
                }
                if (result == null) {
                    return;
                }
                // For an ambiguous address the suggestion list is fetched but not shown, so the
                // failure text set above stays visible.
                if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    result.getSuggestAddrInfo();
                } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    // Metres from the first route line are converted to kilometres with one
                    // decimal, rounded half up; e.g. 1234 m gives 1.234, shown as "1.2".
                    final String distance = new BigDecimal(
                            (double) result.getRouteLines().get(0).getDistance() / 1000)
                                    .setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                    // Posts the update to the UI thread so the text is set there whatever thread
                    // delivers the route result.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            v.setText("配送距离：" + distance + getString(R.string.km));
                            v.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
            }
        });
    }

    /**
     * 取消订单
     */
    private void cancelWaybill() {
        // The loading dialog is not cancelable by the user and stays up until the handler receives
        // the cancel result.
        mDialog = Utils.createLoadingDialog(ctx, ctx.getString(R.string.wait), R.drawable.refresh, false);
        mDialog.show();
        // Request time in whole seconds; the same value and cmdCode are used to build the key and
        // URL and later to parse the reply, so they are captured as finals for the callback.
        final long visitTime = System.currentTimeMillis() / 1000;
        final String cmdCode = "123";
        String key = Utils.getKey(cmdCode, visitTime, ctx);
        // 主接口url
        String url = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/cancelWaybillDetailJsonPhone.htm", ctx);
        final String resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("waybillId", waybillId));
        // checkedId is read when the request is built, so a later change in the dialog does not
        // affect a request already sent.
        list.add(new BasicNameValuePair("killedReasonId", String.valueOf(checkedId)));
        // The POST runs on its own thread; the callback only posts handler messages and leaves the
        // views alone.
        new HttpPostData(ctx, new HttpPostData.CallBack() {

            @Override
            public void handlerData(String result) {
                Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey);
                // Success (BACKFLAG "1") sends HANDLER_CANCEL_WAYBILL_SUCCESS, which broadcasts
                // "canceled" and closes the
                // screen; any other flag sends HANDLER_CANCEL_WAYBILL_FAIL, which only hides the
                // loading dialog.
                if (backMsg.get("BACKFLAG").equals("1")) {
                    handler.sendEmptyMessage(Constant.HANDLER_CANCEL_WAYBILL_SUCCESS);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = Constant.HANDLER_CANCEL_WAYBILL_FAIL;
                    if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
                        msg.obj = backMsg.get("BACKMESSAGE");
                    }
                    handler.sendMessage(msg);
                }
            }
        }, url, list).start();
    }

    /**
     * 选择取消原因的自定义dialog
     */
    public void chooseCancelReasonDialog() {
        // Shows a custom reason picker whose confirm button calls cancelWaybill; back press or
        // touch outside dismisses it because it is cancelable.
        alertDialog = new AlertDialog.Builder(this).create();
        window = LayoutInflater.from(this).inflate(R.layout.alert_dialog_cancel_waybill, null);
        alertDialog.setView(window, 0, 0, 0, 0);
        alertDialog.setCancelable(true);
        alertDialog.show();

        RadioButton radioButton1 = (RadioButton) window.findViewById(R.id.radioButton1);
        RadioButton radioButton2 = (RadioButton) window.findViewById(R.id.radioButton2);
        RadioButton radioButton3 = (RadioButton) window.findViewById(R.id.radioButton3);
        Button btn_cancle = (Button) window.findViewById(R.id.btn_cancle);
        Button btn_confirm = (Button) window.findViewById(R.id.btn_confirm);
        // Reason 1 is preselected and checkedId is reset to match, so confirming without touching
        // a button sends reason 1.
        radioButton1.setChecked(true);
        checkedId = 1;
        // The three buttons are made mutually exclusive by hand: each click checks its own button,
        // unchecks the other two and stores its number in checkedId.
        radioButton1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                radioButton1.setChecked(true);
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                checkedId = 1;
            }
        });
        radioButton2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                radioButton1.setChecked(false);
                radioButton2.setChecked(true);
                radioButton3.setChecked(false);
                checkedId = 2;
            }
        });
        radioButton3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                radioButton1.setChecked(false);
                radioButton2.setChecked(false);
                radioButton3.setChecked(true);
                checkedId = 3;
            }
        });
        // Starts the cancel request with the current checkedId and then closes the picker; the
        // loading dialog from cancelWaybill takes its place.
        btn_confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "----------------" + checkedId + "----------");
                cancelWaybill();
                alertDialog.cancel();
            }
        });
        btn_cancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    /**
     * Rounds half up to the given number of decimals; a negative scale throws
     * IllegalArgumentException.
     */
    public static double round(double v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The   scale   must   be   a   positive   integer   or   zero");
        }
        // Going through Double.toString uses the value's shortest decimal form, so round(1.235, 2)
        // works on "1.235" and gives 1.24 instead of rounding the binary value.
        BigDecimal b = new BigDecimal(Double.toString(v));
        BigDecimal one = new BigDecimal("1");
        // Dividing by one at the given scale is what applies the rounding; e.g. 1.536 at scale 2
        // becomes 1.54.
        return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 查看待签收订单详情
     */
    private void getReciveWaybillDetail() {
        // Seconds-based visit time and cmdCode "123" feed both the request key and the reply
        // check, so the callback must use the same finals.
        final long visitTime = System.currentTimeMillis() / 1000;
        final String cmdCode = "123";
        final String resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
        // 拼接参数
        String key = Utils.getKey(cmdCode, visitTime, ctx);
        // 主接口url
        String mainUrl = Utils.getMainUrl(key, cmdCode, visitTime, "/phone/mddy/toReceiveWaybillDetailJsonPhone.htm", ctx);
        // The waybill id is appended as a plain query parameter after the main URL built by Utils.
        String url = mainUrl + "&waybillId=" + waybillId;
        Utils.println(TAG + url);
        // The GET runs off the main thread; each outcome ends in exactly one handler message: 2
        // when the bean is filled, 4 for a null reply, a failed flag or bad JSON.
        new HttpGetData(ctx, new HttpGetData.CallBack() {

            @Override
            public void handlerData(String result) {
                // A null result posts message 4, which stops the animation and offers a reload.
                if (result == null) {
                    handler.sendEmptyMessage(4);
                } else {
                    // When Utils calls needReDo, the whole request, with a fresh visit time and
                    // key, is issued again through this same method.
                    Map<String, String> backMsg = Utils.parseResponseResult(ctx, result, cmdCode, visitTime, resultKey, new Utils.NetWorkListener() {
                        @Override
                        public void needReDo() {
                            getReciveWaybillDetail();
                        }
                    });
                    // A JSONException below, e.g. a missing key, sends message 4 like a failed
                    // request, so the loading area offers a reload.
                    if (backMsg.get("BACKFLAG").equals("1")) {
                        Utils.println(TAG + "------------success--------------");
                        try {
                            // Every field is read with a getter that throws on a missing key, so
                            // one absent field makes the whole detail fail rather than show
                            // partly.
                            JSONObject jBody = new JSONObject(backMsg.get("BACKBODY"));
                            if (!TextUtils.isEmpty(jBody.toString())) {
                                receiveWaybillDetailBean = new ReceiveWaybillDetailBean();
                                receiveWaybillDetailBean.setWaybillId(jBody.getString("waybillId"));
                                receiveWaybillDetailBean.setWaybillCode(jBody.getString("waybillCode"));// 订单号
                                receiveWaybillDetailBean.setShopName(jBody.getString("shopName"));
                                receiveWaybillDetailBean.setBrandIdUrl(jBody.getString("brandIdUrl"));

                                // The price string is divided by 100 and shown with two decimals
                                // plus the yuan suffix; e.g. "1250" becomes "12.50".
                                String money = new BigDecimal(Double.parseDouble(jBody.getString("waybillPrice")) / 100).setScale(2, BigDecimal.ROUND_HALF_UP)
                                        .toString() + ctx.getString(R.string.yuan);
                                receiveWaybillDetailBean.setWaybillPrice(money);// 订单金额
                                receiveWaybillDetailBean.setIsGenerationOfOperating(Integer.parseInt(jBody.getString("isGenerationOfOperating")));
                                receiveWaybillDetailBean.setConsigneeAddress(jBody.getString("consigneeAddress"));// 收货地址
                                // Walking distance is divided by 1000 and rounded to two decimals
                                // with round; e.g. 1536 becomes "1.54".
                                receiveWaybillDetailBean
                                        .setWalkingDistance(String.valueOf(round(Double.parseDouble(jBody.getString("walkingDistance")) / 1000, 2)));// 步行距离
                                receiveWaybillDetailBean.setNeedTimeRange(jBody.getString("needTimeRange"));// 期望时间
                                receiveWaybillDetailBean.setIsPaidAdvance(jBody.getInt("isPaidAdvance"));// 是否垫付
                                receiveWaybillDetailBean.setContent(jBody.getString("content"));// 订单备注
                                // 是否货到付款
                                receiveWaybillDetailBean.setIsCod(Integer.parseInt(jBody.getString("isCod")));
                                String freight = new BigDecimal(Double.parseDouble(jBody.getString("freight")) / 100).setScale(2, BigDecimal.ROUND_HALF_UP)
                                        .toString() + ctx.getString(R.string.yuan);
                                receiveWaybillDetailBean.setFreight(freight);// 物流费
                                receiveWaybillDetailBean.setConsigneeTel(jBody.getString("consigneeTel"));
                                receiveWaybillDetailBean.setCourierName(jBody.getString("courierName"));
                                receiveWaybillDetailBean.setCourierTel(jBody.getString("courierTel"));
                                receiveWaybillDetailBean.setMdActivityName(jBody.getString("mdActivityName"));// 物流活动描述
                                receiveWaybillDetailBean.setConsigneeLatitude(jBody.getDouble("consigneeLatitude"));// 收货人纬度
                                receiveWaybillDetailBean.setConsigneeLongitude(jBody.getDouble("consigneeLongitude"));// 收货人经度
                                receiveWaybillDetailBean.setShopLatitude(jBody.getDouble("shopLatitude"));// 商家纬度
                                receiveWaybillDetailBean.setShopLongitude(jBody.getDouble("shopLongitude"));// 商家经度
                                receiveWaybillDetailBean.setCourierRankIconUrl(jBody.getString("courierRankIconUrl"));// 配送员等级图标
                                // Message 2 is sent only after every setter has run, so the
                                // handler reads a fully filled bean.
                                handler.sendEmptyMessage(2);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(4);
                        }
                    } else {
                        // A reply without BACKFLAG "1" also posts 4, carrying BACKMESSAGE when it
                        // is non-empty; case 4 does not read msg.obj.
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
     * 初始化控件
     */
    public void initView() {
        // 初始化头部
        initHeaderView();
        // 初始化进度条
        initProgressView();
        // 初始化订单商家模块
        initWaybillBiz();
        // 初始化订单详情
        initWaybillDetail();
    }

    /**
     * Both header views are looked up inside the included title layout, and the back arrow is
     * wired to onClick, which finishes the activity.
     */
    public void initHeaderView() {
        iv_back = (ImageView) findViewById(R.id.waybill_detail_title).findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.waybill_detail_title).findViewById(R.id.tv_title);
        tv_title.setText("订单详情");
    }

    /**
     * Binds the four-step progress row; message 2 later colours the first two connecting lines and
     * icons to show the taken and collected steps as done.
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
     * Binds the shop logo, waybill number and shop name inside the business block.
     */
    public void initWaybillBiz() {
        iv_biz_logo = (TImageView) findViewById(R.id.waybill_detail_business).findViewById(R.id.iv_biz_logo);
        tv_waybill_num = (TextView) findViewById(R.id.waybill_detail_business).findViewById(R.id.tv_waybill_num);
        tv_biz_name = (TextView) findViewById(R.id.waybill_detail_business).findViewById(R.id.tv_biz_name);
    }

    /**
     * Binds the detail block and the loading area, starts the frame animation and the dot timer,
     * so the loading screen runs from the moment the layout appears.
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
        // The ImageView drawable must be an AnimationDrawable; start() is posted to run once the
        // view is attached, because starting it any earlier may have no effect.
        ad = (AnimationDrawable) mLoading.getDrawable();
        mLoading.post(new Runnable() {

            @Override
            public void run() {
                ad.start();
            }
        });
        mLlLoading = (LinearLayout) findViewById(R.id.ll_loading);
        ll = (LinearLayout) findViewById(R.id.ll_logining);
        mPoint = (ImageView) findViewById(R.id.iv_point);

        // A daemon timer ticks every 500 ms to step the three-dot loading image through message
        // 789; it is cancelled on success, failure or destroy, or it keeps posting messages.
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
     * Loading caption; message 4 sets it to the reload text and a tap on the loading area sets it
     * back to the loading text.
     */
    private TextView tvLoading;

    /**
     * Cancelling the Timer also discards its scheduled task, so no 789 messages arrive after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (t != null) {
            t.cancel();
            t = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow uses this listener, so any other id falls through and nothing
        // happens.
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
        }
    }

    /**
     * Created on the main thread, so every message, including those from worker threads and the
     * timer, is handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Hides the loading area, stops the dot timer and fills every section from
            // receiveWaybillDetailBean.
            case 2:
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
                // Colours the first two step lines and switches the collection and sign-for icons
                // to their pressed images, marking the first two stages as reached.
                line_step_first.setBackgroundResource(R.color.home_bottom_text_checked);
                iv_already_collection.setBackgroundResource(R.drawable.pick_icon_p);
                tv_already_take_waybill.setText(getString(R.string.yiqiangdan));

                line_step_second.setBackgroundResource(R.color.home_bottom_text_checked);
                iv_already_qianshou.setBackgroundResource(R.drawable.receipt_icon_p);
                tv_already_collection.setText(getString(R.string.yilanshou));

                iv_biz_logo.setImageUrl(Constant.brandLogoUrl);
                iv_biz_logo.setVisibility(View.VISIBLE);

                tv_biz_name.setText(Html.fromHtml("<font color=black>" + receiveWaybillDetailBean.getShopName() + "</font>"));// 商家名称
                tv_waybill_num.setText(Html.fromHtml(getString(R.string.dingdanhao) + "<font >" + receiveWaybillDetailBean.getWaybillCode() + "</font>"));// 订单号
                // isPaidAdvance 2 shows the amount alone, 1 appends "(垫付)" in orange; any other
                // value leaves the amount text as in the layout.
                if (receiveWaybillDetailBean.getIsPaidAdvance() == 2) {
                    paidAdvance = "";
                    tv_waybill_money.setText(Html.fromHtml(getString(R.string.dingdanjine) + receiveWaybillDetailBean.getWaybillPrice() + "<font color = #fc6605>" + paidAdvance + "</font>"));// 订单金额
                } else if (receiveWaybillDetailBean.getIsPaidAdvance() == 1) {
                    paidAdvance = "(垫付)";
                    tv_waybill_money.setText(Html.fromHtml(getString(R.string.dingdanjine) + receiveWaybillDetailBean.getWaybillPrice() + "<font color = #fc6605>" + paidAdvance + "</font>"));// 订单金额
                }

                // Placeholder until the walking-route listener from initSearch replaces it with
                // the distance or the failure text.
                tv_waybill_dispatch_distance.setText("配送距离：计算中...");
                Utils.calculateDistanceByWalk(mSearch, receiveWaybillDetailBean.getShopLatitude(), receiveWaybillDetailBean.getShopLongitude(),
                        receiveWaybillDetailBean.getConsigneeLatitude(), receiveWaybillDetailBean.getConsigneeLongitude(), null);// 计算距离
                tv_waybill_dispatch_money
                        .setText(Html.fromHtml("运&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;费：" + receiveWaybillDetailBean.getFreight() + "<font color = #fc6605>" + receiveWaybillDetailBean.getMdActivityName() + "</font>"));// 订单物流费+活动

                // An empty remark hides both the remark row and its text view.
                if (receiveWaybillDetailBean.getContent().equals("")) {
                    ll_waybill_remark.setVisibility(View.GONE);
                    tv_waybill_remark.setVisibility(View.GONE);
                } else {
                    tv_waybill_remark.setText(receiveWaybillDetailBean.getContent());// 订单备注
                }
                tv_waybill_wish_recive_time.setText("送达时间：" + receiveWaybillDetailBean.getNeedTimeRange());// 期望送达时间
                // 订单购买人的手机
                if (receiveWaybillDetailBean.getConsigneeTel().equals("")) {
                    // An empty consignee phone hides the phone view, so no dial action is offered.
                    tv_waybill_buyer_phone.setVisibility(View.GONE);
                } else {
                    tv_waybill_buyer_phone.setText(receiveWaybillDetailBean.getConsigneeTel());// 购买人的手机号码
                    tv_waybill_buyer_phone.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Numbers longer than 13 characters are cut to their first 13.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                                    + (receiveWaybillDetailBean.getConsigneeTel().length() > 13 ? receiveWaybillDetailBean.getConsigneeTel().substring(0, 13)
                                            : receiveWaybillDetailBean.getConsigneeTel())));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);
                        }
                    });
                }
                tv_waybill_recive_address.setText(receiveWaybillDetailBean.getConsigneeAddress());// 配送地址

                // The courier block is shown only here, with the rank icon, name and phone from
                // the bean.
                fl_courier.setVisibility(View.VISIBLE);
                iv_level_icon.setImageUrl(receiveWaybillDetailBean.getCourierRankIconUrl());
                iv_level_icon.setVisibility(View.VISIBLE);
                tv_courier_name.setText(Html.fromHtml("配&nbsp;&nbsp;送&nbsp;&nbsp;员：" + "<font color=#fc6605>" + receiveWaybillDetailBean.getCourierName() + "</font>"));// 配送员姓名
                // Tapping the courier name opens PSYDetail with the courier phone as the
                // "courierTel" extra.
                tv_courier_name.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("courierTel", receiveWaybillDetailBean.getCourierTel());
                        intent.setClass(ctx, PSYDetail.class);
                        ctx.startActivity(intent);
                    }
                });
                iv_courier_tel.setBackgroundResource(R.drawable.orders_phone_n);
                tv_courier_tel.setText(receiveWaybillDetailBean.getCourierTel());// 配送员电话

                tv_courier_tel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + receiveWaybillDetailBean.getCourierTel()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    }
                });
                // The map screen gets the waybill id and the fixed status "daiqianshou".
                tv_waybill_map_enter.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("waybillId", receiveWaybillDetailBean.getWaybillId());
                        intent.putExtra("status", "daiqianshou");
                        intent.setClass(ctx, MapActivity.class);
                        startActivity(intent);
                    }
                });
                // The cancel button is hidden for a waybill in this state, so the cancel dialog is
                // not reachable from this layout.
                cancel_waybill.setVisibility(View.GONE);
                break;
            // Message 3 only warns when Utils.isConnect reports no connection.
            case 3:
                if (!Utils.isConnect(ctx)) {
                    Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
                }
                break;
            // Stops the timer and animation, hides the dots and turns the loading area into a
            // reload button with the watermark image.
            case 4:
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
                // Each tap restarts the frame animation and the dot timer and issues the detail
                // request again if the status is "daiqianshou".
                mLlLoading.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPoint.setVisibility(View.VISIBLE);
                        tvLoading.setText(getString(R.string.loading_detail));
                        // A fresh Timer and TimerTask are needed because a cancelled Timer cannot
                        // schedule again; one left from an earlier tap is cancelled first.
                        if (t != null) {
                            t.cancel();
                        }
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
                        // The warning is only shown; the request still runs and a failure brings
                        // back this reload state through message 4.
                        if (!Utils.isConnect(ctx)) {
                            Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
                        }
                        // 初始化详情数据
                        if (waybillStatus != null && waybillStatus.equals("daiqianshou")) {
                            // Reuses the same loader, so success or failure again arrives as
                            // message 2 or 4.
                            getReciveWaybillDetail();
                        }
                    }
                });
                break;
            // Broadcasts the "canceled" action, closes the loading dialog, shows the success toast
            // and finishes the screen.
            case Constant.HANDLER_CANCEL_WAYBILL_SUCCESS:
                Intent intent = new Intent();
                intent.setAction("canceled");
                sendBroadcast(intent);
                // mDialog is set in cancelWaybill, which is the only sender of
                // HANDLER_CANCEL_WAYBILL_SUCCESS and HANDLER_CANCEL_WAYBILL_FAIL.
                mDialog.cancel();
                Utils.toastShow(ctx, ctx.getString(R.string.cancel_success));
                finish();
                break;
            // Only closes the loading dialog and warns when offline; msg.obj from cancelWaybill is
            // not shown.
            case Constant.HANDLER_CANCEL_WAYBILL_FAIL:
                mDialog.cancel();
                if (!Utils.isConnect(ctx)) {
                    Utils.toastShow(ctx, "网络连接被断开，请先连接网络");
                }
                break;
            // Cycles three dot images by index % 3; e.g. index 2 shows image 02, 3 shows 03, 4
            // shows 01 again.
            case 789:
                switch (index % 3) {
                case 1:
                    mPoint.setImageResource(R.drawable.point_progress_loading_01);
                    break;
                case 2:
                    mPoint.setImageResource(R.drawable.point_progress_loading_02);
                    break;
                case 0:
                    mPoint.setImageResource(R.drawable.point_progress_loading_03);
                    break;
                }
                break;
            }
        };
    };

}
