/*
 * Lists candidate addresses passed in as the RESULT string list. Each entry is split on "===":
 * field 0 is the secondary line, field 1 the name, and fields 2 and 3 the latitude and longitude.
 * Picking a row moves the map to a marker and records the index, and confirm returns C_LAT, C_LON
 * and C_ADD. The footer opens DragInputAddressActivity with the current coordinates and title
 * under request 100; an OK result from it is forwarded to this activity's caller.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ModifyInputAddressActivity extends Activity {
	/** 上下文对象 */
	private Context ctx;
	/** ListView控件 */
	private ListView lv;
	/** 选择点标题 */
	private TextView tvTitle;
	/** 地址列表数据 */
	private List<String> list = new ArrayList<String>();
	/** 地址列表Adapter */
	private MyAdapter adapter;
	/** 地图View */
	private MapView mMapView;
	/** 地图百度地图对象 */
	private BaiduMap mBaiduMap;
	/** 选中地点角标 */
	private int mLastPosition = 0;
	/** 指定的纬度 */
	private String lat;
	/** 指定的经度 */
	private String lon;
	/** 确定按钮  */
	private TextView tvConfirm;
	/**
	 * Back finishes without setting a result and returns true, so the key is consumed; other keys
	 * go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if ( keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		} else {
			b =  super.onKeyDown(keyCode, event);	
		}
		return b;
	}
	
	@Override
	protected void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		setContentView(R.layout.modify_input_address);
		ctx = this;
		// Replaces the initial empty list with the extra, which may be null. Each entry must split
		// into at least four fields.
		list = getIntent().getStringArrayListExtra("RESULT");
		adapter = new MyAdapter();
		findViewById(R.id.iv_header_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
		lv = (ListView) findViewById(R.id.lv);
		tvConfirm = (TextView) findViewById(R.id.tv_confirm);
		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(list != null && list.size() != 0){
					// Returns the name field of the selected entry together with the coordinates
					// stored by the last showMark call.
					setResult(RESULT_OK, new Intent().putExtra("C_LAT", lat).putExtra("C_LON", lon).putExtra("C_ADD", list.get(mLastPosition).split("===")[1]));
					finish();
				}
			}
		});
		// This one-shot listener removes itself on the first layout, then sets the map height to a
		// quarter of the screen, e.g. 1920 px gives 480 px.
		ViewTreeObserver vto = mMapView.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
		@Override 
		public void onGlobalLayout() { 
			mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			mMapView.getLayoutParams().height = (getResources().getDisplayMetrics().heightPixels) / 4;
			mMapView.invalidate();
			} 
		});
		// Preselects the first entry, so lat, lon and the title are set before confirm or the
		// footer are used.
		if (list != null && list.size() > 0) {
			showMark(0);
		}
		View view = LayoutInflater.from(this).inflate(R.layout.footer, null);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.showNoNetTips(ctx)){
					// The picker opens only when Utils.showNoNetTips returns true; request code
					// 100 is matched in onActivityResult.
					startActivityForResult(new Intent(ctx, DragInputAddressActivity.class).putExtra("LAT", lat).putExtra("LON", lon).putExtra("TITLE", tvTitle.getText().toString()), 100);
				}
			}
		});
		// The footer is added with isSelectable false, so its own click listener handles taps. It
		// is added before setAdapter, which older Android versions require.
		lv.addFooterView(view, null, false);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer comes after the rows, so position indexes list directly.
				showMark(position);
				mLastPosition = position;
				adapter.notifyDataSetChanged();
			}
		});
		lv.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On OK this screen always finishes, passing the picker's data upward when present. A
		// cancelled pick leaves this screen open.
		if(requestCode == 100 && resultCode == RESULT_OK){
			if(data != null){
				setResult(RESULT_OK, data);
			}
			finish();
		}
	}
	
	/**
	 * Clearing first keeps a single marker on the map, at the entry's coordinates.
	 */
	private void showMark(int position) {
		mBaiduMap.clear();
		tvTitle.setText(list.get(position).split("===")[1]);
		lat = list.get(position).split("===")[2];
		lon = list.get(position).split("===")[3];
		LatLng latLon = new LatLng(Double.parseDouble(lat),
				Double.parseDouble(lon));
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newLatLngZoom(latLon, 18);
		mBaiduMap.animateMapStatus(mapStatusUpdate, 250);
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.local_house_map_z);
		OverlayOptions option = new MarkerOptions().position(latLon).icon(
				bitmap);
		mBaiduMap.addOverlay(option);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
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
			if (mLastPosition == position) {
				holder.iv.setVisibility(View.VISIBLE);
			} else {
				holder.iv.setVisibility(View.GONE);
			}
			// Field 1 fills the first text line and field 0 the second.
			String[] senddata = list.get(position).split("===");
			holder.tv1.setText(senddata[1]);
			holder.tv2.setText(senddata[0]);
			return convertView;
		}
	}

	class ViewHolder {
		private TextView tv1, tv2;
		private ImageView iv;
	}
}
