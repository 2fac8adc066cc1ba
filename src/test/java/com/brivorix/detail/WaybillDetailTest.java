/*
 * Drives the waybill detail screens through the UI and checks what they render against the backend
 * object's waybills. Each test logs in, reaches a waybill by tapping a home tab header or the
 * finished list, and then either compares the screen's texts, or acts (cancel, confirm a
 * rejection, open the profile or map) and checks the backend waybill's new state. The helpers
 * share one path: fromTab taps a header and hands over to fromList. fromList waits until listed
 * finds the row in any ListView under the window, taps it, follows the started activity and waits
 * for its ll_detail to show. Because the tests change backend waybills, each assertion reads state
 * after the action that caused it.
 */
package com.brivorix.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.DealWaybillActivity;
import com.brivorix.activity.FinishedWaybillDetailActivity;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.MapActivity;
import com.brivorix.activity.PSYDetail;
import com.brivorix.activity.WaybillDetailActivity;
import com.brivorix.activity.WaybillFinishedActivity;
import com.brivorix.bean.BaseBean;
import com.brivorix.fragment.FragmentMine;
import com.brivorix.stub.CourierBackend;
import com.brivorix.stub.Shop;
import com.brivorix.stub.Waybills;
import com.brivorix.utils.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The waybill detail screens against the back-end stand-in, opened as the home tabs and the finished list open them. */
public class WaybillDetailTest extends AppTest {

	/**
	 * Opens one waybill from each home tab: a held one (cancel button shown), a collected one
	 * (cancel hidden), and a cancelling one, which opens DealWaybillActivity with the rejection
	 * button hidden.
	 */
	@Test
	public void eachTabOpensItsWaybillAsTheServerHasIt() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		Shop.Waybill held = first(Shop.Waybill.WAIT_COLLECT);
		WaybillDetailActivity d = fromTab(home, 0, held, WaybillDetailActivity.class);
		assertEquals("已接单", text(d, R.id.tv_already_take_waybill));
		assertEquals("订单金额：46.00元", text(d, R.id.tv_waybill_money));
		// The distance is waited on rather than asserted at once, so the check still holds if this
		// text is set after ll_detail becomes visible.
		waitFor(() -> text(d, R.id.tv_waybill_dispatch_distance).equals("配送距离：0.8公里"));
		assertTrue(text(d, R.id.tv_waybill_dispatch_money).endsWith("7.00元"));
		assertEquals("送达时间：12:00-13:00", text(d, R.id.tv_waybill_wish_recive_time));
		assertEquals("13700000002", text(d, R.id.tv_waybill_buyer_phone));
		assertEquals("杭州市西湖区教工路18号", text(d, R.id.tv_waybill_recive_address));
		assertTrue(text(d, R.id.tv_courier_name).endsWith("张师傅"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.cancel_waybill).getVisibility());

		Shop.Waybill sent = first(Shop.Waybill.WAIT_SIGN);
		WaybillDetailActivity r = fromTab(home, 1, sent, WaybillDetailActivity.class);
		assertEquals("已揽收", text(r, R.id.tv_already_collection));
		// time turns the backend's seconds into milliseconds and formats them in the JVM's default
		// zone, which is also the zone the screen's text is compared in.
		assertEquals("揽收时间：" + time("HH:mm", sent.collectionTime), text(r, R.id.tv_waybill_collection_time));
		waitFor(() -> text(r, R.id.tv_waybill_dispatch_distance).equals("配送距离：0.8公里"));
		assertTrue(text(r, R.id.tv_courier_name).endsWith("刘师傅"));
		assertEquals(View.GONE, r.findViewById(R.id.cancel_waybill).getVisibility());

		Shop.Waybill cancelling = first(Shop.Waybill.CANCELLING);
		DealWaybillActivity c = fromTab(home, 2, cancelling, DealWaybillActivity.class);
		assertEquals("订单取消中", text(c, R.id.tv_cancel_and_reject_state));
		assertEquals("取消时间：" + time("HH:mm", cancelling.killedTime), text(c, R.id.tv_waybill_deal_time));
		assertEquals("取消原因：买家不要了", text(c, R.id.tv_waybill_deal_reason));
		assertEquals("13700000004", text(c, R.id.tv_waybill_deal_buyer_phone));
		assertEquals(View.GONE, c.findViewById(R.id.confirm_rejected_waybill_btn).getVisibility());
	}

	/**
	 * Covers two outcomes: a waybill not yet grabbed is cancelled at once and its freight goes
	 * back to the shop, while a held one only moves to CANCELLING.
	 */
	@Test
	public void cancelWithReasonCancelsAtOnceOrPutsTheHeldWaybillInProgress() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		Shop.Waybill open = first(Shop.Waybill.WAIT_GRAB, "陈先生");
		long balance = backend.shop.balance;
		WaybillDetailActivity d = fromTab(home, 0, open, WaybillDetailActivity.class);
		assertEquals("订单金额：25.80元(垫付)", text(d, R.id.tv_waybill_money));
		assertEquals("水果易压，轻拿轻放", text(d, R.id.tv_waybill_remark));
		assertEquals(View.GONE, d.findViewById(R.id.fl_courier).getVisibility());
		// radioButton2 is the reason the server stores as 订单信息填写错误, as asserted below.
		cancel(d, R.id.radioButton2);
		// With no courier on the waybill the third reason, which names the courier, is hidden in
		// the dialog.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radioButton3).getVisibility());
		waitFor(d::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Shop.Waybill.CANCELED, open.state);
		assertEquals("订单信息填写错误", open.killedReason);
		// The refund is exactly the freight: a balance of 10000 with a freight of 700 must read
		// 10700 afterwards.
		assertEquals(balance + open.freight, backend.shop.balance);

		Shop.Waybill held = first(Shop.Waybill.WAIT_COLLECT);
		WaybillDetailActivity h = fromTab(home, 0, held, WaybillDetailActivity.class);
		cancel(h, R.id.radioButton3);
		waitFor(h::isFinishing);
		assertEquals(Shop.Waybill.CANCELLING, held.state);
		assertEquals("配送员迟迟未到", held.killedReason);
		// The tab started at 17 (see HomeTest.home), and both waybills leave it, so it reads 15;
		// the held one joins the two already being dealt with, which makes 处理中(3).
		waitFor(() -> text(home, R.id.tv_dailanshou).equals("待揽收(15)") && !listed(home, open, false)
				&& !listed(home, held, false));
		assertEquals("处理中(3)", text(home, R.id.tv_daichuli));
		home.findViewById(R.id.iv_daichuli).performClick();
		waitFor(() -> listed(home, held, false));
	}

	/**
	 * Collecting on the server after the screen has loaded leaves the cancel button on screen, so
	 * the server's refusal is what gets tested.
	 */
	@Test
	public void cancelIsRefusedOnceTheCourierHasCollected() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		Shop.Waybill held = first(Shop.Waybill.WAIT_COLLECT);
		WaybillDetailActivity d = fromTab(home, 0, held, WaybillDetailActivity.class);
		Waybills.collect(backend, held.waybillId);
		cancel(d, R.id.radioButton1);
		waitFor(() -> "该订单待签收，不能取消".equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the screen stays open and the waybill keeps the state collect gave it.
		assertFalse(d.isFinishing());
		assertEquals(Shop.Waybill.WAIT_SIGN, held.state);
	}

	@Test
	public void rejectedWaybillShowsThePhotosAndConfirmingMovesItOut() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		Shop.Waybill w = first(Shop.Waybill.WAIT_SIGN);
		// A landline with a dash checks that the dial intent carries the number unchanged.
		w.consigneeTel = "0571-8888666";
		// Two PNGs of different widths, 120 and 90, let width tell which photo landed in which
		// view.
		Waybills.reject(backend, w.waybillId, "商品破损", "纸箱压坏", CourierBackend.png(0xcc0000, 120),
				CourierBackend.png(0x0000cc, 90));
		DealWaybillActivity d = fromTab(home, 2, w, DealWaybillActivity.class);
		assertEquals("订单拒收中", text(d, R.id.tv_cancel_and_reject_state));
		assertEquals("拒收原因：商品破损", text(d, R.id.tv_waybill_deal_reason));
		assertEquals("纸箱压坏", text(d, R.id.tv_waybill_deal_remark));
		ImageView photo2 = d.findViewById(R.id.iv_reject_photo2);
		waitFor(() -> width(d.findViewById(R.id.iv_reject_photo1)) == 120 && width(photo2) == 90);
		photo2.performClick();
		PopupWindow big = shadowOf(app).getLatestPopupWindow();
		assertTrue(big.isShowing());
		waitFor(() -> width(big.getContentView().findViewById(R.id.iv_big_photo)) == 90);

		d.findViewById(R.id.tv_waybill_deal_buyer_phone).performClick();
		// lastStarted drains the queue of started activities, so any intent started earlier does
		// not hide the dial intent.
		assertEquals("tel:0571-8888666", lastStarted().getData().toString());

		d.findViewById(R.id.confirm_rejected_waybill_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
		waitFor(d::isFinishing);
		assertEquals("已确认拒收", ShadowToast.getTextOfLatestToast());
		assertEquals(Shop.Waybill.REJECTED, w.state);
		// first(REJECTING) is evaluated after w became REJECTED, so it names another waybill that
		// must still be listed while w has gone.
		waitFor(() -> !listed(home, w, false) && listed(home, first(Shop.Waybill.REJECTING), false));
	}

	@Test
	public void courierNameOpensTheProfileAndTheMapShowsTheWalkToTheBuyer() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		Shop.Waybill w = first(Shop.Waybill.WAIT_SIGN);
		// Gives the courier a position; the map below measures the courier's distance from it.
		Waybills.move(backend, w.courier.tel, 30.3015, 120.1390);
		WaybillDetailActivity d = fromTab(home, 1, w, WaybillDetailActivity.class);

		d.findViewById(R.id.tv_courier_name).performClick();
		PSYDetail p = follow(PSYDetail.class);
		waitFor(() -> p.findViewById(R.id.ll_psy_detail).getVisibility() == View.VISIBLE);
		assertEquals("刘师傅", text(p, R.id.tv_psy_name));
		assertEquals("银牌配送员", text(p, R.id.tv_psy_level));
		assertEquals("13900000002", text(p, R.id.tv_psy_phone));
		assertEquals("356", text(p, R.id.tv_psy_count));

		d.findViewById(R.id.tv_waybill_map_enter).performClick();
		MapActivity m = follow(MapActivity.class);
		waitFor(() -> text(m, R.id.tv_distance_with).equals("配送员距买家1.5公里"));
		Set<String> expected = new HashSet<String>();
		expected.add(R.drawable.tip_map_shop + "@30.2809,120.1385");
		expected.add(R.drawable.tip_map_z + "@30.288,120.139");
		expected.add(R.drawable.tip_map_s + "@30.3015,120.139");
		// Compared as a set, so overlay order does not matter; the coordinates print through
		// Double.toString, so 120.1390 appears as 120.139.
		assertEquals(expected, marks(m));

		// the server has no position for the courier: the map still shows the shop and the buyer
		Waybills.move(backend, w.courier.tel, Double.NaN, Double.NaN);
		// A fresh MapActivity is opened so it reads the cleared position rather than the one the
		// first map showed.
		d.findViewById(R.id.tv_waybill_map_enter).performClick();
		MapActivity lost = follow(MapActivity.class);
		expected.remove(R.drawable.tip_map_s + "@30.3015,120.139");
		waitFor(() -> marks(lost).equals(expected));
	}

	/** The map's markers as icon@latitude,longitude. */
	private static Set<String> marks(MapActivity m) {
		// Every overlay is cast to Marker, so an overlay of another type would fail the test with
		// a ClassCastException.
		BaiduMap map = m.<MapView>findViewById(R.id.bmapView).getMap();
		Set<String> marks = new HashSet<String>();
		for (Overlay o : map.getOverlays()) {
			Marker k = (Marker) o;
			// Keys join the icon's resource id and both coordinates, so two markers with the same
			// icon at different places stay distinct.
			marks.add(k.getIcon().getResourceId() + "@" + k.getPosition().latitude + "," + k.getPosition().longitude);
		}
		return marks;
	}

	/**
	 * Reaches the finished list through the settings icon and FragmentMine, then opens one waybill
	 * in each final state.
	 */
	@Test
	public void finishedListOpensEachFinalState() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		home.findViewById(R.id.iv_setting).performClick();
		follow(FragmentMine.class).findViewById(R.id.tv_mine_finish_waybill).performClick();
		WaybillFinishedActivity list = follow(WaybillFinishedActivity.class);
		Shop.Waybill signed = first(Shop.Waybill.SIGNED);
		WaybillDetailActivity s = fromList(list, signed, WaybillDetailActivity.class);
		// A signed waybill reuses the wished-time field for the signing time, formatted with the
		// full date rather than HH:mm.
		assertEquals("签收时间：" + time("yyyy年MM月dd日 HH:mm", signed.receivingTime),
				text(s, R.id.tv_waybill_wish_recive_time));
		assertEquals("放门卫", text(s, R.id.tv_waybill_remark));
		assertTrue(text(s, R.id.tv_courier_name).endsWith("张师傅"));

		DealWaybillActivity c = fromList(list, first(Shop.Waybill.CANCELED), DealWaybillActivity.class);
		assertEquals("订单已被取消", text(c, R.id.tv_cancel_and_reject_state));
		assertEquals("取消原因：信息填写错误", text(c, R.id.tv_waybill_deal_reason));
		assertEquals(View.GONE, c.findViewById(R.id.fl_courier).getVisibility());

		DealWaybillActivity r = fromList(list, first(Shop.Waybill.REJECTED), DealWaybillActivity.class);
		assertEquals("订单已被拒收", text(r, R.id.tv_cancel_and_reject_state));
		assertEquals("拒收原因：商品与描述不符", text(r, R.id.tv_waybill_deal_reason));
		waitFor(() -> width(r.findViewById(R.id.iv_reject_photo1)) == 240);
		assertEquals(View.GONE, r.findViewById(R.id.confirm_rejected_waybill_btn).getVisibility());

		DealWaybillActivity x = fromList(list, first(Shop.Waybill.CLOSED), DealWaybillActivity.class);
		assertEquals("订单已被关闭", text(x, R.id.tv_cancel_and_reject_state));
		assertEquals("关闭原因：超时无人接单，系统关闭", text(x, R.id.tv_waybill_deal_reason));
		// The reload prompt is absent on every screen, so none of them reached the detail by way
		// of a failed load.
		for (Activity a : new Activity[] { s, c, r, x }) {
			assertNotEquals(a.getString(R.string.load_again), text(a, R.id.tv_loading));
		}
	}

	@Test
	public void failedLoadOffersTapToReload() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		Shop.Waybill w = first(Shop.Waybill.WAIT_SIGN);
		home.findViewById(R.id.iv_daiqianshou).performClick();
		waitFor(() -> listed(home, w, false));
		// Shifting the backend clock by 600 seconds makes the detail request fail, as the
		// following wait shows; shifting it back by the same amount lets the reload succeed.
		backend.shiftClock(600);
		// The row is already listed from the wait above, so it is tapped directly.
		listed(home, w, true);
		WaybillDetailActivity d = follow(WaybillDetailActivity.class);
		waitFor(() -> text(d, R.id.tv_loading).equals("加载失败，点击重新加载"));
		// The detail is INVISIBLE rather than GONE while the load has failed.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.ll_detail).getVisibility());
		backend.shiftClock(-600);
		d.findViewById(R.id.ll_loading).performClick();
		waitFor(() -> d.findViewById(R.id.ll_detail).getVisibility() == View.VISIBLE);
		assertTrue(text(d, R.id.tv_courier_name).endsWith("刘师傅"));

		// The finished waybills' screens (from the finished list, and as the push notification opens the
		// signed one) offer the same when no answer comes at all.
		home.findViewById(R.id.iv_setting).performClick();
		follow(FragmentMine.class).findViewById(R.id.tv_mine_finish_waybill).performClick();
		WaybillFinishedActivity list = follow(WaybillFinishedActivity.class);
		Shop.Waybill canceled = first(Shop.Waybill.CANCELED);
		waitFor(() -> listed(list, canceled, false));
		// Pointing the stored SERVER_URL under /gone leaves both finished screens with no answer
		// at all.
		prefs().edit().putString("SERVER_URL", backend.url() + "/gone").commit();
		listed(list, canceled, true);
		DealWaybillActivity c = follow(DealWaybillActivity.class);
		// The waybill key travels as a string, like the one the list rows carry.
		FinishedWaybillDetailActivity f = launch(FinishedWaybillDetailActivity.class, new Intent()
				.putExtra(Constant.STATE, "已完成").putExtra("STATUS", "finished")
				.putExtra(Constant.WAYBILL_KEY, String.valueOf(first(Shop.Waybill.SIGNED).waybillId)));
		for (Activity a : new Activity[] { c, f }) {
			waitFor(() -> text(a, R.id.tv_loading).equals("加载失败，点击重新加载"));
		}
		// The URL is restored before the taps so that each reload reaches the backend.
		prefs().edit().putString("SERVER_URL", backend.url()).commit();
		for (Activity a : new Activity[] { c, f }) {
			a.findViewById(R.id.ll_loading).performClick();
			waitFor(() -> a.findViewById(R.id.ll_detail).getVisibility() == View.VISIBLE);
		}
		assertEquals("订单已被取消", text(c, R.id.tv_cancel_and_reject_state));
		assertTrue(text(f, R.id.tv_courier_name).endsWith("张师傅"));
	}

	// ---- helpers ----

	/** Taps the header of home tab page (0 待揽收, 1 待签收, 2 处理中), then the waybill's row once it is listed. */
	private <T extends Activity> T fromTab(HomeActivity home, int page, Shop.Waybill w, Class<T> screen) {
		// page indexes the three header ids; a value outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		home.findViewById(new int[] { R.id.iv_dailanshou, R.id.iv_daiqianshou, R.id.iv_daichuli }[page]).performClick();
		return fromList(home, w, screen);
	}

	/** Taps the waybill's row in a list of the screen once it is listed, and waits for the detail that opens. */
	private <T extends Activity> T fromList(Activity screenWithList, Shop.Waybill w, Class<T> screen) {
		// Probes with click false until the row appears, and only then taps, so a slow list is not
		// tapped too early.
		waitFor(() -> listed(screenWithList, w, false));
		listed(screenWithList, w, true);
		T a = follow(screen);
		waitFor(() -> a.findViewById(R.id.ll_detail).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Whether a list on the screen shows the waybill; click taps its row. */
	private static boolean listed(Activity a, Shop.Waybill w, boolean click) {
		// The search starts at the decor view, so it also finds lists inside fragments.
		return listed(a.getWindow().getDecorView(), String.valueOf(w.waybillId), click);
	}

	private static boolean listed(View v, String waybillId, boolean click) {
		// Items come from the adapter through getItemAtPosition, so rows scrolled off screen are
		// found too; header and footer positions hold no BaseBean and are skipped. The search is
		// depth first and stops at the first match.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				Object row = list.getItemAtPosition(i);
				if (row instanceof BaseBean && waybillId.equals(((BaseBean) row).getWaybillId())) {
					if (click) {
						// The tap uses the same index as getItemAtPosition, which already counts
						// the header views.
						list.performItemClick(null, i, 0);
					}
					return true;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (listed(((ViewGroup) v).getChildAt(i), waybillId, click)) {
					return true;
				}
			}
		}
		return false;
	}

	private void cancel(Activity d, int reason) {
		d.findViewById(R.id.cancel_waybill).performClick();
		// The reason id must be a view in the latest alert dialog, which is the one the cancel
		// button has just opened.
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(reason).performClick();
		dialog.findViewById(R.id.btn_confirm).performClick();
	}

	private Intent lastStarted() {
		Intent last = null;
		// getNextStartedActivity removes each intent it returns, so this loop empties the queue
		// and returns null when nothing was started.
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			last = i;
		}
		return last;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int width(ImageView v) {
		// Returns -1 until a bitmap is set, so the waits on an exact width keep polling until the
		// image has loaded.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static String time(String pattern, long seconds) {
		// The multiplication is done in long, so seconds past the int range do not overflow.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}
}
