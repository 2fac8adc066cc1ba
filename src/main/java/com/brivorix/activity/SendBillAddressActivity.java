/*
 * Lets the user type a delivery address or pick a nearby place. onCreate reverse-geocodes
 * Constant.lat and Constant.lon with the map SDK. The result fills pois, and a handler message
 * then runs filter, which copies the matching places into list for the adapter. Each text change
 * saves the text to Constant.searchAddress and filters again. An editor action returns the typed
 * text. Tapping a place opens ModifyInputAddressActivity, and the C_ADD it returns is sent back
 * instead; both paths go through returnAddress.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.brivorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入收货地址（发单页以请求码1000打开）：输入后按键盘确认即返回；列表是当前位置附近与输入相符的地点，
 * 点一个地点进入地图确认（ModifyInputAddressActivity），确认的地点返回。结果码1001，extra "result"。
 */
public class SendBillAddressActivity extends Activity {
	/** 地图确认页的请求码 */
	private static final int REQUEST_MODIFY = 100;
	private Context ctx;
	private ImageView ivBack;
	private TextView tvTitle;
	private EditText etInputAddress;
	private ListView lvInputAddress;
	/** 当前位置附近的地点 */
	private List<PoiInfo> pois = new ArrayList<PoiInfo>();
	/** 与输入相符、列表显示的地点 */
	private List<PoiInfo> list = new ArrayList<PoiInfo>();
	/**
	 * The adapter reads list directly; filter is its only writer and calls notifyDataSetChanged
	 * after refilling it.
	 */
	private MyAdapter adapter;
	/** 地址搜索对象 */
	private GeoCoder geo;

	/**
	 * The geocoder listener hands off through this handler, so filtering and the adapter refresh
	 * run on the thread that created the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				filter();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_bill_input_address_activity);
		ctx = this;
		ivBack = (ImageView) findViewById(R.id.sendbill_address_title).findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.sendbill_address_title).findViewById(R.id.tv_title);
		tvTitle.setText("收货地址");
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		etInputAddress = (EditText) findViewById(R.id.et_input_address);
		// 上次输入的地址，发单成功后由发单页清空
		etInputAddress.setText(Constant.searchAddress);
		// Places the cursor at the end of the restored text.
		etInputAddress.setSelection(etInputAddress.getText().length());
		etInputAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Saved on every change, so reopening the page restores the text even if nothing
				// was returned.
				Constant.searchAddress = s.toString();
				// Filtering can run before any places arrive; with pois empty, the list simply
				// stays empty.
				filter();
			}
		});
		// Every editor action is consumed, whatever its actionId. Blank input only shows a toast.
		etInputAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String address = etInputAddress.getText().toString().trim();
				if (TextUtils.isEmpty(address)) {
					Utils.toastShow(ctx, "请输入收货地址");
				} else {
					returnAddress(address);
				}
				return true;
			}
		});

		lvInputAddress = (ListView) findViewById(R.id.lv_input_address);
		adapter = new MyAdapter();
		lvInputAddress.setAdapter(adapter);
		lvInputAddress.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 选中的地点排第一，ModifyInputAddressActivity默认选中第一项
				ArrayList<String> result = new ArrayList<String>();
				// For example, with list [A,B,C] and a tap on position 2, result becomes [C,A,B].
				result.add(toResultItem(list.get(position)));
				for (int i = 0; i < list.size(); i++) {
					if (i != position) {
						result.add(toResultItem(list.get(i)));
					}
				}
				startActivityForResult(new Intent(ctx, ModifyInputAddressActivity.class)
						.putStringArrayListExtra("RESULT", result), REQUEST_MODIFY);
			}
		});

		// Created here and released in onDestroy.
		geo = GeoCoder.newInstance();
		geo.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult arg0) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult r) {
				// A failed or empty lookup leaves pois and the list as they were.
				if (r != null && r.error == ERRORNO.NO_ERROR && r.getPoiList() != null) {
					// Cleared before adding, so a repeated lookup does not duplicate places.
					pois.clear();
					pois.addAll(r.getPoiList());
					handler.sendEmptyMessage(1);
				}
			}
		});
		// 当前位置附近的地点
		geo.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(Constant.lat, Constant.lon)));
	}

	@Override
	protected void onDestroy() {
		if (geo != null) {
			geo.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with a non-empty C_ADD closes this page; backing out of the map page
		// leaves the user here.
		if (requestCode == REQUEST_MODIFY && resultCode == RESULT_OK && data != null
				&& !TextUtils.isEmpty(data.getStringExtra("C_ADD"))) {
			returnAddress(data.getStringExtra("C_ADD"));
		}
	}

	/**
	 * 把地址交回发单页
	 */
	private void returnAddress(String address) {
		// Saved again so the next visit starts from the address that was sent back.
		Constant.searchAddress = address;
		// The result code is the literal 1001, not RESULT_OK.
		setResult(1001, new Intent().putExtra("result", address));
		finish();
	}

	/**
	 * ModifyInputAddressActivity的数据格式：详细地址===名称===纬度===经度
	 */
	private String toResultItem(PoiInfo poi) {
		// For example, address "X" and name "Y" at 30.5, 114.3 give "X===Y===30.5===114.3".
		return poi.address + "===" + poi.name + "===" + poi.location.latitude + "===" + poi.location.longitude;
	}

	/**
	 * 列表只显示名称或地址含有输入文字的地点
	 */
	private void filter() {
		// Uses the trimmed text, and an empty text keeps every place. String.contains is
		// case-sensitive, so "Mall" does not match "mall".
		String text = etInputAddress.getText().toString().trim();
		list.clear();
		for (PoiInfo poi : pois) {
			if (TextUtils.isEmpty(text) || poi.name.contains(text) || poi.address.contains(text)) {
				list.add(poi);
			}
		}
		adapter.notifyDataSetChanged();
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
			// Reuses row views and only rebinds the text.
			if (convertView == null) {
				convertView = View.inflate(ctx, R.layout.send_bill_address_item, null);
			}
			TextView tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			tvAddress.setText(list.get(position).name + "  " + list.get(position).address);
			return convertView;
		}
	}
}
