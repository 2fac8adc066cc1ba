/*
 * Shows a waybill's courier, consignee and shop positions as markers on a map, plus the walking
 * distance between two of them. onCreate builds the map and the route search, reads waybillId and
 * status from the intent, then calls getLatlnt, which asks the server for the coordinates. On
 * success the six coordinate fields are filled and message 0 goes to handler, which draws the
 * markers and starts a walking search whose end points depend on status. The route listener then
 * writes the distance, rounded to one decimal, into tv_distance_with. A failed reply sends message
 * 1 instead, which toasts the server's message.
 */
package com.brivorix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtils;
import com.brivorix.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends FragmentActivity implements View.OnClickListener {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private String waybillId;
	private Context ctx;
	private String cmdCode;
	private long visitTime;
	private String resultKey;
	private ImageView iv_back;
	private TextView tv_title;
	
	/**
	 * Decimal strings that handler parses with Double.parseDouble, so message 0 is only sent after
	 * getLatlnt has set all six; after that each holds either a parseable number or "0".
	 */
	private String courierLongitude = "";
	private String courierLatitude = "";
	private String consigneeLongitude = "";
	private String consigneeLatitude = "";
	private String shopLongitude = "";
	private String shopLatitude = "";
	private TextView tv_distance_with;
	/**
	 * Only dailanshou, quxiaozhong, daiqianshou and jushouzhong start a route search in handler;
	 * any other value, or null, gives markers but no distance text.
	 */
	private String status;
	private RoutePlanSearch mSearch;
	
	/**
	 * Created as a field while the activity is constructed, so it is bound to the main thread's
	 * looper; the network callback routes results through it before the map and views are touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String handlerMsg = "";
			if (msg.obj != null) {
				handlerMsg = msg.obj.toString();
			}
			switch (msg.what) {
			case 0:
				// A point whose latitude or longitude string is exactly "0" gets no marker; the
				// test compares strings, so "0.0" would still be drawn.
				if(!consigneeLatitude.equals("0")&&!consigneeLongitude.equals("0")){
				addOverlay(Double.parseDouble(consigneeLatitude), Double.parseDouble(consigneeLongitude), R.drawable.tip_map_z);// 买家
				}
				if(!courierLatitude.equals("0")&&!courierLongitude.equals("0")){
				addOverlay(Double.parseDouble(courierLatitude), Double.parseDouble(courierLongitude), R.drawable.tip_map_s);// 快递员
				}
				if(!shopLatitude.equals("0")&&!shopLongitude.equals("0")){
				addOverlay(Double.parseDouble(shopLatitude), Double.parseDouble(shopLongitude), R.drawable.tip_map_shop);// 商店
				}
				
				// All three points are parsed even when one was skipped above as "0"; getLatlnt
				// has already read an empty or non-numeric coordinate from the server as "0".
				LatLng psyLatLng = new LatLng(Double.parseDouble(courierLatitude),Double.parseDouble(courierLongitude));// 配送员当前位置
				LatLng mdLatLng = new LatLng(Double.parseDouble(shopLatitude),Double.parseDouble(shopLongitude));// 商店的位置
				LatLng mjLatLng = new LatLng(Double.parseDouble(consigneeLatitude),Double.parseDouble(consigneeLongitude));// 买家位置
				
				// dailanshou and quxiaozhong route from the courier to the shop, while daiqianshou
				// and jushouzhong route from the courier to the consignee; the result arrives
				// later in listener.onGetWalkingRouteResult.
				if(status != null && status.equals("dailanshou")){
					PlanNode psyNode = PlanNode.withLocation(psyLatLng);
					PlanNode mdNode = PlanNode.withLocation(mdLatLng);
					mSearch.walkingSearch(new WalkingRoutePlanOption().from(psyNode).to(mdNode));
				}else if(status != null && status.equals("quxiaozhong")){
					PlanNode psyNode = PlanNode.withLocation(psyLatLng);
					PlanNode mdNode = PlanNode.withLocation(mdLatLng);
					mSearch.walkingSearch(new WalkingRoutePlanOption().from(psyNode).to(mdNode));
				}else if(status != null && status.equals("daiqianshou")){
					PlanNode psyNode = PlanNode.withLocation(psyLatLng);
					PlanNode mjNode = PlanNode.withLocation(mjLatLng);
					mSearch.walkingSearch(new WalkingRoutePlanOption().from(psyNode).to(mjNode));
				}else if(status != null && status.equals("jushouzhong")){
					PlanNode psyNode = PlanNode.withLocation(psyLatLng);
					PlanNode mjNode = PlanNode.withLocation(mjLatLng);
					mSearch.walkingSearch(new WalkingRoutePlanOption().from(psyNode).to(mjNode));
				}
				
				break;
			case 1:
				Utils.toastShow(ctx, handlerMsg);
				break;
			}
		}

	};
	
	/**
	 * Only the walking callback does work, because handler only issues walking searches.
	 */
	OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
	
	    // 获取公共交通路径规划结果
	    public void onGetTransitRouteResult(TransitRouteResult result) {
	
	    }
	    // 获取步行路径规划结果
	    public void onGetWalkingRouteResult(WalkingRouteResult result) {
	
	    	// On a null or failed result the failure text is shown first; the checks below then
	    	// return on null or on an ambiguous address, and any other error ends with just that
	    	// text.
	    	if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
	            
	    		tv_distance_with.setText(ctx.getString(R.string.km_failure));
	    		tv_distance_with.setVisibility(View.VISIBLE);
	        }
	        if (result == null) {
	            return;
	        }
	        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
	            // 起终点或途经点地址有岐义，通过以下接口获取建议查询信息
	            result.getSuggestAddrInfo();
	            return;
	        }
	        if (result.error == SearchResult.ERRORNO.NO_ERROR) {

	                // The first route line's distance is divided by 1000 as a double to match the
	                // km suffix; for example 1260 becomes 1.26, which rounds half-up to "1.3", and
	                // 2345 becomes 2.345, which gives "2.3".
	                BigDecimal b = new BigDecimal((double) result.getRouteLines().get(0).getDistance() / 1000);
					final String distance = b.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
					
					// The text is set through runOnUiThread so the view is updated on the main
					// thread, whichever thread delivers the search callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
				    
							if(status != null && status.equals("dailanshou")){
								tv_distance_with.setText(ctx.getString(R.string.km_to_md)+distance+ctx.getString(R.string.km));
								
							}else if(status != null && status.equals("daiqianshou")){
								tv_distance_with.setText(ctx.getString(R.string.km_to_mj)+distance+ctx.getString(R.string.km));
								
							}else if(status != null && status.equals("jushouzhong")){
								tv_distance_with.setText(ctx.getString(R.string.km_to_mj)+distance+ctx.getString(R.string.km));
										
							}else if(status != null && status.equals("quxiaozhong")){
								tv_distance_with.setText(ctx.getString(R.string.km_to_md)+distance+ctx.getString(R.string.km));
									
							}else{
								tv_distance_with.setText("配送员位置获取失败");
							}
						}
					});
	        }
	    }
	    	// 获取驾车路径规划结果
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_activity);
		XApplication.instance.addActivity(this);
		ctx = this;
		// The search and its listener, like the views set up by initView, must exist before
		// getLatlnt runs, because handler message 0 uses mSearch, mBaiduMap and tv_distance_with.
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(listener);
		// 初始化
		initView();
		Intent intent = getIntent();
		waybillId = intent.getStringExtra("waybillId");
		status = intent.getStringExtra("status");
		
		if(status!=null&&status.equals("dailanshou")){
			status = "dailanshou";
		}else if(status!=null&&status.equals("quxiaozhong")){
			status = "quxiaozhong";
		}else if(status!=null&&status.equals("daiqianshou")){
			status = "daiqianshou";
		}else if(status!=null&&status.equals("jushouzhong")){
			status = "jushouzhong";
		}
		
		// Called last, after the map, views and search are ready, since its reply drives handler.
		getLatlnt();
		System.out.println(waybillId);
	}

	/**
	 * 初始化
	 */
	private void initView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mBaiduMap.setMyLocationEnabled(true);
		// The own-location point uses Constant.lat and Constant.lon with a fixed direction of 100,
		// shown in FOLLOWING mode; the waybill markers are added separately by addOverlay.
		MyLocationData locData = new MyLocationData.Builder()
				.direction(100).latitude(Constant.lat).longitude(Constant.lon)
				.build();
		mBaiduMap.setMyLocationData(locData);

		MyLocationConfiguration config = new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.FOLLOWING, true,
				null);
		mBaiduMap.setMyLocationConfigeration(config);

		// Starts at zoom level 13, animated.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(13f);
		mBaiduMap.animateMapStatus(u);

		iv_back = (ImageView) findViewById(R.id.map_title).findViewById(
				R.id.iv_back);
		iv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.map_title).findViewById(
				R.id.tv_title);
		tv_title.setText("地图定位");
		
		tv_distance_with = (TextView) findViewById(R.id.tv_distance_with);
	}

	/**
	 * 地图上添加覆盖物
	 * 
	 * @param lat
	 * @param lnt
	 * @param icon
	 */
	public void addOverlay(double lat, double lnt, int icon) {
		// Each call adds one more marker, and nothing removes markers before onDestroy clears the
		// map, so adding the same point again stacks a second one.
		LatLng point = new LatLng(lat, lnt);
		// 构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(icon);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Overlays are cleared before the MapView itself is destroyed.
		mBaiduMap.clear();
		mMapView.onDestroy();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The MapView is paused and resumed together with the activity.
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
	}

	/**
	 * 从服务器获取买家、配送员、卖家的坐标
	 */
	private void getLatlnt() {
		// cmdCode, visitTime (whole seconds) and resultKey are kept in fields because the callback
		// passes the same three values to Utils.parseResponseResult.
		cmdCode = "123";

		visitTime = System.currentTimeMillis() / 1000;
		resultKey = Utils.getResultKey(cmdCode, visitTime, ctx);
		final String key = Utils.getKey(cmdCode, visitTime, ctx);
		String url = Utils.getMainUrl(key, cmdCode, visitTime,
				"/phone/mddy/getCourierPositionWaybillJsonPhone.htm", ctx)
				+ "&waybillId=" + waybillId;
		Log.i("MapActivity", url);
		HttpGetData httpGetData = new HttpGetData(ctx,
				new HttpGetData.CallBack() {
					@Override
					public void handlerData(String result) {
						Map<String, String> backMsg = Utils
								.parseResponseResult(ctx, result, cmdCode,
										visitTime, resultKey);

						// Any BACKFLAG other than "1" becomes message 1; BACKMESSAGE is attached
						// only when non-empty, and otherwise handler toasts an empty string.
						if (backMsg.get("BACKFLAG").equals("1")) {

							try {
								JSONObject jBody = new JSONObject(backMsg
										.get("BACKBODY"));
								if (!TextUtils.isEmpty(jBody.toString())) {
									courierLatitude = coordinate(jBody, "courierLatitude");// 配送员纬度
									LogUtils.i(courierLatitude);
									courierLongitude = coordinate(jBody, "courierLongitude");// 配送员经度
									LogUtils.i(courierLongitude);
									consigneeLatitude = coordinate(jBody, "consigneeLatitude");// 买家纬度
									LogUtils.i(consigneeLatitude);
									consigneeLongitude = coordinate(jBody, "consigneeLongitude");// 买家经度
									LogUtils.i(consigneeLongitude);
									shopLatitude = coordinate(jBody, "shopLatitude");//卖家纬度
									LogUtils.i(shopLatitude);
									shopLongitude = coordinate(jBody, "shopLongitude");//卖家经度
									LogUtils.i(shopLongitude);
									// Sent only after all six fields are assigned; a missing key
									// makes getString throw JSONException, which is caught below,
									// so no message is sent and the map shows neither markers nor
									// distance.
									handler.sendEmptyMessage(0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 1;
							if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE"))) {
								msg.obj = backMsg.get("BACKMESSAGE");
							}
							handler.sendMessage(msg);
						}
					}
				}, url);
		httpGetData.start();
	}

	/** 应答里的一个坐标；空的或不是数的（位置不明）同 "0" */
	private static String coordinate(JSONObject body, String name) throws JSONException {
		// A value that parses, such as "31.2", is returned as the original string without
		// reformatting; an absent key throws JSONException out of the whole parse in getLatlnt.
		String value = body.getString(name);
		try {
			Double.parseDouble(value);
			return value;
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Only the back icon has a handler; it closes the activity.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;

		}
	}

}
