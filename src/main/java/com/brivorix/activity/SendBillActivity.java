/*
 * Collects the details of an ordinary waybill, validates them and posts them to the server. The
 * consignee number is entered in either mobile or landline mode, and the text of
 * tv_change_tel_or_phone is what records the current mode. A text watcher keeps that number
 * grouped while the user types. The address comes back from SendBillAddressActivity through
 * onActivityResult. A location client fills lat and lng in the background, and both are sent with
 * the order. The send button leads to getSendWaybillDetail, then showSendDialog, then sendWaybill,
 * and the handler ends the flow on the main thread.
 */
package com.brivorix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brivorix.R;
import com.brivorix.aplication.XApplication;
import com.brivorix.db.DBProvinceDao;
import com.brivorix.net.HttpPostData;
import com.brivorix.service.DownloadServiceSJ;
import com.brivorix.utils.Constant;
import com.brivorix.utils.LogUtil;
import com.brivorix.utils.Utils;
import com.brivorix.widget.PopUpWindow;
import com.brivorix.widget.TAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发普通单
 *
 */
public class SendBillActivity extends Activity implements OnClickListener {
	private static final String TAG = SendBillActivity.class.getSimpleName();
	private Context ctx;
	private ImageView iv_back;
	private TextView tv_title, tv_change_tel_or_phone, tv_area_code,
			tv_buyer_phone, et_input_address, tv_waybill_state;
	private Button btn_send_waybill_now;
	private EditText et_buyer_name, et_input_money, et_remark, et_area_code,
			et_buyer_phone;
	private ToggleButton rb_needPaidAdvance;
	public static XApplication instance;
	private DBProvinceDao dbDao;
	private PopUpWindow popWindow;
	private Cursor mCursor;
	private SimpleCursorAdapter adapter;
	private TextView tvNone, tvCity, tvCountry, tvLine1, tvLine2, tvProvince;
	/**
	 * telCode starts from Constant.telCode in onCreate, with null turned into "". It is prefilled
	 * into the area-code field when the user switches to landline mode, and sendWaybill overwrites
	 * it with whatever that field holds.
	 */
	private String telCode = "", countyCode = "";
	/**
	 * p and m are rebuilt for the current mode on every getSendWaybillDetail call, and m.matches()
	 * is read later in that same call.
	 */
	private Matcher m;
	private Pattern p;
	private ListView lv;
	/**
	 * cityId is the key for the area query in the area popup, and the saved* copies keep the last
	 * selection made in the popup.
	 */
	private String provinceId = "", cityId = "", areaId = "",
			savedprovinceId = "", savedcityId = "", savedareaId = "";
	private String strProvince = "", strCity = "", strCounty = "",
			savedProvince = "", savedCity = "", savedCounty = "";
	/**
	 * getSendWaybillDetail fills these fields, and showSendDialog and sendWaybill read them. They
	 * are not cleared between attempts.
	 */
	private String content, consigneeTel, consigneeName, consigneeCountyCode,
			address, waybillPrice, waybillId;
	private Dialog mDialog;
	private SharedPreferences sp;
	private XApplication xapp;
	/**
	 * 1 means an advance payment is needed and 2 means it is not, matching the toggle branches in
	 * getSendWaybillDetail.
	 */
	private int isPaidAdvance;
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener;
	/**
	 * Both stay 0.0 until the location listener delivers a fix, so an order sent before any fix
	 * posts "0.0" for each coordinate.
	 */
	private double lat = 0.0;
	private double lng = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
		setContentView(R.layout.send_bill_activity);
		ctx = this;
		this.dbDao = DBProvinceDao.getInstance(ctx);
		initView();
		xapp = (XApplication) getApplicationContext();
		telCode = Constant.telCode;
		if (telCode == null) {
			telCode = "";
		}
		// The listener is registered before start() so that the first fix is delivered to it.
		// requestLocation then asks for a fix straight away.
		myListener = new MyLocationListener();
		mLocationClient = new LocationClient(getApplicationContext());
		InitLocation();
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}

	/**
	 * Sets the accuracy mode, the coordinate type, address lookup and GPS off on the client. It
	 * has to run before start() in onCreate, because setLocOption configures the client that
	 * start() uses.
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置高精度的定位模式
		option.setCoorType("bd09ll");// 设置经纬度的模式为百度坐标系
		option.setScanSpan(0);// 设置定位请求间隔
		option.setIsNeedAddress(true);// 设置是否需要返回详细地址
		option.setOpenGps(false);// 这里设置是否打开gps

		mLocationClient.setLocOption(option);// 让LocationClient使用这里配置的option
	}


	/**
	 * On ACTION_DOWN it may hide the soft keyboard first and then dispatches normally. Every other
	 * action goes to the window directly and falls back to onTouchEvent when no view consumes it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			// The down event is still dispatched after the keyboard is hidden, so the view that
			// was touched still receives its click.
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * bounds. For example, a field at left 100, top 200, 300 wide and 50 high covers x from 100 to
	 * 400 and y from 200 to 250. A touch at (50, 220) returns true, while one at (150, 220)
	 * returns false. Because the inequalities are strict, a touch exactly on an edge counts as
	 * outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	public void initView() {
		iv_back = (ImageView) findViewById(R.id.send_bill_title).findViewById(
				R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.send_bill_title).findViewById(
				R.id.tv_title);
		tv_title.setText("普通发单");
		tv_buyer_phone = (TextView) findViewById(R.id.tv_buyer_phone);
		et_input_address = (TextView) findViewById(R.id.et_input_address);
		rb_needPaidAdvance = (ToggleButton) findViewById(R.id.rb_needPaidAdvance);
		tv_change_tel_or_phone = (TextView) findViewById(R.id.tv_change_tel_or_phone);
		tv_change_tel_or_phone.setText("填写座机");
		tv_change_tel_or_phone.setOnClickListener(this);
		et_area_code = (EditText) findViewById(R.id.et_area_code);
		tv_area_code = (TextView) findViewById(R.id.tv_area_code);
		et_buyer_phone = (EditText) findViewById(R.id.et_buyer_phone);
		// Each setText inside this watcher re-enters onTextChanged with the cursor at the end, so
		// the new length passes through the append branches once more.
		et_buyer_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {

				// The link reads "填写座机" while the form is in mobile mode, so this branch formats
				// mobile numbers.
				if (tv_change_tel_or_phone.getText().toString().trim()
						.equals("填写座机")) {
					String contents = s.toString();
					int length = contents.length();
					et_buyer_phone.setCursorVisible(s.length() > 0);// 有输入则显示光标，否则隐藏光标
					// A selection of 0 on non-empty text is treated as the cursor being at the
					// end, which covers the moment right after setText.
					int selectEnd = et_buyer_phone.getSelectionStart();
					if (selectEnd == 0 && length != 0) {
						selectEnd = length;
					}
					// Typing at the end: a space is inserted, or a trailing space removed, at
					// fixed lengths to give 3-4-4 grouping.
					if (length == selectEnd) {// 该判断用于防止用户在文字中间插入空格
						// Typing "1381" gives "138 1". Deleting back from "138 1" leaves "138 ",
						// whose fourth character is a space, so it is trimmed to "138".
						if (length == 4) {
							if (contents.substring(3).equals(new String(" "))) {// -1为空格
								contents = contents.substring(0, 3);
								et_buyer_phone.setText(contents);
								et_buyer_phone.setSelection(contents.length());
							} else {
								contents = contents.substring(0, 3) + " "
										+ contents.substring(3);
								et_buyer_phone.setText(contents);
								et_buyer_phone.setSelection(contents.length());
							}
						} else if (length == 9) {
							if (contents.substring(8).equals(new String(" "))) {// -1为空格
								contents = contents.substring(0, 8);
								et_buyer_phone.setText(contents);
								et_buyer_phone.setSelection(contents.length());
							} else {
								contents = contents.substring(0, 8) + " "
										+ contents.substring(8);
								et_buyer_phone.setText(contents);
								et_buyer_phone.setSelection(contents.length());
							}
						} else if (length == 14) {
							contents = contents.substring(0, 13);
							et_buyer_phone.setText(contents);
							et_buyer_phone.setSelection(contents.length());
						}

					} else {
						if (length >= 14) {
							Editable editable = et_buyer_phone.getText();
							editable.delete(selectEnd - 1, selectEnd);
							contents = et_buyer_phone.getText().toString();
						}
						contents = contents.replace(" ", "");
						if (contents.length() == 7 || contents.length() == 4
								|| contents.length() == 5
								|| contents.length() == 6) {
							contents = contents.substring(0, 3) + " "
									+ contents.substring(3);
						} else if (contents.length() == 8
								|| contents.length() == 9
								|| contents.length() == 10
								|| contents.length() == 11) {
							contents = contents.substring(0, 3) + " "
									+ contents.substring(3, 7) + " "
									+ contents.substring(7);
						}
						et_buyer_phone.setText(contents);
						et_buyer_phone.setSelection(contents.length());
					}
				} else {
					String contents = s.toString();
					int length = contents.length();
					et_buyer_phone.setCursorVisible(s.length() > 0);// 有输入则显示光标，否则隐藏光标
					int selectEnd = et_buyer_phone.getSelectionStart();
					if (selectEnd == 0 && length != 0) {
						selectEnd = length;
					}
					if (length == selectEnd) {// 该判断用于防止用户在文字中间插入空格
						if (length == 9) {
							if (contents.substring(8).equals(new String("-"))) {// -1为-
								contents = contents.substring(0, 8);
								et_buyer_phone.setText(contents);
								et_buyer_phone.setSelection(contents.length());
							} else {
								contents = contents.substring(0, 8) + "-"
										+ contents.substring(8);
								et_buyer_phone.setText(contents);
								et_buyer_phone.setSelection(contents.length());
							}
						} else if (length == 14) {
							contents = contents.substring(0, 13);
							et_buyer_phone.setText(contents);
							et_buyer_phone.setSelection(contents.length());
						}

					} else {
						if (length >= 14) {
							Editable editable = et_buyer_phone.getText();
							editable.delete(selectEnd - 1, selectEnd);
							contents = et_buyer_phone.getText().toString();
						}
						contents = contents.replace(" ", "");
						if (contents.length() == 7
								|| contents.length() == 5
								|| contents.length() == 6) {
							contents = contents.substring(0, 4) + " "
									+ contents.substring(4);
						} else if (contents.length() == 12
								|| contents.length() == 9
								|| contents.length() == 10
								|| contents.length() == 11) {
							contents = contents.substring(0, 8) + " "
									+ contents.substring(8);
						}
						et_buyer_phone.setText(contents);
						et_buyer_phone.setSelection(contents.length());
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		et_buyer_name = (EditText) findViewById(R.id.et_buyer_name);
		Utils.noEmoji(et_buyer_name);
		et_input_money = (EditText) findViewById(R.id.et_send_input_money);
		Utils.setPricePoint(et_input_money);
		et_remark = (EditText) findViewById(R.id.et_remark);
		Utils.noEmoji(et_remark);
		btn_send_waybill_now = (Button) findViewById(R.id.btn_send_waybill_now);
		btn_send_waybill_now.setOnClickListener(this);
		et_input_address.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	/**
	 * Shows the address and number for confirmation. Confirm calls sendWaybill and then closes the
	 * dialog, and cancel only closes it. It is reached only when every check in
	 * getSendWaybillDetail has passed. The lint suppression covers the themed builder constructor.
	 */
	@SuppressLint("NewApi")
	public void showSendDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(SendBillActivity.this,AlertDialog.THEME_HOLO_LIGHT).create();
		View window = LayoutInflater.from(SendBillActivity.this).inflate(R.layout.alert_dialog_confirm_send_verifycode,null);
		dlg.setView(window, 0, 0, 0, 0);
		dlg.setCancelable(true);
		dlg.show();

		((TextView) window.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.send_dialog_title));
		((TextView) window.findViewById(R.id.tv_number)).setText("收货人地址：" + address + "-" + consigneeTel);
		((Button) window.findViewById(R.id.bt_confirm)).setText(getString(R.string.send_waybill));
		window.findViewById(R.id.bt_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWaybill();
				dlg.cancel();
			}
		});
		window.findViewById(R.id.bt_cancle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();

			}
		});
	}

	/*
	 * 获得页面所提供的信息
	 */
	private void getSendWaybillDetail() {
		// The spaces added by the watcher are removed here, so "138 1234 5678" is checked and sent
		// as "13812345678".
		consigneeTel = et_buyer_phone.getText().toString().trim().replace(" ", "");
		Log.d(TAG, consigneeTel);
		consigneeName = et_buyer_name.getText().toString().trim();
		// Reset on every attempt. The toggle is read only after all checks pass.
		isPaidAdvance = 2;
		address = et_input_address.getText().toString().trim();
		waybillPrice = et_input_money.getText().toString().trim();
		Utils.setPricePoint(et_input_money);
		content = et_remark.getText().toString().trim();
		if (tv_change_tel_or_phone.getText().toString().trim().equals("填写座机")) {

			// Mobile: exactly 11 digits, the first of which is 1.
			p = Pattern.compile("^[1][0-9]{10}$");
			m = p.matcher(consigneeTel);
		} else {
			// Landline: 7 or 8 digits, optionally followed by '-' and up to 4 extension digits, so
			// both "12345678-12" and "1234567" match. The matcher is bound before the area code is
			// prefixed, so the area code is not part of this pattern.
			p = Pattern.compile("^\\d{7,8}\\-\\d{0,4}$|^\\d{7,8}$");
			m = p.matcher(consigneeTel);
			String areaCode = et_area_code.getText().toString().trim();
			// An empty or short area code shows a toast and returns before any other check runs.
			if (areaCode.equals("")) {
				Utils.toastShow(ctx, "区号不能为空");
				return;
			}
			if (areaCode.length() < 3) {
				Utils.toastShow(ctx, "区号不得小于3位");
				return;
			}
			// For example, area "010" and number "12345678" give "010-12345678". From here on
			// consigneeTel is never empty in landline mode, so an empty number is caught by the
			// pattern check instead.
			consigneeTel = et_area_code.getText().toString().trim() + "-" + consigneeTel;
		}
		// The checks run in order and the first one that fails shows its toast. The confirm dialog
		// opens only when every check passes.
		if (consigneeTel.equals("")) {
			Utils.toastShow(getApplicationContext(), "请输入收货人号码");
		} else if (!m.matches()) {
			Utils.toastShow(getApplicationContext(), "请输入正确的号码");
		} else if (address.equals("")) {
			Utils.toastShow(getApplicationContext(), "请输入详细收货地址");
		} else if (waybillPrice.equals("")) {
			Utils.toastShow(getApplicationContext(), "请输入订单金额");
		} else if (Utils.getCount(waybillPrice, ".") > 1) {
			Utils.toastShow(ctx, "订单金额输入错误");
		} else if (Double.parseDouble(waybillPrice) <= 0) {
			Utils.toastShow(getApplicationContext(), "订单金额不能为0");
		} else if (waybillPrice.length() > 7) {
			Utils.toastShow(getApplicationContext(), "请输入正确的订单金额");
		} else {
			if (rb_needPaidAdvance.isChecked()) {
				isPaidAdvance = 1; // 需要垫付
			} else {
				isPaidAdvance = 2; // 不需要垫付
			}
			// 元转换为分，四舍五入避免浮点误差
			waybillPrice = String.valueOf((int) Math.round(Double.parseDouble(waybillPrice) * 100));
			Log.i(TAG, "Tel：" + consigneeTel + "\n姓名：" + consigneeName + "\n地址："
					+ address + "\n是否垫付：" + isPaidAdvance + "\n订单金额："
					+ waybillPrice + "分" + "\n备注：" + content);

			showSendDialog();
		}
	}

	// -------------搜索地址返回--------------//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == 1001) {
			address = data.getStringExtra("result");
			et_input_address.setText(address);
		}
	}

	// 关于省地市的一大段

	private void setAdapter(ListView listView, Cursor cursor) {

		// SimpleCursorAdapter needs an "_id" column in the cursor, and only areaName is shown in
		// each row.
		adapter = new SimpleCursorAdapter(ctx,// 上下文
				R.layout.list_province_adapter_item,// 使用的布局文件
				cursor, // 数据
				new String[] { "areaName"},// 该Cursor中的字段
				new int[] { R.id.text_adapter_item }// 上述字段所对应的显示文本组件
		);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switching modes swaps the labels and hints and clears the number, so text formatted for
		// one mode is not checked against the other mode's pattern.
		case R.id.tv_change_tel_or_phone:
			if (tv_change_tel_or_phone.getText().toString().trim()
					.equals("填写座机")) {
				if (telCode != null || telCode != "") {
					tv_buyer_phone.setText("座机 ");
					et_area_code.setText(telCode);
					et_area_code.setVisibility(View.VISIBLE);
					tv_area_code.setVisibility(View.VISIBLE);
				} else {
				tv_buyer_phone.setText("座机 -");
			}
				et_buyer_phone.setText("");
				et_buyer_phone.setHint("请输入座机号 - 分机");
				// give the edittext the focus
				et_buyer_phone.setFocusable(true);
				// show the cursor
				et_buyer_phone.setCursorVisible(true);
				tv_change_tel_or_phone.setText("填写手机");
			} else {
				et_area_code.setVisibility(View.GONE);
				tv_area_code.setVisibility(View.GONE);
				tv_buyer_phone.setText("手机号码");
				et_buyer_phone.setText("");
				et_buyer_phone.setHint("请输入手机号码");
				// give the edittext the focus
				et_buyer_phone.setFocusable(true);
				// show the cursor
				et_buyer_phone.setCursorVisible(true);
				tv_change_tel_or_phone.setText("填写座机");
			}
			break;

		// Builds the area picker. Touching the root view dismisses it, the list is sized to three
		// fifths of the display height, and it lists the areas under cityId from dbDao.
		case R.id.tv_select_area:

			System.out.println("------------------------cityId" + cityId);
			View view = LayoutInflater.from(ctx).inflate(R.layout.popwindow_province_city, null);
			// 实例化popWindow
			popWindow = new PopUpWindow(view);
			popWindow.setAnimationStyle(R.style.AnimationFromBottomPopUpWindow);
			// 点击屏幕取消窗口
			view.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					popWindow.dismiss();
					return true;
				}
			});
			popWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
				}
			});

			lv = (ListView) view.findViewById(R.id.lv);
			lv.getLayoutParams().height = getWindowManager().getDefaultDisplay().getHeight() * 3 / 5;
			if (cityId != "") {
				setAdapter(lv, dbDao.selectArea(cityId));
			}
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					// getItem returns the adapter's cursor moved to the tapped row, so areaCode is
					// read from that row.
					Cursor cTemp = (Cursor) adapter.getItem(position);
					if (cityId != "") {
						areaId = cTemp.getString(cTemp
								.getColumnIndex("areaCode"));
						TextView textView = (TextView) v
								.findViewById(R.id.text_adapter_item);
						strCounty = (String) textView.getText();
						tvCountry.setVisibility(View.VISIBLE);
						tvCountry.setText(strCounty);
						popWindow.dismiss();

						// The current city, area and county are copied into the saved* fields once
						// a county is chosen.
						savedcityId = cityId;
						savedareaId = areaId;
						savedCounty = strCounty;
					}
				}
			});

			tvNone = (TextView) view.findViewById(R.id.tv_none);
			tvCity = (TextView) view.findViewById(R.id.tv_city);
			tvCountry = (TextView) view.findViewById(R.id.tv_country);
			tvProvince = (TextView) view.findViewById(R.id.tv_province);
			tvLine1 = (TextView) view.findViewById(R.id.tv_line1);
			tvLine2 = (TextView) view.findViewById(R.id.tv_line2);

			tvProvince.setOnClickListener(this);
			tvCity.setOnClickListener(this);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			break;
		case R.id.et_input_address:
			// The request code 1000 must match the check in onActivityResult.
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), SendBillAddressActivity.class);
			startActivityForResult(intent, 1000);
			break;
		case R.id.btn_send_waybill_now:// 发单
			System.out.println("-------fastsend-----" + Constant.needUpgrade);
			// When Constant.needUpgrade is "1", sending is blocked and only the upgrade dialog is
			// shown.
			if (Constant.needUpgrade.equals("1")) {
				this.showCheckVersionDialog();
			} else {
				getSendWaybillDetail();
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs after the confirm dialog and uses the fields validated in getSendWaybillDetail. The
	 * loading dialog shown here is closed by the handler on message HANDLER_SEND_WAYBILL_SUCCESS
	 * or HANDLER_SEND_WAYBILL_FAIL.
	 */
	private void sendWaybill() {

		mDialog = Utils.createLoadingDialog(ctx, ctx.getString(R.string.wait),
				R.drawable.refresh, false);
		mDialog.show();
		// The same seconds value and "123" are passed to getKey, getResultKey, getMainUrl and
		// parseResponseResult, so all of them work from one visitTime.
		final long visitTime = System.currentTimeMillis() / 1000;
		final String key = Utils.getKey("123", visitTime, ctx);
		final String resultKey = Utils.getResultKey("123", visitTime, ctx);
		final String url = Utils
				.getMainUrl(key, "123", visitTime,
						"/phone/mddy/sendWaybillJsonPhone.htm", ctx);
		Utils.println(TAG + url);

		// telCode now holds the area-code field as it is at send time.
		telCode = et_area_code.getText().toString().trim();

		// Numbers become form strings by concatenation, so isPaidAdvance 1 becomes "1" and lat 0.0
		// becomes "0.0".
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("consigneeTel",consigneeTel));
		list.add(new BasicNameValuePair("consigneeName",consigneeName));
		list.add(new BasicNameValuePair("address", address));
		list.add(new BasicNameValuePair("isPaidAdvance",isPaidAdvance + ""));
		list.add(new BasicNameValuePair("waybillPrice", waybillPrice));
		list.add(new BasicNameValuePair("content", content));
		list.add(new BasicNameValuePair("sendWaybillClerkLatitude", lat + ""));
		list.add(new BasicNameValuePair("sendWaybillClerkLongitude", lng + ""));
		System.out.println(lat + "+++++++++---------------------+++++++++"
				+ lng);
		HttpPostData httpPostData = new HttpPostData(ctx,
				new HttpPostData.CallBack() {
					@Override
					public void handlerData(String result) {
						LogUtil.d("——RESPONSE——" + result);
						Map<String, String> backMsg = Utils
								.parseResponseResult(ctx, result, "123",
										visitTime, resultKey);
						// The handler runs on a background request thread, so the UI work is
						// posted through the handler. HANDLER_SEND_WAYBILL_SUCCESS means success
						// and HANDLER_SEND_WAYBILL_FAIL means failure, with
						// the server text in obj when present.
						if (backMsg.get("BACKFLAG").equals("1")) {
							handler.sendEmptyMessage(Constant.HANDLER_SEND_WAYBILL_SUCCESS);
							LogUtil.d("------------success--------------");
						} else {
							Message message = handler.obtainMessage();
							message.what = Constant.HANDLER_SEND_WAYBILL_FAIL;
							if (!TextUtils.isEmpty(backMsg.get("BACKMESSAGE")))
								message.obj = backMsg.get("BACKMESSAGE");
							handler.sendMessage(message);
						}
					}
				}, url, list);

		httpPostData.start();
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it. As a
	 * field initializer it runs on the main thread, so handleMessage runs on the UI thread.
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
			case Constant.HANDLER_SEND_WAYBILL_SUCCESS:// 成功
				// On success the loading dialog is closed, Constant.searchAddress is cleared, a
				// completion broadcast is sent and the activity finishes.
				mDialog.cancel();
				Constant.searchAddress = "";
				// 发送发单完成广播
				Intent intent = new Intent();
				intent.setAction("com.brivorix.action.sended");
				sendBroadcast(intent);
				Utils.toastShow(getApplicationContext(), "发单成功");
				finish();
				break;
			case Constant.HANDLER_SEND_WAYBILL_FAIL:
				// The failure message is picked in order: lost network first, then the server's
				// text, then a generic message.
				if (!Utils.isConnect(ctx)) {
					Utils.toastShow(getApplicationContext(), "网络连接断开，请先连接网络");
				} else if (!TextUtils.isEmpty(handlerMsg)) {
					Utils.toastShow(getApplicationContext(), handlerMsg);
				} else {
					Utils.toastShow(getApplicationContext(), "发单失败");
				}
				// The activity stays open after a failure, so the user can send again with the
				// same fields.
				mDialog.cancel();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 版本更新提示
	 */
	// download the new version apk
	public void showCheckVersionDialog() {
		final TAlertDialog dlg1 = new TAlertDialog(ctx,
				R.layout.alert_dialog_confirm_send_verifycode, false, false);
		dlg1.setListener(new TAlertDialog.HandleViewEvent() {

			@Override
			public void handleView(View view) {
				((TextView) view.findViewById(R.id.tv_number))
						.setText(" 检测到最新版本，请及时更新");
				((TextView) view.findViewById(R.id.tv_dialog_title))
						.setText("版本更新");
				((TextView) view.findViewById(R.id.bt_cancle)).setText("放弃");
				view.findViewById(R.id.bt_cancle).setVisibility(View.GONE);// 隐藏放弃按钮
				((TextView) view.findViewById(R.id.bt_confirm)).setText("更新");
				view.findViewById(R.id.bt_confirm).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								dlg1.cancel();
								startService(new Intent(ctx,
										DownloadServiceSJ.class)
										.putExtra("URL", Constant.downLoadUrl));
								XApplication.instance.exit();
							}
						});
			}
		});
		dlg1.show();
	}

	/**
	 * Stores the latest coordinates for sendWaybill. A null location leaves the previous values,
	 * or the initial 0.0, in place.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {

				lat = location.getLatitude();
				lng = location.getLongitude();
				System.out.println(lat + "++++++++++++++++++" + lng);
			}
		}
	}
}
