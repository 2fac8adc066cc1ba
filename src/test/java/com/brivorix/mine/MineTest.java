package com.brivorix.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.AccountBalanceActivity;
import com.brivorix.activity.ClerkControlActivity;
import com.brivorix.activity.DealWaybillActivity;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.MessageDetailActivity;
import com.brivorix.activity.SettingActivity;
import com.brivorix.activity.WaybillDetailActivity;
import com.brivorix.activity.WaybillFinishedActivity;
import com.brivorix.fragment.FragmentMessage;
import com.brivorix.fragment.FragmentMine;
import com.brivorix.stub.Shop;
import com.brivorix.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MineTest extends AppTest {

	/** From AppStart after login, the home screen's settings icon opens my page. */
	private FragmentMine openMine() {
		// Logs in as the master account; the settings icon on the home screen leads to my page.
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		home.findViewById(R.id.iv_setting).performClick();
		return follow(FragmentMine.class);
	}

	private WaybillFinishedActivity openFinished() {
		openMine().findViewById(R.id.tv_mine_finish_waybill).performClick();
		return follow(WaybillFinishedActivity.class);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Row i of a list (the list's own header counts as row 0), as its adapter makes it. */
	private static View row(ListView lv, int i) {
		// The adapter counts the header as position 0, so data row i sits at adapter position i +
		// 1.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	/** Taps row i; returns the screen it starts. */
	private Intent tap(ListView lv, int i) {
		// The position passed here must match the row's adapter position. The started intent is
		// taken off the queue, so each call sees only its own tap.
		lv.performItemClick(row(lv, i), i + 1, 0);
		return shadowOf(app).getNextStartedActivity();
	}

	private static int seal(ListView lv, int i) {
		// Returns the resource id the seal drawable was built from. The tests compare it with
		// R.drawable ids.
		return shadowOf(row(lv, i).findViewById(R.id.iv_state_icon).getBackground()).getCreatedFromResId();
	}

	/** The user drags the list down from its top and lets go. */
	private static void pullDown(View lv) {
		// Every event shares one timestamp. The finger goes down at y = 10 and moves in 50 px
		// steps from 60 to 1010, which is 20 moves and about 1000 px of drag, then lifts at 1010.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 60; y <= 1010; y += 50) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1010, 0));
	}

	private List<Shop.Waybill> finished() {
		List<Shop.Waybill> l = new ArrayList<Shop.Waybill>();
		for (Shop.Waybill w : backend.shop.waybills) {
			// Any state from SIGNED upward counts as finished. The list keeps the back end's
			// order.
			if (w.state >= Shop.Waybill.SIGNED) {
				l.add(w);
			}
		}
		return l;
	}

	/** My page shows the shop's data and balance; each row opens its screen. */
	@Test
	public void myPageShowsTheShopAndEachRowOpensItsScreen() {
		FragmentMine mine = openMine();
		assertEquals(backend.shop.shopName, text(mine.findViewById(R.id.tv_mine_biz_name)));
		assertEquals(backend.shop.shopTel, text(mine.findViewById(R.id.tv_mine_phone_num)));
		assertEquals(backend.shop.shopAddress, text(mine.findViewById(R.id.tv_mine_address)));
		// The balance is kept in fen and shown in yuan with two decimals, so 1999 shows as
		// "19.99元". It arrives after its own request, hence the wait.
		waitFor(() -> text(mine.findViewById(R.id.tv_account_balance))
				.equals(String.format("%.2f元", backend.shop.balance / 100.0)));

		// This array and screens are paired by index and must stay the same length and order.
		int[] rows = { R.id.tv_mine_account_balance, R.id.tv_mine_finish_waybill, R.id.ll_mine_control,
				R.id.ll_mine_message, R.id.tv_mine_setting };
		Class<?>[] screens = { AccountBalanceActivity.class, WaybillFinishedActivity.class,
				ClerkControlActivity.class, FragmentMessage.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			mine.findViewById(rows[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked
			// against the screen it started and no other.
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		mine.findViewById(R.id.tv_mine_custom_service).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + mine.getString(R.string.custom_service_tel), dial.getDataString());
	}

	/** Finished waybills with their seals, load-more, refresh, and each row's detail screen. */
	@Test
	public void finishedListShowsSealsPagesRefreshesAndOpensDetails() {
		WaybillFinishedActivity fin = openFinished();
		ListView lv = (ListView) fin.findViewById(R.id.lv);
		// One page of 15 waybills plus the header and footer views.
		waitFor(() -> lv.getAdapter().getCount() == 15 + 2);
		// newest first: the seed's 已完成, 已取消, 已拒收, 已关闭
		assertEquals(R.drawable.completed_seal_normal, seal(lv, 0));
		assertEquals(R.drawable.cancelled_seal_normal, seal(lv, 1));
		assertEquals(R.drawable.declined_seal_normal, seal(lv, 2));
		assertEquals(R.drawable.closed, seal(lv, 3));
		// the canceled waybill was never received: its row comes without a receiving time
		assertEquals("完成时间：", text(row(lv, 1).findViewById(R.id.tv_waybill_finish_time)));

		Intent detail = tap(lv, 0);
		assertEquals(WaybillDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(finished().get(0).waybillId), detail.getStringExtra(Constant.WAYBILL_KEY));
		assertEquals("已完成", detail.getStringExtra(Constant.STATE));
		assertEquals("finished", detail.getStringExtra("STATUS"));
		Intent deal = tap(lv, 1);
		assertEquals(DealWaybillActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals("已取消", deal.getStringExtra(Constant.STATE));
		assertEquals("finished", deal.getStringExtra("STATUS"));

		// the footer loads page 2 after page 1
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		// After page 2, every finished waybill in the back end is listed.
		waitFor(() -> lv.getAdapter().getCount() == finished().size() + 2);

		// a waybill closed meanwhile comes first after a pull, which replaces the pages shown
		backend.shop.waybills.get(0).state = Shop.Waybill.CLOSED;
		pullDown(lv);
		// The count drops back to one page, so the pull replaced the loaded pages instead of
		// adding to them.
		waitFor(() -> lv.getAdapter().getCount() == 15 + 2 && seal(lv, 0) == R.drawable.closed);
	}

	/** A status the app does not know: the row shows without a seal and opens the deal screen. */
	@Test
	public void unknownStatusRowHasNoSealAndOpensTheDealScreen() {
		// This is set before the screen opens because the first load happens on opening.
		finished().get(0).state = 18;
		WaybillFinishedActivity fin = openFinished();
		ListView lv = (ListView) fin.findViewById(R.id.lv);
		waitFor(() -> lv.getAdapter().getCount() == 15 + 2);
		assertNull(row(lv, 0).findViewById(R.id.iv_state_icon).getBackground());
		Intent deal = tap(lv, 0);
		assertEquals(DealWaybillActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals("", deal.getStringExtra(Constant.STATE));
	}

	/** No finished waybill: the empty view says so, and tapping it loads again. */
	@Test
	public void emptyFinishedListSaysSoAndTappingItReloads() {
		List<Shop.Waybill> ended = finished();
		// The removed waybills are kept in ended so that one can be put back later.
		backend.shop.waybills.removeAll(ended);
		WaybillFinishedActivity fin = openFinished();
		View empty = fin.findViewById(R.id.ll_logo_nodata);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("暂无已完结订单", text(fin.findViewById(R.id.tv_nodata)));

		// This is added before the tap so that the reload triggered by the empty view finds
		// exactly one waybill.
		backend.shop.waybills.add(ended.get(0));
		empty.performClick();
		ListView lv = (ListView) fin.findViewById(R.id.lv);
		// One row plus header and footer, and the empty view is hidden again.
		waitFor(() -> lv.getAdapter().getCount() == 1 + 2 && empty.getVisibility() == View.GONE);
	}

	/**
	 * Both message lists with their unread counts; a failed load-more is asked for again; after paging
	 * the system list the order list still shows its rows; reading an unread one marks it read everywhere.
	 */
	@Test
	public void readingAnUnreadMessageMarksItReadAndTheCountsDrop() {
		// Adds 17 read notices, which gives 19 system notices across two pages without changing
		// any unread count.
		twoPagesOfSystemNotices();
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		TextView badge = (TextView) home.findViewById(R.id.tv_unread_message);
		// The home badge shows the total unread: 1 system plus 2 order.
		waitFor(() -> text(badge).equals("3"));
		home.findViewById(R.id.iv_setting).performClick();
		follow(FragmentMine.class).findViewById(R.id.ll_mine_message).performClick();
		FragmentMessage msgs = follow(FragmentMessage.class);
		waitFor(() -> text(FragmentMessage.mTvSystemMsg).equals("系统消息(1)"));
		assertEquals("订单消息(2)", text(FragmentMessage.mTvOrderMsg));
		ViewPager pager = (ViewPager) msgs.findViewById(R.id.vp_message);
		ListView system = (ListView) pager.getChildAt(0).findViewById(R.id.lv);
		assertEquals(15 + 2, system.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(system, 0).findViewById(R.id.iv_ifread).getVisibility());
		// a load-more that fails is asked for again by the next one
		View more = system.findViewById(R.id.xlistview_footer_progressbar);
		// While the back end's clock is an hour off, this load fails.
		backend.shiftClock(3600);
		tapFooter(system);
		// The spinner shows at once, before the reply arrives, so the request did start.
		assertEquals(View.VISIBLE, more.getVisibility());
		waitFor(() -> more.getVisibility() != View.VISIBLE);
		// The shift is undone by the same amount so that later requests succeed.
		backend.shiftClock(-3600);
		tapFooter(system);
		// All 19 notices, so the retry fetched the page the failed attempt missed.
		waitFor(() -> system.getAdapter().getCount() == 19 + 2);

		msgs.findViewById(R.id.tv_order_message).performClick();
		ListView order = (ListView) pager.getChildAt(1).findViewById(R.id.lv);
		// The second page's list has no adapter until it is shown and loaded.
		waitFor(() -> order.getAdapter() != null && order.getAdapter().getCount() == 3 + 2);
		// Paging the system list and switching tabs leave both unread counts as they were.
		assertEquals("系统消息(1)", text(FragmentMessage.mTvSystemMsg));
		assertEquals("订单消息(2)", text(FragmentMessage.mTvOrderMsg));

		Intent open = tap(system, 0);
		// Robolectric does not start the activity on its own, so it is launched from the tapped
		// intent.
		MessageDetailActivity detail = launch(MessageDetailActivity.class, open);
		assertEquals("系统升级通知", text(detail.findViewById(R.id.message_detail_title)));
		assertEquals("本周日凌晨2点至4点系统升级，期间暂停发单。", text(detail.findViewById(R.id.message_detail_content)));
		// With no unread left, the label drops its "(n)" suffix.
		waitFor(() -> text(FragmentMessage.mTvSystemMsg).equals("系统消息"));
		// The back end has marked the notice read as well, leaving the two order messages.
		assertEquals(2, backend.shop.unreadCount());
		assertEquals("订单消息(2)", text(FragmentMessage.mTvOrderMsg));
		// The unread dot on the row that was read is now hidden.
		assertEquals(View.INVISIBLE, row(system, 0).findViewById(R.id.iv_ifread).getVisibility());

		// back on the home screen, its list's next load shows one unread fewer
		pullDown(((ViewPager) home.findViewById(R.id.vp_home)).getChildAt(0).findViewById(R.id.lv));
		waitFor(() -> text(badge).equals("2"));
	}

	/** 19 system notices: two pages. */
	private void twoPagesOfSystemNotices() {
		for (int i = 0; i < 17; i++) {
			Shop.Notice old = new Shop.Notice();
			old.id = backend.shop.nextId();
			// Type 1 is the system list, going by this method's name.
			old.type = 1;
			old.title = old.content = "旧通知" + i;
			// createTime 0..16 puts these after the seeded notices, since the list is newest
			// first.
			old.createTime = i;
			// Read, so neither count changes.
			old.read = true;
			backend.shop.notices.add(old);
		}
	}

	private static void tapFooter(ListView lv) {
		// The footer is the adapter's last item.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
	}

	/** A message list whose load fails stops its spinner, so that the user's next pull loads it. */
	@Test
	public void afterAFailedLoadAPullLoadsTheMessages() {
		FragmentMine mine = openMine();
		// Shifted before opening, so the first load already fails.
		backend.shiftClock(3600);
		mine.findViewById(R.id.ll_mine_message).performClick();
		FragmentMessage msgs = follow(FragmentMessage.class);
		ListView system = (ListView) ((ViewPager) msgs.findViewById(R.id.vp_message)).getChildAt(0)
				.findViewById(R.id.lv);
		View spinner = system.findViewById(R.id.xlistview_header_progressbar);
		pullDown(system);
		// The spinner is still visible here, while the pull's request is pending.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		waitFor(() -> spinner.getVisibility() != View.VISIBLE);

		// Restored, so the next pull succeeds and the unread count appears.
		backend.shiftClock(-3600);
		pullDown(system);
		waitFor(() -> text(FragmentMessage.mTvSystemMsg).equals("系统消息(1)"));
	}

	/** Leaving the messages while their next page is on its way is no crash. */
	@Test
	public void leavingTheMessagesBeforeTheirReplyIsNoCrash() {
		twoPagesOfSystemNotices();
		openMine().findViewById(R.id.ll_mine_message).performClick();
		// The screen is built by hand so its lifecycle can be driven while a request is still
		// pending.
		ActivityController<FragmentMessage> screen = Robolectric
				.buildActivity(FragmentMessage.class, shadowOf(app).getNextStartedActivity()).setup();
		ListView system = (ListView) ((ViewPager) screen.get().findViewById(R.id.vp_message)).getChildAt(0)
				.findViewById(R.id.lv);
		waitFor(() -> system.getAdapter() != null && system.getAdapter().getCount() == 15 + 2);
		// The load-more request goes out, then the screen is closed and destroyed before the reply
		// arrives.
		tapFooter(system);
		screen.get().findViewById(R.id.iv_back).performClick();
		screen.pause().stop().destroy();
		// The late reply still reaches the old list's adapter and must not throw.
		waitFor(() -> system.getAdapter().getCount() == 19 + 2);
	}
}
