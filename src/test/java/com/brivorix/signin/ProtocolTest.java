package com.brivorix.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.LoginActivity;
import com.brivorix.activity.ProtocolActivity;
import com.brivorix.net.HttpGetData;
import com.brivorix.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The request protocol's error paths, as Utils and the back-end stand-in carry them out. */
public class ProtocolTest extends AppTest {

	/** A request whose key does not match its parameters is refused with "4" and does nothing. */
	@Test
	public void badSignatureIsRefused() {
		long visitTime = System.currentTimeMillis() / 1000;
		String url = Utils.getMainUrl(Utils.getKey("123", visitTime + 1, app), "123", visitTime,
				"/phone/mddy/needPasswordJsonPhone.htm", app) + "&clerkTel=" + MASTER;
		Map<String, String> reply = Utils.parseResponseResult(app, HttpGetData.requestText(app, url, null), "123",
				visitTime, Utils.getResultKey("123", visitTime, app));
		assertEquals("4", reply.get("BACKFLAG"));
		assertEquals("请求校验失败", reply.get("BACKMESSAGE"));
		assertNull(backend.lastSms(MASTER));
	}

	/** A visitTime more than 300 s off the server's clock is refused; the login screen shows why. */
	@Test
	public void staleVisitTimeIsRefused() {
		backend.shiftClock(301);
		login(MASTER_PWD);
		waitFor(() -> "请求校验失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** No reply (server unreachable) is BACKFLAG "0", which the login screen shows as a time-out. */
	@Test
	public void noReplyIsATimeOut() {
		backend.stop();
		LoginActivity login = login(MASTER_PWD);
		waitFor(() -> login.getString(R.string.request_time_out).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** On the recharge agreement a web link whose address has "tel" in it opens as a link; a tel: link dials. */
	@Test
	public void agreementLinksOpenAndPhoneLinksDial() {
		startLoggedIn(MASTER, MASTER_PWD);
		ProtocolActivity protocol = launch(ProtocolActivity.class, new Intent().putExtra("clickable", true));
		WebView web = (WebView) protocol.findViewById(R.id.webview_protocol);
		WebViewClient links = shadowOf(web).getWebViewClient();
		String hotel = "https://www.example.com/hotel.html";
		assertTrue(links.shouldOverrideUrlLoading(web, hotel));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(hotel, open.getDataString());
		links.shouldOverrideUrlLoading(web, "tel:4008001234");
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
	}

	private LoginActivity login(String password) {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		SignInTest.type(login, R.id.et_phone, MASTER);
		SignInTest.type(login, R.id.et_verify, password);
		login.findViewById(R.id.bt_next).performClick();
		return login;
	}
}
