/*
 * Drives the send-waybill screens under Robolectric against the stub back end that AppTest
 * provides. Each test logs in, opens the form from the home screen, fills fields through set and
 * presses send. Screens started for a result are entered with follow, and their results are handed
 * back by returnTo, so address picking across several screens runs in the order the activities
 * finish. The @Before step fixes the phone's last network location and clears the static search
 * text, because both are shared state that would otherwise carry over between tests. The tests
 * cover a successful send, a map pick, local validation, a server refusal and the province lookup.
 */
package com.brivorix.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.DragInputAddressActivity;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.ModifyInputAddressActivity;
import com.brivorix.activity.SendBillActivity;
import com.brivorix.activity.SendBillAddressActivity;
import com.brivorix.db.DBProvinceDao;
import com.brivorix.stub.Shop;
import com.brivorix.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SendWaybillTest extends AppTest {
	/**
	 * The fix placed in the location shadow; the sent waybill's sendLat and sendLon are compared
	 * with these values, so the setup and the expectations change together.
	 */
	private static final double LAT = 30.2809, LON = 120.1385;
	/**
	 * Set by openForm so that a test can return to the home screen and read its list after the
	 * form has finished; it is null until openForm runs.
	 */
	private HomeActivity home;

	/** The phone's last network fix is at the shop; the search text of a former run is gone. */
	@Before
	public void placePhone() {
		// The shadow returns this Location from getLastKnownLocation for the network provider, so
		// the form's sender position is always this point.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// searchAddress is a static field, so text typed in an earlier test would otherwise still
		// be there when the address screen opens.
		Constant.searchAddress = "";
	}

	/** Home → 发单. */
	private SendBillActivity openForm() {
		home = startLoggedIn(MASTER, MASTER_PWD);
		home.findViewById(R.id.tv_main_send).performClick();
		return follow(SendBillActivity.class);
	}

	/**
	 * Returns the text read back after setText rather than the argument, so a caller can assert
	 * what the field's filters kept; on the money field, for example, "19.999" reads back as
	 * "19.99".
	 */
	private static String set(Activity a, int id, String text) {
		TextView v = (TextView) a.findViewById(id);
		v.setText(text);
		return v.getText().toString();
	}

	private static String address(SendBillActivity form) {
		return ((TextView) form.findViewById(R.id.et_input_address)).getText().toString();
	}

	/** Hands the finished screen's result to the screen that started it, as Android does. */
	private static void returnTo(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static void send(SendBillActivity form) {
		form.findViewById(R.id.btn_send_waybill_now).performClick();
	}

	/**
	 * Builds a single-pointer event whose down time and event time are equal and dispatches it
	 * straight to the map view.
	 */
	private static void touch(MapView map, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void sendsAWaybillThatTheHomeListShows() {
		SendBillActivity form = openForm();
		set(form, R.id.et_buyer_name, "钱女士");
		set(form, R.id.et_buyer_phone, "13712345678");
		form.findViewById(R.id.et_input_address).performClick();
		SendBillAddressActivity search = follow(SendBillAddressActivity.class);
		EditText typed = (EditText) search.findViewById(R.id.et_input_address);
		typed.setText("杭州市西湖区文三路90号");
		// The done action ends the search screen with the typed text as its result, which returnTo
		// then hands to the form.
		typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		returnTo(form, search);
		assertEquals("杭州市西湖区文三路90号", address(form));
		((ToggleButton) form.findViewById(R.id.rb_needPaidAdvance)).setChecked(true);
		// two decimals are kept; 19.99 yuan is 1999 fen, not the 1998 that truncating 19.99 * 100 gives
		assertEquals("19.99", set(form, R.id.et_send_input_money, "19.999"));
		set(form, R.id.et_remark, "易碎");
		send(form);
		// The confirm dialog joins the address and the phone with a hyphen; no request is sent
		// until its confirm button is pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("收货人地址：杭州市西湖区文三路90号-13712345678",
				((TextView) confirm.findViewById(R.id.tv_number)).getText().toString());
		confirm.findViewById(R.id.bt_confirm).performClick();
		// The send completes asynchronously; the form finishes only on success, so the toast is
		// checked after the wait.
		waitFor(form::isFinishing);
		assertEquals("发单成功", ShadowToast.getTextOfLatestToast());

		// The stub appends new waybills, so the last element is the one just sent.
		Shop.Waybill w = backend.shop.waybills.get(backend.shop.waybills.size() - 1);
		assertEquals(Shop.Waybill.WAIT_GRAB, w.state);
		assertEquals("钱女士 13712345678 杭州市西湖区文三路90号 易碎",
				w.consigneeName + " " + w.consigneeTel + " " + w.consigneeAddress + " " + w.content);
		assertEquals(1999, w.waybillPrice);
		assertEquals(1, w.isPaidAdvance);
		// The 1e-9 delta compares the doubles without requiring exact equality.
		assertEquals(LAT, w.sendLat, 1e-9);
		assertEquals(LON, w.sendLon, 1e-9);
		// the sent broadcast refreshes the first tab: 17 seeded waybills to hand over, the new one first
		waitFor(() -> ((TextView) home.findViewById(R.id.tv_dailanshou)).getText().toString().equals("待揽收(18)"));
		ListView list = (ListView) home.findViewById(R.id.lv);
		// A position equal to the header count skips the headers and reads the first data row,
		// where the new waybill is expected.
		TextView price = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
				.findViewById(R.id.tv_home_receipt_waybillprice);
		assertTrue(price.getText().toString(), price.getText().toString().contains("19.99"));
	}

	@Test
	public void picksTheAddressUnderThePinOnTheMap() {
		SendBillActivity form = openForm();
		form.findViewById(R.id.et_input_address).performClick();
		SendBillAddressActivity search = follow(SendBillAddressActivity.class);
		ListView places = (ListView) search.findViewById(R.id.lv_input_address);
		waitFor(() -> places.getAdapter().getCount() == 4);
		places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
		ModifyInputAddressActivity modify = follow(ModifyInputAddressActivity.class);
		ListView candidates = (ListView) modify.findViewById(R.id.lv);
		// the footer: 没有找到？在地图上选择位置
		candidates.getAdapter().getView(candidates.getAdapter().getCount() - 1, null, candidates).performClick();
		DragInputAddressActivity drag = follow(DragInputAddressActivity.class);
		TextView ok = (TextView) drag.findViewById(R.id.tv_confirm);
		// The confirm button is enabled only after the pin's position has settled; the drag below
		// disables it again until then.
		waitFor(ok::isEnabled);
		MapView map = (MapView) drag.findViewById(R.id.bmapView);
		LatLng start = map.getMap().getMapStatus().target;
		// Dragging the map down by 200 and left by 50 moves the centre north and east, which is
		// why both the latitude and the longitude of the target must grow.
		touch(map, MotionEvent.ACTION_DOWN, 200, 200);
		touch(map, MotionEvent.ACTION_MOVE, 200, 300);
		touch(map, MotionEvent.ACTION_MOVE, 150, 400);
		touch(map, MotionEvent.ACTION_UP, 150, 400);
		assertFalse(ok.isEnabled());
		waitFor(ok::isEnabled);
		LatLng pin = map.getMap().getMapStatus().target;
		assertTrue(pin.latitude > start.latitude && pin.longitude > start.longitude);
		ok.performClick();
		// Results are handed back innermost first: from the map to the candidate list, from there
		// to the search screen, and from there to the form.
		returnTo(modify, drag);
		returnTo(search, modify);
		returnTo(form, search);
		// Locale.US keeps a dot as the decimal separator whatever the JVM locale; a pin at the
		// start fix would give "北纬30.28090 东经120.13850 " followed by the address text.
		String under = String.format(Locale.US, "北纬%.5f 东经%.5f ", pin.latitude, pin.longitude);
		assertTrue(address(form), address(form).startsWith(under));
	}

	@Test
	public void refusesWrongInputBeforeAnyRequest() {
		SendBillActivity form = openForm();
		// The count taken here is compared at the end, so no case below, including the confirm
		// dialogs that are cancelled, may add a waybill.
		int waybills = backend.shop.waybills.size();
		// The rows are ordered so that every earlier check passes and the next one fails; for
		// example, a ten-digit phone is refused before the empty address is looked at. The toast
		// is read at once because these checks run before any request.
		String[][] cases = {
				// phone, address, price, message
				{ "", "", "", "请输入收货人号码" },
				{ "1371234567", "", "", "请输入正确的号码" },
				{ "13712345678", "", "", "请输入详细收货地址" },
				{ "13712345678", "文三路90号", "", "请输入订单金额" },
				{ "13712345678", "文三路90号", "1.2.3", "订单金额输入错误" },
				{ "13712345678", "文三路90号", ".", "订单金额不能为0" },
				{ "13712345678", "文三路90号", "12345678", "请输入正确的订单金额" } };
		for (String[] c : cases) {
			set(form, R.id.et_buyer_phone, c[0]);
			set(form, R.id.et_input_address, c[1]);
			set(form, R.id.et_send_input_money, c[2]);
			send(form);
			// The failure message names the phone and price of the case, e.g. "1371234567/".
			assertEquals(c[0] + "/" + c[2], c[3], ShadowToast.getTextOfLatestToast());
		}
		// emoji do not get into the name or the remark
		assertEquals("钱女士", set(form, R.id.et_buyer_name, "钱😀女士"));
		assertEquals("易碎", set(form, R.id.et_remark, "易☕碎"));

		// landline: the area code is the shop's and goes before the number
		form.findViewById(R.id.tv_change_tel_or_phone).performClick();
		// Switching to landline fills the area code with the shop's code before anything is typed.
		assertEquals("0571", ((TextView) form.findViewById(R.id.et_area_code)).getText().toString());
		set(form, R.id.et_send_input_money, "12");
		set(form, R.id.et_buyer_phone, "888866");
		// Six digits are refused as a landline number while an area code is set.
		send(form);
		assertEquals("请输入正确的号码", ShadowToast.getTextOfLatestToast());
		set(form, R.id.et_buyer_phone, "88886666-12");
		set(form, R.id.et_area_code, "05");
		send(form);
		assertEquals("区号不得小于3位", ShadowToast.getTextOfLatestToast());
		set(form, R.id.et_area_code, "");
		send(form);
		assertEquals("区号不能为空", ShadowToast.getTextOfLatestToast());
		set(form, R.id.et_area_code, "0571");
		send(form);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A landline shows as area code, number and extension, joined by hyphens.
		assertEquals("收货人地址：文三路90号-0571-88886666-12",
				((TextView) confirm.findViewById(R.id.tv_number)).getText().toString());
		confirm.findViewById(R.id.bt_cancle).performClick();
		// a digit put in the middle that makes eight digits leaves the number as typed
		EditText phone = (EditText) form.findViewById(R.id.et_buyer_phone);
		set(form, R.id.et_buyer_phone, "8888666");
		// The cursor is at 4 and "6" is inserted there, so "8888666" becomes "8888"+"6"+"666",
		// which the dialog must show unchanged.
		phone.setSelection(4);
		phone.getText().insert(4, "6");
		send(form);
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("收货人地址：文三路90号-0571-88886666",
				((TextView) confirm.findViewById(R.id.tv_number)).getText().toString());
		confirm.findViewById(R.id.bt_cancle).performClick();

		// a forced update blocks sending
		Constant.needUpgrade = "1";
		// With needUpgrade set, send shows the update dialog in place of the confirm dialog.
		send(form);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("版本更新", ((TextView) update.findViewById(R.id.tv_dialog_title)).getText().toString());
		// The count is unchanged across every send in this test.
		assertEquals(waybills, backend.shop.waybills.size());
	}

	/** The form checks no name; the back end refuses a waybill without one. */
	@Test
	public void backEndRefusesAWaybillWithoutName() {
		// No name is typed; the form still asks for confirmation, and only the stub's answer gives
		// the toast.
		SendBillActivity form = openForm();
		int waybills = backend.shop.waybills.size();
		set(form, R.id.et_buyer_phone, "13712345678");
		set(form, R.id.et_input_address, "文三路90号");
		set(form, R.id.et_send_input_money, "12");
		send(form);
		// Pressing confirm is what sends the create request.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_confirm).performClick();
		waitFor(() -> "请输入收货人姓名".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals(waybills, backend.shop.waybills.size());
	}

	/**
	 * Reads each row as areaName followed by areaCode until the cursor is exhausted, then closes
	 * the cursor, so a cursor can be passed here only once.
	 */
	private static List<String> names(Cursor c) {
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			l.add(c.getString(c.getColumnIndex("areaName")) + c.getString(c.getColumnIndex("areaCode")));
		}
		c.close();
		return l;
	}

	@Test
	public void areaLookUpReturnsTheShippedRows() {
		// as the form does in its onCreate
		DBProvinceDao dao = DBProvinceDao.getInstance(launch(SendBillActivity.class, new Intent()));
		// The expected rows are those of the database shipped with the app. selectCity and
		// selectArea take the parent's code, so 330000 lists the cities under 浙江省 and 330100 lists
		// the districts under 杭州市.
		assertEquals(Arrays.asList("北京市110000", "河北省130000", "浙江省330000", "广东省440000"),
				names(dao.selectProvince()));
		assertEquals(Arrays.asList("杭州市330100", "宁波市330200"), names(dao.selectCity("330000")));
		assertEquals(Arrays.asList("上城区330102", "拱墅区330105", "西湖区330106"), names(dao.selectArea("330100")));
	}
}
