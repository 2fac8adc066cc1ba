package com.brivorix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.DealWaybillActivity;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.WaybillDetailActivity;
import com.brivorix.adapter.HandoverWaybillAdapter;
import com.brivorix.bean.BaseBean;
import com.brivorix.bean.HandoverWaybillBean;
import com.brivorix.fragment.FragmentMine;
import com.brivorix.service.DownloadServiceSJ;
import com.brivorix.stub.Shop;
import com.brivorix.stub.Waybills;
import com.brivorix.utils.Constant;
import com.brivorix.widget.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

/** The home screen: shop, counters, the three waybill tabs, quick send, the update prompt. */
public class HomeTest extends AppTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(HomeActivity home, int id) {
		return text(home.getWindow().getDecorView(), id);
	}

	/** The list of the tab that shows (the pager keeps its neighbours too). */
	private static XListView list(HomeActivity home) {
		int page = ((ViewPager) home.findViewById(R.id.vp_home)).getCurrentItem();
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
		// how the shown tab is found.
		Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_home + ":" + page);
		return (XListView) tab.getView().findViewById(R.id.lv);
	}

	/** Rows of a list, without XListView's header and footer. */
	private static int rows(XListView lv) {
		// For example, 15 waybills with one header and one footer give an adapter count of 17,
		// which is 15 rows.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static BaseBean row(XListView lv, int i) {
		// Row 0 is the first waybill after XListView's header.
		return (BaseBean) lv.getItemAtPosition(lv.getHeaderViewsCount() + i);
	}

	/** Pulls the list down past its header and lets go. */
	private static void pull(XListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Eleven moves of 50 px take the finger from 10 to 610. The release happens past the
		// header, which starts a refresh.
		for (int y = 60; y <= 610; y += 50) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	/** Taps "load more" at the foot of the list. */
	private static void loadMore(XListView lv) {
		// The last adapter position is the footer, whose click loads more.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
	}

	private void settle() {
		// Waits 1.5 s of wall time. It is used where nothing observable should change.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	private HomeActivity home() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		// Both the counter and the rows must be in, because they arrive separately.
		waitFor(() -> text(home, R.id.tv_dailanshou).equals("待揽收(17)") && rows(list(home)) > 0);
		return home;
	}

	/** Shop name, counters, first page; pull reloads page 1; load-more fetches page 2, then stops. */
	@Test
	public void homeShowsShopCountersAndPagesOfTheFirstTab() {
		HomeActivity home = home();
		assertEquals("鲜果时光（文三路店）", text(home, R.id.tv_main_biz_name));
		assertEquals("待签收(2)", text(home, R.id.tv_daiqianshou));
		assertEquals("处理中(2)", text(home, R.id.tv_daichuli));
		XListView lv = list(home);
		// The first page holds 15 rows.
		assertEquals(15, rows(lv));

		// the system closes the newest waybill: a pull shows page 1 afresh
		Shop.Waybill newest = backend.shop.waybills.get(0);
		assertEquals(row(lv, 0).getWaybillId(), String.valueOf(newest.waybillId));
		newest.state = Shop.Waybill.CLOSED;
		pull(lv);
		// Closing one waybill takes the 待揽收 counter from 17 to 16.
		waitFor(() -> text(home, R.id.tv_dailanshou).equals("待揽收(16)"));
		assertEquals(15, rows(lv));
		assertFalse(row(lv, 0).getWaybillId().equals(String.valueOf(newest.waybillId)));

		loadMore(lv);
		// Page 2 holds only the 16th waybill.
		waitFor(() -> rows(lv) == 16);
		loadMore(lv);
		settle();
		// A third page is empty: the rows stay at 16, and the no-data logo stays hidden because
		// rows are shown.
		assertEquals(16, rows(lv));
		assertEquals(View.GONE, ((View) lv.getParent()).findViewById(R.id.ll_logo_nodata).getVisibility());
	}

	/** The paging rule of the tabs' adapter: a page is appended as a copy, the next page is 1-based. */
	@Test
	public void adapterAppendsCopiesOfPagesAndCountsThem() {
		HandoverWaybillAdapter adapter = new HandoverWaybillAdapter(app);
		List<HandoverWaybillBean> page = new ArrayList<HandoverWaybillBean>();
		assertEquals(1, adapter.getPageIndex());
		for (int i = 0; i < 15; i++) {
			page.add(new HandoverWaybillBean());
		}
		adapter.refresh(page);
		// Clearing the caller's list leaves the count at 15, which shows the adapter kept a copy.
		page.clear();
		assertEquals(15, adapter.getCount());
		assertEquals(2, adapter.getPageIndex());
		// An empty page does not advance the page index.
		adapter.refresh(page);
		assertEquals(2, adapter.getPageIndex());
		page.add(new HandoverWaybillBean());
		adapter.refresh(page);
		assertEquals(16, adapter.getCount());
		assertEquals(3, adapter.getPageIndex());
		adapter.clear();
		assertEquals(0, adapter.getCount());
		// clear() drops the rows and starts paging again at page 1.
		assertEquals(1, adapter.getPageIndex());
	}

	/** Each tab lists its own waybills; a tap opens the detail screen with the tab's extras. */
	@Test
	public void eachTabListsItsWaybillsAndOpensTheirDetail() {
		HomeActivity home = home();
		XListView lv = list(home);
		// The position includes the header, so this taps the first waybill.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(WaybillDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(row(lv, 0).getWaybillId(), i.getStringExtra(Constant.WAYBILL_KEY));
		assertEquals("dailanshou", i.getStringExtra("waybillStatus"));

		home.findViewById(R.id.iv_daiqianshou).performClick();
		waitFor(() -> rows(list(home)) == 2);
		XListView receive = list(home);
		receive.performItemClick(null, receive.getHeaderViewsCount() + 1, 0);
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(WaybillDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(row(receive, 1).getWaybillId(), i.getStringExtra(Constant.WAYBILL_KEY));
		assertEquals("daiqianshou", i.getStringExtra("waybillStatus"));

		home.findViewById(R.id.iv_daichuli).performClick();
		waitFor(() -> rows(list(home)) == 2);
		XListView deal = list(home);
		for (int n = 0; n < 2; n++) {
			deal.performItemClick(null, deal.getHeaderViewsCount() + n, 0);
			i = shadowOf(app).getNextStartedActivity();
			assertEquals(DealWaybillActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(row(deal, n).getWaybillId(), i.getStringExtra(Constant.WAYBILL_KEY));
			assertEquals("daichuli", i.getStringExtra("waybillStatus"));
			// the seed's 取消中 waybill is newer than its 拒收中 one
			assertEquals(n + 1, i.getIntExtra("killedStatusId", 0));
		}
	}

	/** Rows reused while the list scrolls show their own waybill's address, also those awaiting a courier. */
	@Test
	public void scrolledRowsShowTheirOwnAddress() {
		HomeActivity home = home();
		XListView lv = list(home);
		// At most 50 drags, so a list that never reaches its end fails the assert below and does
		// not hang.
		for (int n = 0; n < 50 && lv.getLastVisiblePosition() < lv.getCount() - 1; n++) {
			drag(lv, -100);
		}
		assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());
		for (int n = 0; n < 50 && lv.getFirstVisiblePosition() > 0; n++) {
			drag(lv, 100);
		}
		assertEquals(0, lv.getFirstVisiblePosition());
		for (int i = 0; i < lv.getChildCount(); i++) {
			Object row = lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
			// Only waybill rows are checked; the header and footer are skipped.
			if (row instanceof HandoverWaybillBean) {
				assertEquals("收货地址：" + ((HandoverWaybillBean) row).getConsigneeAddress(),
						text(lv.getChildAt(i), R.id.tv_home_receipt_address));
			}
		}
	}

	/** Drags the list by dy pixels (up when negative) from its middle. */
	private void drag(XListView lv, int dy) {
		long t = SystemClock.uptimeMillis();
		int y = lv.getHeight() / 2;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		// dy must be non-zero: with 0 the step is 0 and the loop never ends.
		for (int d = 0; Math.abs(d) <= Math.abs(dy); d += Integer.signum(dy) * 10) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y + d, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y + dy, 0));
		// Scrolling recycles rows during layout, so the check waits until layout is done.
		waitFor(() -> !lv.isLayoutRequested());
	}

	/**
	 * A page the app cannot read (a row without its address, a row with an empty time) fails: the tab's
	 * spinner stops and keeps the rows shown, so that the next pull loads.
	 */
	@Test
	public void unreadablePageStopsTheSpinnerSoThatTheNextPullLoads() {
		HomeActivity home = home();
		Shop.Waybill open = backend.shop.waybills.get(0), cancelling = first(Shop.Waybill.CANCELLING),
				rejecting = first(Shop.Waybill.REJECTING);
		long killed = rejecting.killedTime;
		open.consigneeAddress = null; // the stand-in leaves the field out
		failsThenLoads(list(home), 15, () -> open.consigneeAddress = "文三路90号");

		home.findViewById(R.id.iv_daichuli).performClick();
		waitFor(() -> rows(list(home)) == 2);
		cancelling.consigneeAddress = null;
		failsThenLoads(list(home), 2, () -> cancelling.consigneeAddress = "文三路90号");
		rejecting.killedTime = 0; // the stand-in gives an empty time
		failsThenLoads(list(home), 2, () -> rejecting.killedTime = killed);
	}

	/** Pulls a list whose page cannot be read; once the spinner stops, mends the data and pulls again. */
	private void failsThenLoads(XListView lv, int shown, Runnable mend) {
		View spinner = lv.findViewById(R.id.xlistview_header_progressbar);
		// Kept to show that a failed pull leaves the same row objects in place.
		Object first = row(lv, 0);
		pull(lv);
		// The spinner shows at once on release, before the request answers.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		waitFor(() -> spinner.getVisibility() != View.VISIBLE);
		assertEquals(shown, rows(lv));
		assertSame(first, row(lv, 0));
		mend.run();
		pull(lv);
		// A new first-row object shows that the second pull really replaced the page.
		waitFor(() -> spinner.getVisibility() != View.VISIBLE && row(lv, 0) != first);
		assertEquals(shown, rows(lv));
	}

	/** The courier delivers every waybill to be signed: a pull empties that tab and its counter reads 0. */
	@Test
	public void emptiedTabShowsItsCounterAtZero() {
		HomeActivity home = home();
		home.findViewById(R.id.iv_daiqianshou).performClick();
		waitFor(() -> rows(list(home)) == 2);
		// Loops over a copy, so it is unaffected if deliver changes the shop's list.
		for (Shop.Waybill w : new ArrayList<Shop.Waybill>(backend.shop.waybills)) {
			if (w.state == Shop.Waybill.WAIT_SIGN) {
				Waybills.deliver(backend, w.waybillId);
			}
		}
		pull(list(home));
		waitFor(() -> text(home, R.id.tv_daiqianshou).equals("待签收(0)"));
		assertEquals(0, rows(list(home)));
		assertEquals("暂无订单信息", text((View) list(home).getParent(), R.id.tv_nodata));
	}

	/** Quick send with a price and the clerk's position; the waybill shows in the first tab. */
	@Test
	public void quickSendCreatesAWaybillInTheFirstTab() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.2812);
		fix.setLongitude(120.1391);
		fix.setTime(System.currentTimeMillis());
		// Set before the home screen starts, so quick send finds this position.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		HomeActivity home = home();
		home.findViewById(R.id.tv_main_fast_send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// 19.99 yuan is 1999 fen, not the 1998 that truncating 19.99 * 100 gives
		((EditText) dialog.findViewById(R.id.et_fast_send_money)).setText("19.99");
		dialog.findViewById(R.id.tv_fast_send).performClick();
		waitFor(() -> "发单成功".equals(ShadowToast.getTextOfLatestToast()));

		Shop.Waybill w = backend.shop.waybills.get(backend.shop.waybills.size() - 1);
		assertTrue(w.quick);
		assertEquals(Shop.Waybill.WAIT_GRAB, w.state);
		assertEquals(1999, w.waybillPrice);
		assertEquals(30.2812, w.sendLat, 1e-9);
		assertEquals(120.1391, w.sendLon, 1e-9);
		waitFor(() -> text(home, R.id.tv_dailanshou).equals("待揽收(18)")
				&& row(list(home), 0).getWaybillId().equals(String.valueOf(w.waybillId)));
		// The list shows the price back in yuan, with two decimals.
		assertEquals("19.99元", ((HandoverWaybillBean) row(list(home), 0)).getWaybillPrice());
	}

	/** Quick send refuses an empty, zero or malformed price before any request, and asks for the forced update. */
	@Test
	public void quickSendRefusesBadPricesAndAForcedUpdate() {
		HomeActivity home = home();
		int before = backend.shop.waybills.size();
		home.findViewById(R.id.tv_main_fast_send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String[][] cases = { { "", "订单金额不能为空" }, { "0", "订单金额不得为0" }, { "1.2.3", "订单金额输入错误" } };
		for (String[] c : cases) {
			((EditText) dialog.findViewById(R.id.et_fast_send_money)).setText(c[0]);
			dialog.findViewById(R.id.tv_fast_send).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// Each refused price leaves the same dialog open.
			assertSame(dialog, ShadowDialog.getLatestDialog());
		}
		// None of the bad prices reached the server.
		assertEquals(before, backend.shop.waybills.size());
		dialog.findViewById(R.id.iv_cancel).performClick();

		// With a forced update, quick send shows the update dialog and not the price dialog.
		Constant.needUpgrade = "1";
		settle(); // the send buttons ignore a second tap within 500 ms
		home.findViewById(R.id.tv_main_fast_send).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("版本更新", text(update.getWindow().getDecorView(), R.id.tv_dialog_title));
		// A forced update offers no cancel.
		assertEquals(View.GONE, update.findViewById(R.id.bt_cancle).getVisibility());
		assertNull(update.findViewById(R.id.et_fast_send_money));
	}

	/** The update prompt after login; "更新" downloads the file from the server. */
	@Test
	public void updatePromptDownloadsTheNewVersion() throws Exception {
		backend.shop.version = "1.0.1"; // newer than the app's 1.0.0
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("版本更新", text(update.getWindow().getDecorView(), R.id.tv_dialog_title));
		update.findViewById(R.id.bt_confirm).performClick();
		// Confirming the update closes the home screen.
		assertTrue(home.isFinishing());

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadServiceSJ.class.getName(), start.getComponent().getClassName());
		assertEquals(backend.url() + backend.shop.downloadUrl, start.getStringExtra("URL"));
		// Robolectric only records started services, so the service is built and run by hand.
		Robolectric.buildService(DownloadServiceSJ.class, start).create().startCommand(0, 1);
		final Intent[] install = new Intent[1];
		// The array lets the lambda hand the intent back to the test.
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		// the service keeps the file in the app's own storage, where only the installer may read it
		File apk = new File(install[0].getData().getPath());
		try {
			assertEquals(app.getFilesDir().getAbsolutePath(), apk.getParent());
			assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
			waitFor(() -> apk.length() > 0);
			assertEquals("stand-in for the shop app's APK", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
			// the finished download opens the installer once
			long end = System.currentTimeMillis() + 500;
			waitFor(() -> System.currentTimeMillis() > end);
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			// Deleted even when an assert fails, so later tests do not find the file.
			apk.delete();
		}
	}

	/** The settings icon opens FragmentMine. */
	@Test
	public void settingsIconOpensMine() {
		HomeActivity home = home();
		home.findViewById(R.id.iv_setting).performClick();
		assertEquals(FragmentMine.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
