package com.brivorix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.AccountBalanceActivity;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.JianHangPayActivity;
import com.brivorix.activity.ProtocolActivity;
import com.brivorix.activity.TopUpActivity;
import com.brivorix.activity.TopUpConfirmActivity;
import com.brivorix.adapter.AccountDetailAdapter;
import com.brivorix.fragment.FragmentMine;
import com.brivorix.stub.Shop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

public class AccountTest extends AppTest {
	/**
	 * ARGB colours of the amount spans: the asserted rows show debits such as -6.00 in GREEN and
	 * credits such as +5.00 in ORANGE.
	 */
	private static final int GREEN = 0xff81bb3b, ORANGE = 0xfffc6605;

	/**
	 * Set by openBalance, then used by openTopUp and the tests to pause, stop and later restart
	 * the balance screen.
	 */
	private ActivityController<AccountBalanceActivity> balanceScreen;

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** As the master clerk, from the home screen's settings icon through my page to the balance screen. */
	private AccountBalanceActivity openBalance() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		home.findViewById(R.id.iv_setting).performClick();
		FragmentMine mine = follow(FragmentMine.class);
		// My page must show the seed's balance of 537.00 before its balance entry is tapped.
		waitFor(() -> "537.00元".equals(text(mine, R.id.tv_account_balance)));
		mine.findViewById(R.id.tv_mine_account_balance).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountBalanceActivity.class.getName(), next.getComponent().getClassName());
		// The balance screen is built from the intent my page started, rather than through follow,
		// so that its controller can be kept.
		balanceScreen = Robolectric.buildActivity(AccountBalanceActivity.class, next).setup();
		AccountBalanceActivity balance = balanceScreen.get();
		waitFor(() -> "537.00".equals(text(balance, R.id.tv_amount)));
		return balance;
	}

	/** The balance screen's top-up button, to the top-up screen showing the promotion. */
	private TopUpActivity openTopUp() {
		balanceScreen.get().findViewById(R.id.btn_top_up).performClick();
		TopUpActivity top = follow(TopUpActivity.class);
		// The balance screen is paused and stopped, as when the top-up screen covers it.
		balanceScreen.pause().stop();
		waitFor(() -> top.findViewById(R.id.topup_tv_active_title).isShown());
		return top;
	}

	/** Picks 500 yuan, confirms the order and its confirmation: the payment screen. */
	private JianHangPayActivity pay500(TopUpActivity top) {
		top.findViewById(R.id.topup_tv_amount500).performClick();
		// Picking 500 earns the 50-yuan promotion, so 550 is credited.
		waitFor(() -> "到账金额：550元".equals(text(top, R.id.topup_tv_amount)));
		assertTrue(top.findViewById(R.id.topup_btn).isEnabled());
		top.findViewById(R.id.topup_btn).performClick();
		follow(TopUpConfirmActivity.class).findViewById(R.id.btn_topup_confirm).performClick();
		return follow(JianHangPayActivity.class);
	}

	private static AccountDetailAdapter log(AccountBalanceActivity balance) {
		ListView lv = (ListView) balance.findViewById(R.id.lv);
		// The list's adapter is wrapped in a HeaderViewListAdapter for its header and footer; the
		// wrapped adapter's positions start at the first log row.
		return (AccountDetailAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static View assertRow(AccountBalanceActivity balance, int row, String name, String money, int colour) {
		// Builds a fresh row view with no view to reuse, so any row can be checked whether or not
		// it is laid out. The colour comes from the first ForegroundColorSpan on the amount.
		View v = log(balance).getView(row, null, (ListView) balance.findViewById(R.id.lv));
		assertEquals(name, ((TextView) v.findViewById(R.id.tv_active_name)).getText().toString());
		Spanned jine = (Spanned) ((TextView) v.findViewById(R.id.tv_jine)).getText();
		assertEquals(money, jine.toString());
		assertEquals(colour, jine.getSpans(0, jine.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		return v;
	}

	/** Waits for a dialog whose view `id` shows `text`. */
	private Dialog dialogShowing(int id, String text) {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null
					&& text.equals(((TextView) d.findViewById(id)).getText().toString());
		});
		// Returns the latest dialog, the one the wait just matched.
		return ShadowDialog.getLatestDialog();
	}

	/** Calls a bridge method as the payment page's script does: a page sees only @JavascriptInterface methods. */
	private static void fromPage(WebView web, String method) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("JhJavaScriptInterface");
		// getMethod finds only public methods; setAccessible lets invoke reach one declared in a
		// class that is not itself public.
		Method m = bridge.getClass().getMethod(method);
		assertTrue(method, m.isAnnotationPresent(JavascriptInterface.class));
		m.setAccessible(true);
		m.invoke(bridge);
	}

	@Test
	public void balanceShowsAmountAndColouredLogRefreshesAndLoadsMore() {
		AccountBalanceActivity balance = openBalance();
		assertTrue(balance.findViewById(R.id.btn_top_up).isShown());
		assertEquals(6, log(balance).getCount());
		assertRow(balance, 1, "退还运费", "+5.00", ORANGE);
		assertEquals("订单号：80001024", ((TextView) assertRow(balance, 0, "运费支付", "-6.00", GREEN)
				.findViewById(R.id.tv_orderNumber)).getText().toString());

		// The shop pays 14 more freights: a pull shows page 1 anew, load-more brings the last 5 rows, then no more.
		synchronized (backend) {
			for (int i = 1; i <= 14; i++) {
				Shop.LogEntry l = new Shop.LogEntry();
				l.operTypeName = "运费支付";
				l.orderNumber = "9000" + i;
				l.money = -100;
				l.operTime = backend.now() - i;
				backend.shop.balanceLog.add(l);
				backend.shop.balance -= 100;
			}
		}
		balance.onRefresh();
		waitFor(() -> "523.00".equals(text(balance, R.id.tv_amount)));
		// The refresh shows page one anew: 15 of the 20 rows.
		assertEquals(15, log(balance).getCount());
		balance.onLoadMore();
		waitFor(() -> log(balance).getCount() == 20);
		// Row 19, the twentieth, is one of the seed's entries, a top-up bonus credited in ORANGE.
		assertRow(balance, 19, "充值赠送", "+50.00", ORANGE);

		// A refresh that gets no answer leaves the next refresh working.
		prefs().edit().putString("SERVER_URL", backend.url() + "/gone").commit();
		balance.onRefresh();
		prefs().edit().putString("SERVER_URL", backend.url()).commit();
		waitFor(() -> {
			// The refresh is called again on each pass until the log is back to page one's 15
			// rows, which shows the failed refresh did not block later ones.
			balance.onRefresh();
			return log(balance).getCount() == 15;
		});
	}

	@Test
	public void topUpQuotesTheSumAndOpensPaymentWithCountdown() throws Exception {
		openBalance();
		TopUpActivity top = openTopUp();
		assertEquals("充值满500元送50元", text(top, R.id.topup_tv_active_content));
		((EditText) top.findViewById(R.id.topup_et_amount)).setText("300");
		// 300 is below the promotion's 500 threshold, so no bonus is added.
		waitFor(() -> "到账金额：300元".equals(text(top, R.id.topup_tv_amount)));
		top.findViewById(R.id.topup_tv_amount500).performClick();
		waitFor(() -> "到账金额：550元".equals(text(top, R.id.topup_tv_amount)));
		top.findViewById(R.id.topup_btn).performClick();

		TopUpConfirmActivity confirm = follow(TopUpConfirmActivity.class);
		Shop.TopUpOrder order = backend.shop.orders.get(0);
		assertEquals(550, order.realMoney);
		assertFalse(order.paid);
		assertEquals("请在30分钟内完成支付，超时订单将自动关闭", text(confirm, R.id.tv_topup_confirm_hint));
		assertEquals("500元", text(confirm, R.id.tv_topup_confirm_sum));
		assertEquals("赠送50元", text(confirm, R.id.tv_confirm_active_content));
		assertEquals("550元", text(confirm, R.id.tv_confirm_total_sum));
		confirm.findViewById(R.id.btn_topup_confirm).performClick();

		JianHangPayActivity pay = follow(JianHangPayActivity.class);
		WebView web = (WebView) pay.findViewById(R.id.jh_webview_pay);
		String page = backend.url() + "/phone/mddy/shopRechageCCBH5.htm?orderNumber=" + order.orderNumber;
		// The payment page is the server's own page for this order number.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// A link to another site opens outside the app, not in the page that has the bridge; the server's own pages open in it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://bank.example/help");
		// The other site's link becomes an ACTION_VIEW intent, while the web view stays on the
		// payment page.
		Intent out = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://bank.example/help", out.getAction() + " " + out.getDataString());
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "&step=2");
		assertEquals(page + "&step=2", shadowOf(web).getLastLoadedUrl());
		// The 30-minute countdown has just started, so it reads 30:00 or anything from 29:50 to
		// 29:59.
		waitFor(() -> text(pay, R.id.tv_waybill_state).matches("29:5\\d|30:00"));
		// The bank's page reports a failed payment: the payment and confirmation screens close.
		fromPage(web, "Failure");
		assertTrue(pay.isFinishing() && confirm.isFinishing());
		assertFalse(top.isFinishing());
	}

	@Test
	public void leavingPaymentOffersToGoOnWhileUnpaidAndCreditsOncePaid() {
		AccountBalanceActivity balance = openBalance();
		TopUpActivity top = openTopUp();
		JianHangPayActivity pay = pay500(top);
		String orderNumber = backend.shop.orders.get(0).orderNumber;

		pay.findViewById(R.id.iv_back).performClick();
		// With the order still unpaid, the dialog's confirm button leaves the payment screen open.
		dialogShowing(R.id.tv_dialog_title, "放弃支付").findViewById(R.id.bt_confirm).performClick();
		assertFalse(pay.isFinishing());

		assertTrue(backend.payOrder(orderNumber));
		pay.findViewById(R.id.iv_back).performClick();
		waitFor(pay::isFinishing);
		assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
		assertTrue(TopUpConfirmActivity.topUpConfirmActivity.isFinishing() && top.isFinishing());

		// Restarting and resuming the balance screen reloads it: 537.00 + 550 = 1087.00, and the
		// log gains the top-up and its bonus, 6 + 2 = 8 rows.
		balanceScreen.restart().resume();
		waitFor(() -> "1087.00".equals(text(balance, R.id.tv_amount)));
		assertEquals(8, log(balance).getCount());
		assertRow(balance, 0, "充值", "+500.00", ORANGE);
		assertRow(balance, 1, "充值赠送", "+50.00", ORANGE);
	}

	@Test
	public void countdownRunningOutClosesTheScreensWithItsDialog() {
		backend.shop.payLimit = 2;
		openBalance();
		TopUpActivity top = openTopUp();
		JianHangPayActivity pay = pay500(top);
		dialogShowing(R.id.tv_number, app.getString(R.string.pay_timeout_content))
				.findViewById(R.id.bt_confirm).performClick();
		assertTrue(pay.isFinishing() && TopUpConfirmActivity.topUpConfirmActivity.isFinishing()
				&& top.isFinishing());
	}

	@Test
	public void aSumTheServerRefusesIsToldAndTheButtonWorksAgain() {
		openBalance();
		TopUpActivity top = openTopUp();
		top.findViewById(R.id.topup_tv_amount500).performClick();
		waitFor(() -> "到账金额：550元".equals(text(top, R.id.topup_tv_amount)));
		EditText amount = (EditText) top.findViewById(R.id.topup_et_amount);
		refused(top, amount, "50", "充值金额不能低于100元");
		// a sum with more digits than an int holds goes to the server too
		refused(top, amount, "30000000000", "请输入正确的充值金额");

		// 100 is the lowest sum the server's message allows, and it makes an order for exactly
		// 100.
		amount.setText("100");
		waitFor(() -> "到账金额：100元".equals(text(top, R.id.topup_tv_amount)));
		top.findViewById(R.id.topup_btn).performClick();
		follow(TopUpConfirmActivity.class);
		assertEquals(100, backend.shop.orders.get(0).money);
	}

	/** Types the sum, lets the server quote it, taps top-up: the server's refusal is told and no order is made. */
	private void refused(TopUpActivity top, EditText amount, String sum, String told) {
		amount.setText(sum);
		// A one-second wait lets the server's quote for the typed sum arrive before top-up is
		// tapped.
		long quoted = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > quoted);
		top.findViewById(R.id.topup_btn).performClick();
		waitFor(() -> told.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.shop.orders.isEmpty());
	}

	@Test
	public void agreementLoadsFromTheServerAndLeadsOnToTopUp() throws Exception {
		startLoggedIn(MASTER, MASTER_PWD);
		ProtocolActivity protocol = launch(ProtocolActivity.class, new Intent().putExtra("clickable", true));
		String url = shadowOf((WebView) protocol.findViewById(R.id.webview_protocol)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(backend.url() + "/phone/mddy/shopRechargeAgreementAndroid.htm?"));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("充值协议"));
		}
		protocol.findViewById(R.id.m_back).performClick();
		assertTrue(protocol.isFinishing());
		// Leaving the agreement by its back button still starts the top-up screen.
		follow(TopUpActivity.class);

		// Read to the bottom, then agree: the server records it and the top-up screen follows.
		ProtocolActivity again = launch(ProtocolActivity.class, new Intent().putExtra("clickable", true));
		// A finger lifted on the web view stands for reading to the bottom, before the header's
		// agree button is tapped.
		again.findViewById(R.id.webview_protocol)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		again.findViewById(R.id.m_header_right).performClick();
		follow(TopUpActivity.class);
		assertTrue(again.isFinishing());
		// Agreeing is kept both in the app's preferences and on the server's clerk record.
		assertTrue(prefs().getBoolean("PROTOCOL_OK", false));
		assertTrue(backend.shop.clerk(MASTER).rechargeAgreed);
	}
}
