/*
 * Lets the user pick a point on a map and hands its coordinates and a place name back to the
 * caller. The map starts at the LAT/LON extras, or at Constant's stored location when they are
 * empty. Whenever the map stops moving after a drag, initMark reverse-geocodes the centre. The
 * geocoder listener fills the shared list with nearby POIs and posts message 1, or 0 on failure,
 * to handler, which updates the title, the confirm button and the list. Tapping a row recentres on
 * that POI without a new lookup, guarded by isClickListView; confirm returns lat, lon and title as
 * C_LAT, C_LON and C_ADD.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class DragInputAddressActivity extends Activity {
	/** 百度地图View控件 */
	private MapView mMapView;
	/** 百度地图对象 */
	private BaiduMap mBaiduMap;
	/** 是否是第一次定位 */
	private boolean first = true;
	/** 重新定位imageButton控件 */
	private ImageButton ib;
	/** 上下文对象 */
	private Context ctx;
	/** 选择点标题 */
	private TextView tvTitle;
	/** 地址搜索对象 */
	private GeoCoder geo;
	/** 选中地点的详细地址列表数据 */
	private List<PoiInfo> list = new ArrayList<PoiInfo>();
	/** ListViewAdapter */
	private MyAdapter adapter;
	/** ListView控件 */
	private ListView lv;
	/** 点击后地址列表位置 */
	private int mLastPosition = 0;
	/** 信息窗口对象 */
	private InfoWindow mInfoWindow;
	/** 指定的纬度 */
	private String lat;
	/** 指定的经度 */
	private String lon;
	/** 标题 */
	private String title;
	/** 确定按钮 */
	private TextView tvConfirm;
	/** 位置指示器 */
	private ImageView iv;
	/** 位置指示器 */
	private ImageView ivMark;
	/** 是否点击列表 */
	private boolean isClickListView = false;

	/**
	 * Releases the geocoder, turns the location layer off and destroys the map view before the
	 * base class tears the activity down; each step is null-checked in case onCreate did not reach
	 * it.
	 */
	@Override
	protected void onDestroy() {
		if (geo != null) {
			geo.destroy();
		}
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationEnabled(false);
		}
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		setContentView(R.layout.drag_input_address);
		ctx = this;
		// Coordinates are kept as strings; a missing or empty extra falls back to the numeric
		// Constant value turned into text by concatenation. They must hold decimal text, because
		// initMark parses them with Double.parseDouble.
		lat = TextUtils.isEmpty(getIntent().getStringExtra("LAT")) ? (Constant.lat + "")
				: getIntent().getStringExtra("LAT");
		lon = TextUtils.isEmpty(getIntent().getStringExtra("LON")) ? (Constant.lon + "")
				: getIntent().getStringExtra("LON");
		// May be null; it is shown only when non-empty and stays the confirm result until a lookup
		// or a row tap replaces it.
		title = getIntent().getStringExtra("TITLE");
		findViewById(R.id.iv_header_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivMark = (ImageView) findViewById(R.id.iv1);
		lv = (ListView) findViewById(R.id.lv);
		adapter = new MyAdapter(list);
		lv.setAdapter(adapter);
		// A row tap moves the check icon to that row and sets isClickListView, so that the map
		// move started by showMark does not trigger a lookup that would clear the list.
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mLastPosition = position;
				adapter.notifyDataSetChanged();
				isClickListView = true;
				showMark(position);
			}
		});
		ib = (ImageButton) findViewById(R.id.ib_loc);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mMapView.showZoomControls(false);
		/* 显示定位图层 */
		mBaiduMap.setMyLocationEnabled(true);
		// The location layer is fed Constant's position once here and is not updated again by this
		// class.
		mBaiduMap.setMyLocationData(new MyLocationData.Builder().latitude(Constant.lat).longitude(Constant.lon)
				.build());
		iv = (ImageView) findViewById(R.id.iv);
		tvConfirm = (TextView) findViewById(R.id.tv_confirm);
		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		// Tapping the marker image confirms just like the confirm button.
		ivMark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The location client belongs to the application object and is started only if it
				// is not already running.
				if (XApplication.instance.mLocationClient != null) {
					if (!XApplication.instance.mLocationClient.isStarted()) {
						XApplication.instance.mLocationClient.start();
					}
					XApplication.instance.mLocationClient.requestLocation();
				}
				// Centres on the location held in Constant at click time; the fresh fix requested
				// just above may arrive later and is not applied here. The move looks the spot up
				// anew, as a drag does.
				isClickListView = false;
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(Constant.lat, Constant.lon)));
			}
		});
		// A finger-down on the map clears the row-tap flag, so a drag after a row tap looks the
		// spot up again.
		mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isClickListView = false;
					break;

				default:
					break;
				}

			}
		});
		mBaiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
				ivMark.setVisibility(View.GONE);
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Unless the move came from a row tap, the new centre becomes the selection and a
				// lookup starts. Until the result arrives, confirm is disabled, the selection is
				// reset to row 0 and the list is emptied.
				if (!isClickListView) {
					lat = status.target.latitude + "";
					lon = status.target.longitude + "";
					initMark();
					tvTitle.setText("定位中...");
					ivMark.setVisibility(View.GONE);
					tvConfirm.setEnabled(false);
					tvConfirm.setTextColor(0xFFF1A675);
					mLastPosition = 0;
					if (list != null) {
						list.clear();
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onMapStatusChange(MapStatus status) {
			}
		});
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		}
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult arg0) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult r) {
				// A result counts only if there is no error and the address is non-empty. If such
				// a result has no POIs, the list is cleared but no message is sent, so the title
				// keeps the loading text and confirm stays disabled.
				if (r != null && r.error == ERRORNO.NO_ERROR && !TextUtils.isEmpty(r.getAddress())) {
					if (list != null) {
						list.clear();
					}
					if (r.getPoiList() != null && r.getPoiList().size() > 0) {
						list.addAll(r.getPoiList());
						// UI changes go through handler rather than being made inside the
						// callback.
						handler.sendEmptyMessage(1);
					}
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		};
		// The geocoder is created after its listener is built and before initMark, which calls
		// reverseGeoCode on it.
		geo = GeoCoder.newInstance();
		geo.setOnGetGeoCodeResultListener(listener);
		initMark();
	}

	/**
	 * 点击显示指定位置
	 * 
	 * @param position
	 */
	private void showMark(int position) {
		// This clears overlays only; the marker here is the ivMark image view, not an overlay.
		mBaiduMap.clear();
		// The tapped POI's name becomes the title returned by confirm.
		title = list.get(position).name;
		tvTitle.setText(title);
		lat = list.get(position).location.latitude + "";
		lon = list.get(position).location.longitude + "";
		LatLng latLon = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
		// The move runs at zoom 18 over 250 ms. The marker is re-shown after the same 250 ms
		// delay, once the animation is expected to have ended, because onMapStatusChangeStart hid
		// it.
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(latLon, 18);
		mBaiduMap.animateMapStatus(mapStatusUpdate, 250);
		new Handler() {
		}.postDelayed(new Runnable() {
			@Override
			public void run() {
				ivMark.setVisibility(View.VISIBLE);
			}
		}, 250);

	}

	/**
	 * 初始化标记
	 */
	private void initMark() {
		// Only the first call also moves the map to the point at zoom 18; later calls just look up
		// the current centre.
		LatLng latLon = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
		if (first) {
			first = false;
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(latLon, 18);
			mBaiduMap.animateMapStatus(mapStatusUpdate);
		}
		// The result arrives asynchronously in the listener set up in onCreate.
		geo.reverseGeoCode(new ReverseGeoCodeOption().location(latLon));
		ivMark.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the current lat, lon and title strings as they stand, whichever path last set them.
	 */
	private void confirm() {
		setResult(RESULT_OK, new Intent().putExtra("C_LAT", lat).putExtra("C_LON", lon).putExtra("C_ADD", title));
		finish();
	}

	/**
	 * Message 1 selects the first POI as the title and enables confirm. Message 0 shows the
	 * no-address string, disables confirm and hides the marker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				tvTitle.setText(getString(R.string.add_no));
				tvConfirm.setTextColor(0xFFF1A675);
				tvConfirm.setEnabled(false);
				ivMark.setVisibility(View.GONE);
				break;
			case 1:
				// mLastPosition is 0 here, either from its initial value or from the reset after a
				// drag, so the checked row matches this title.
				title = list.get(0).name;
				lv.setSelection(0);
				tvConfirm.setEnabled(true);
				tvTitle.setText(title);
				tvConfirm.setTextColor(0xFFFC6605);
				ivMark.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Wraps the activity's own list object, so every clear or addAll on list must be followed by
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<PoiInfo> li;

		public MyAdapter(List<PoiInfo> li) {
			this.li = li;
		}

		@Override
		public int getCount() {
			return li.size();
		}

		@Override
		public Object getItem(int position) {
			return li.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the row's views once; recycled rows reuse the holder stored in
			// the tag.
			if (convertView == null) {
				convertView = View.inflate(ctx, R.layout.address_item, null);
				holder = new ViewHolder();
				holder.tv1 = (TextView) convertView.findViewById(R.id.tv);
				holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only the row at mLastPosition shows the check icon, and recycled rows have it reset
			// either way.
			if (mLastPosition == position) {
				holder.iv.setVisibility(View.VISIBLE);
			} else {
				holder.iv.setVisibility(View.GONE);
			}
			holder.tv1.setText(li.get(position).name);
			holder.tv2.setText(li.get(position).address);
			return convertView;
		}
	}

	/**
	 * Caches one row's name and address text views and its check icon.
	 */
	class ViewHolder {
		private TextView tv1, tv2;
		private ImageView iv;
	}
}
