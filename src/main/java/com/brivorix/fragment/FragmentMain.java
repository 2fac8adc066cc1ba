/*
 * Home screen for waybills: three tab icons over a ViewPager with a sliding underline, buttons
 * that open the send-bill screen, and a quick-send dialog that posts an order amount with the last
 * known coordinates. onCreate registers a broadcast receiver and starts a location client whose
 * listener writes lat and lng, which fastSendWaybill reads later. The network callback never
 * touches views; it posts message codes to handler, which updates labels and dialogs. Several
 * TextViews are public static fields shared across instances, and initView reassigns them on every
 * view inflation.
 */
package com.brivorix.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brivorix.R;
import com.brivorix.activity.SendBillActivity;
import com.brivorix.adapter.HomeFragmentPagerAdapter;
import com.brivorix.aplication.XApplication;
import com.brivorix.bean.ShopInfoBean;
import com.brivorix.net.HttpPostData;
import com.brivorix.service.DownloadServiceSJ;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.TAlertDialog;
import com.brivorix.widget.TImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class FragmentMain extends Fragment implements View.OnClickListener {
	private final String TAG = FragmentMain.class.getSimpleName();
	private ImageView imageLine; // 动画图片
	/**
	 * Nothing in this class assigns offset, so it stays 0 and the tab step in
	 * MyOnPageChangeListener reduces to bmpW.
	 */
	private int offset; // 动画图片偏移量
	private int currIndex; // 当前页卡编号
	private int bmpW; // 横线图片宽度
	private ImageView iv_daichuli, iv_dailanshou, iv_daiqianshou, iv_setting;
	/**
	 * Static so they can be reached without an instance; handler writes the coloured counts into
	 * them, and initView rebinds them each time the layout is inflated.
	 */
	public static TextView tv_daichuli, tv_dailanshou, tv_daiqianshou;
	private TextView tv_main_send;
	/**
	 * Shared by every instance of this fragment; onDestroyView empties it and initViewPager only
	 * logs its size.
	 */
	private static ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	public static TextView tv_main_biz_name;
	private TImageView shopGroupIcon;
	private View view;
	private ViewPager mPager;
	public static XApplication instance;
	private Context ctx;
	public static TextView unReadView;
	private XApplication xapp;
	private View window;
	private TextView tv_fast_send, tv_main_fast_send,tv_no_login;
	private EditText et_fast_send_money;
 
	private ImageView iv_cancel;
	private TAlertDialog dialog;
	private String waybillPrice;
	private String cmdCode;
	private String resultKey;
	private long visitTime;
	private int count;
	private int total;
	private ShopInfoBean infoBean;
	private boolean isFirst = true;
	private boolean isLoading = false;
	private boolean isRefreshing = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity();
		xapp = ((XApplication) getActivity().getApplicationContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brivorix.action.refreshed");
		intentFilter.addAction("com.brivorix.action.readMessage");
		intentFilter.addAction("com.brivorix.action.sended");
		intentFilter.addAction("canceled");
		intentFilter.addAction("com.brivorix.confirm_rejected");
		// Registered against the activity; onDestroy unregisters through ctx, which holds the same
		// activity captured above.
		getActivity().registerReceiver(receiver, intentFilter);
		myListener = new MyLocationListener();
		mLocationClient = new LocationClient(getActivity());
		// InitLocation must follow the constructor because it calls setLocOption on
		// mLocationClient.
		InitLocation();
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.start();
		mLocationClient.requestLocation();

	}

	/**
	 * Asks for address data with GPS off; the bd09ll coordinate pair arrives in MyLocationListener
	 * and is stored raw into lat and lng.
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		int span = 0;
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		option.setOpenGps(false);
		mLocationClient.setLocOption(option);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// receiver is initialised with the fragment, so this check passes whenever onDestroy runs.
		if (receiver != null) {
			ctx.unregisterReceiver(receiver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// view must be set before the three init calls below, because each looks up its children
		// through it; initImage also has to run before initViewPager so bmpW is known when the
		// page listener computes its step.
		view = inflater.inflate(R.layout.fragment_main, container, false);
		// 初始化
		initView();
		// 初始化画面
		initImage();
		// 初始化ViewPager
		initViewPager();
		return view;
	}

	private int todayWaybillCount = 0;

	public void showFastSendDialog() {
		// Only asks for a fresh fix when a coordinate is still 0.0; the dialog opens without
		// waiting, so fastSendWaybill sends whatever lat and lng hold at submit time.
		if (lat == 0.0 || lng == 0.0)
			mLocationClient.requestLocation();
		dialog = new TAlertDialog(ctx, R.layout.alert_dialog_fast_send, false,
				false);
		dialog.setListener(new TAlertDialog.HandleViewEvent() {

			@Override
			public void handleView(View view) {
				et_fast_send_money = (EditText) view
						.findViewById(R.id.et_fast_send_money);
				Utils.setPricePoint(et_fast_send_money);
				tv_fast_send = (TextView) view.findViewById(R.id.tv_fast_send);
				tv_fast_send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						waybillPrice = et_fast_send_money.getText().toString()
								.trim();
						// Checks run in order: empty text, more than one decimal point, then a
						// value not above zero; only input passing all three is converted and
						// sent.
						if (waybillPrice.equals("")) {
							Utils.toastShow(ctx, "订单金额不能为空");
						} else if (Utils.getCount(waybillPrice, ".") > 1) {
							Utils.toastShow(ctx, "订单金额输入错误");
						} else if (Double.parseDouble(waybillPrice) <= 0) {
							Utils.toastShow(ctx, "订单金额不得为0");
						} else {
							// 金额转换为分
							int priceFen = (int) Math.round(Double.parseDouble(waybillPrice) * 100);
							// The amount goes out in fen: "12.345" becomes 1234.5 after
							// multiplying by 100, rounds to 1235, and is sent as "1235".
							waybillPrice = String.valueOf(priceFen);
							fastSendWaybill(waybillPrice);
						}
					}
				});
				iv_cancel = (ImageView) view.findViewById(R.id.iv_cancel);
				iv_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						// Restores the home quick-send button's clickability when the user backs
						// out.
						tv_main_fast_send.setClickable(true);
					}
				});
			}
		});
		dialog.show();
	}

	private Dialog mDialog;
	private double lat = 0.0, lng = 0.0;
	public BDLocationListener myListener;
	public LocationClient mLocationClient = null;

	public void fastSendWaybill(String waybillPrice) {
		mDialog = Utils.createLoadingDialog(ctx, ctx.getString(R.string.wait),R.drawable.refresh,false);
		mDialog.show();
		// Epoch seconds; the same value signs the URL and is later passed to parseResponseResult
		// with resultKey, so key, URL and response check all share one timestamp.
		long visitTime = System.currentTimeMillis() / 1000;
		String key = Utils.getKey("123", visitTime, ctx);
		String resultKey = Utils.getResultKey("123", visitTime, ctx);
		String url = Utils.getMainUrl(key, "123",visitTime, "/phone/mddy/sendWaybillTopspeedJsonPhone.htm", ctx);
		Utils.println(TAG + url);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("waybillPrice", waybillPrice));
		list.add(new BasicNameValuePair("sendWaybillClerkLatitude", lat + ""));
		// Coordinates are sent as decimal text, so with no fix yet both fields read "0.0".
		list.add(new BasicNameValuePair("sendWaybillClerkLongitude", lng + ""));

		new HttpPostData(ctx, new HttpPostData.CallBack() {

			// Results are forwarded to handler as message codes instead of touching views here, so
			// all UI work happens on the thread that owns handler.
			@Override
			public void handlerData(String result) {
				LogUtil.d("——RESPONSE——" + result);
				Map<String, String> backMsg = Utils.parseResponseResult(ctx,
						result, "123", visitTime,
						resultKey);
				// A BACKFLAG of "1" means success. Any other value falls through to
				// HANDLER_FAST_SEND_FAIL, which
				// carries BACKMESSAGE if it is present.
				if (backMsg.get("BACKFLAG").equals("1")) {
					handler.sendEmptyMessage(Constant.HANDLER_FAST_SEND_SUCCESS);
					LogUtil.d("------------success--------------");
				} else {
					Message message = handler.obtainMessage();
					message.what = Constant.HANDLER_FAST_SEND_FAIL;
					if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE")))
						message.obj = backMsg.get("BACKMESSAGE");
					handler.sendMessage(message);
				}
			}
		}, url, list).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			switch (msg.what) {
			case Constant.HANDLER_FAST_SEND_SUCCESS:
				mDialog.cancel();
				Intent intent = new Intent();
				intent.setAction("com.brivorix.action.fastsended");
				// The current page is checked before setCurrentItem(0) below, so the fastsended
				// broadcast goes out only when the first page was already showing.
				if (mPager.getCurrentItem() == 0) {
					getActivity().sendBroadcast(intent);
				}
				Utils.toastShow(getActivity(), "发单成功");
				mPager.setCurrentItem(0);
				mPager.refreshDrawableState();
				// Success closes both the loading dialog and the amount input dialog.
				dialog.cancel();
				break;
			case Constant.HANDLER_FAST_SEND_FAIL:
				// Without a server BACKMESSAGE a generic "send failed" toast is shown; the input
				// dialog stays open so the amount can be edited and resent.
				if (handlerMsg.equals("")) {
					Utils.toastShow(getActivity(), "发单失败");
				} else
					Utils.toastShow(getActivity(), handlerMsg);
				mDialog.cancel();
				break;

			case Constant.HANDLER_WAYBILL_HANDOVER_COUNT_SUCCESS:
				// These three cases show the pending-pickup, pending-sign and in-progress
				// counts, with the number drawn in orange.
				tv_dailanshou.setText(Html.fromHtml("待揽收(<font color=#fc6605>"
						+ handoverCount + "</font>)"));
				break;
			case Constant.HANDLER_WAYBILL_RECEIVE_COUNT_SUCCESS:
				tv_daiqianshou
						.setText(Html.fromHtml("待签收(<font color=#fc6605>"
								+ receiveCount + "</font>)"));
				break;
			case Constant.HANDLER_WAYBILL_DEAL_COUNT_SUCCESS:
				tv_daichuli.setText(Html.fromHtml("处理中(<font color=#fc6605>"
						+ dealCount + "</font>)"));
				break;

			default:
				break;
			}
		}
	};

	private int handoverCount = 0;
	private int receiveCount = 0;
	private int dealCount = 0;

	private void initView() {
		tv_no_login = (TextView) view.findViewById(R.id.tv_home_no_login_tips);
		unReadView = (TextView) view.findViewById(R.id.tv_unread_message);
		iv_setting = (ImageView) view.findViewById(R.id.iv_setting);
		tv_main_biz_name = (TextView) view.findViewById(R.id.tv_main_biz_name);
		// Shop name and group icon come from static values in Constant; an empty icon URL hides
		// the icon instead of loading it.
		tv_main_biz_name.setText(Constant.shopName);
		shopGroupIcon = (TImageView) view.findViewById(R.id.iv_best_icon);
		if(!Constant.shopGroupIconUrl.equals("")){
			shopGroupIcon.setImageUrl(Constant.shopGroupIconUrl);
			shopGroupIcon.setVisibility(View.VISIBLE);
		}else{
			shopGroupIcon.setVisibility(View.GONE);
		}
		
		// Each header icon and its label are found inside the header container rather than
		// directly in view.
		iv_dailanshou = (ImageView) view.findViewById(R.id.fragmet_main_header)
				.findViewById(R.id.iv_dailanshou);
		tv_dailanshou = (TextView) view.findViewById(R.id.fragmet_main_header)
				.findViewById(R.id.tv_dailanshou);
		iv_daiqianshou = (ImageView) view.findViewById(R.id.fragmet_main_header)
				.findViewById(R.id.iv_daiqianshou);
		tv_daiqianshou = (TextView) view.findViewById(R.id.fragmet_main_header)
				.findViewById(R.id.tv_daiqianshou);
		iv_daichuli = (ImageView) view.findViewById(R.id.fragmet_main_header)
				.findViewById(R.id.iv_daichuli);
		tv_daichuli = (TextView) view.findViewById(R.id.fragmet_main_header)
				.findViewById(R.id.tv_daichuli);

		tv_main_send = (TextView) view.findViewById(R.id.tv_main_send);
		tv_main_fast_send = (TextView) view
				.findViewById(R.id.tv_main_fast_send);
		tv_main_send.setOnClickListener(this);
		tv_main_fast_send.setOnClickListener(this);

		iv_setting.setOnClickListener(this);
		// Tab icons map to pager pages 0, 1 and 2: pending pickup, pending sign, in progress.
		iv_dailanshou.setOnClickListener(new MyOnClickListener(0));
		iv_daiqianshou.setOnClickListener(new MyOnClickListener(1));
		iv_daichuli.setOnClickListener(new MyOnClickListener(2));
	}

	public void initImage() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽
		imageLine = (ImageView) view.findViewById(R.id.iv_home_bottom_line);
		FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) imageLine
				.getLayoutParams();
		// The underline is a third of the screen width after removing the margin on both sides: a
		// 1080 px screen with a 30 px margin gives (1080 - 60) / 3 = 340.
		ll.width = (int) ((screenW - getActivity().getResources()
				.getDimension(R.dimen.layout_margin_left_large) * 2) / 3F);
		bmpW = ll.width;
		Matrix matrix = new Matrix();
		// Shifts the line image right by one underline width inside its own bounds.
		matrix.postTranslate(bmpW, 0);
		imageLine.setImageMatrix(matrix);// 设置动画初始位置
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		fragmentList.clear();
	}

	public void initViewPager() {
		mPager = (ViewPager) view.findViewById(R.id.vp_home);
		Log.i(TAG, "fragmentlistSize++++" + fragmentList.size());
		mPager.setCurrentItem(0);// 默认选中Fragment1
		// Pages come from HomeFragmentPagerAdapter using the activity's fragment manager.
		mPager.setAdapter(new HomeFragmentPagerAdapter(getFragmentManager()));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed once when the listener is built, so it uses the bmpW set by initImage; with
		 * offset 0 and bmpW 340 the step is 340 px.
		 */
		private int one = offset * 2 + bmpW;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Slides from the old tab's x to the new one's; moving from page 0 to page 2 animates
			// from 0 to 680 px, and currIndex is updated only after the start point is taken.
			Animation animation = new TranslateAnimation(currIndex * one, one
					* arg0, 0, 0);
			currIndex = arg0;
			animation.setFillAfter(true)
			;// True:图片停在动画结束位置
			animation.setDuration(200);
			imageLine.startAnimation(animation);
			// currIndex already equals the selected page here, so this targets the page that was
			// just selected.
			mPager.setCurrentItem(currIndex);
		}
	}

	// 广播接收者类
	private MyBroadcastReciver receiver = new MyBroadcastReciver();

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On a refresh broadcast the offline hint is shown when there is no connection and
			// hidden otherwise.
			if (action.equals("com.brivorix.action.refreshed")) {
				if(!Utils.isConnect(getActivity())){
					tv_no_login.setVisibility(View.VISIBLE);
				}else{
					tv_no_login.setVisibility(View.GONE);
				}
			}
			if (action.equals("com.brivorix.confirm_rejected")) {
				for (int i = 1; i < 4; i++) {
				}

			}
			if (action.equals("com.brivorix.action.readMessage")) {
			} else if (action.equals("com.brivorix.action.sended")
					|| action.equals("canceled")) {
				mPager.setCurrentItem(0);
				mPager.refreshDrawableState();
			}

		}

	}

	/**
	 * Each instance is bound to one page index; a tap moves the pager there and refreshes the
	 * offline hint from the current connection state.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
			if(!Utils.isConnect(getActivity())){
				tv_no_login.setVisibility(View.VISIBLE);
			}else{
				tv_no_login.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_setting:
			// Opens FragmentMine through an activity Intent.
			getActivity().startActivity(new Intent(getActivity(), FragmentMine.class));

			break;
		case R.id.tv_main_send:
			// Both send buttons ignore taps that Utils.isFastDoubleClick reports as too quick in
			// succession.
			if (!Utils.isFastDoubleClick()) {
				getActivity().startActivity(new Intent(getActivity(), SendBillActivity.class));
			}
			break;
		case R.id.tv_main_fast_send:
			if (!Utils.isFastDoubleClick()) {
				System.out.println("-------fastsend-----"+Constant.needUpgrade);
				// When Constant.needUpgrade is "1" the quick send is replaced by the update prompt
				// and no amount dialog opens.
				if(Constant.needUpgrade.equals("1")){
					showCheckVersionDialog();
				}else{
					showFastSendDialog();
				}
			}
			break;

		}
	}
	/**
	 * Reuses the confirm layout with relabelled texts and a hidden cancel button, so update is the
	 * only action offered.
	 */
	public void showCheckVersionDialog(){
		final TAlertDialog dlg1 = new TAlertDialog(ctx, R.layout.alert_dialog_confirm_send_verifycode,
				false, false);
		dlg1.setListener(new TAlertDialog.HandleViewEvent() {
			
			@Override
			public void handleView(View view) {
				((TextView) view.findViewById(R.id.tv_number)).setText(" 检测到最新版本，请及时更新");
				((TextView) view.findViewById(R.id.tv_dialog_title)).setText("版本更新");
				((TextView) view.findViewById(R.id.bt_cancle)).setText("放弃");
				view.findViewById(R.id.bt_cancle).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.bt_confirm)).setText("更新");
				view.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg1.cancel();
						// Starts DownloadServiceSJ with Constant.downLoadUrl as the URL extra,
						// then exits through the application instance.
						ctx.startService(new Intent(ctx,DownloadServiceSJ.class).putExtra("URL", Constant.downLoadUrl));
						XApplication.instance.exit();
					}
				});
			}
		});
		dlg1.show();
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location leaves the previous lat and lng unchanged, so they stay 0.0 until
			// the first non-null fix.
			if (location == null) {

			} else {
				lat = location.getLatitude();
				lng = location.getLongitude();
				System.out.println(lat + "++++++++++++++++++" + lng);
			}
		}

	}

}
