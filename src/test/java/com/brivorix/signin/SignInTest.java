package com.brivorix.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.AppStart;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.LoginActivity;
import com.brivorix.activity.ResetPwdActivity;
import com.brivorix.activity.VerifyCodeActivity;
import com.brivorix.stub.Shop;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-in jobs, from the app's own screens against the back-end stand-in. */
public class SignInTest extends AppTest {
	static final String SHOP = "鲜果时光（文三路店）";

	@Before
	public void forgetProfile() {
		Constant.shopName = "";
		Constant.brandLogoUrl = "";
	}

	/** The server texts a password, the clerk logs in with it; the profile comes from the server. */
	@Test
	public void loginWithTextedPassword() {
		LoginActivity login = fromStart();
		type(login, R.id.et_phone, MASTER);
		assertEquals("138 0000 0001", text(login, R.id.et_phone));
		login.findViewById(R.id.tv_send_verify).performClick();
		waitFor(() -> backend.lastSms(MASTER) != null);
		String texted = backend.lastSms(MASTER);
		type(login, R.id.et_verify, texted);
		login.findViewById(R.id.bt_next).performClick();

		HomeActivity home = follow(HomeActivity.class);
		assertEquals(SHOP, text(home, R.id.tv_main_biz_name));
		assertEquals(MASTER, prefs().getString(Constant.PHONE_NUMBER, ""));
		assertEquals(Utils.getMixedStoredPWD(Utils.getMD5(texted)), prefs().getString(Constant.PWD, ""));
		// the login screen now shows the shop's logo from the server for this phone
		ImageView logo = (ImageView) launch(LoginActivity.class, new Intent()).findViewById(R.id.iv_shop_icon);
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
	}

	/** Login refusals: bad input never reaches the server; a wrong password shows the server's
	 * message. */
	@Test
	public void loginRefusals() {
		LoginActivity login = fromStart();
		View next = login.findViewById(R.id.bt_next);
		type(login, R.id.et_verify, MASTER_PWD);
		assertFalse(next.isEnabled());
		login.findViewById(R.id.tv_send_verify).performClick();
		assertEquals(login.getString(R.string.number_wrong), ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_phone, "1380000000");
		next.performClick();
		assertEquals(login.getString(R.string.number_wrong), ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_phone, "1");
		((EditText) login.findViewById(R.id.et_verify)).setText("");
		type(login, R.id.et_verify, "12345");
		next.performClick();
		assertEquals(login.getString(R.string.pwd_wrong), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(prefs().contains(Constant.COOKIE));

		type(login, R.id.et_verify, "9");
		next.performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs().getString(Constant.PWD, ""));
	}

	/**
	 * Saved credentials re-log in; with the server unreachable the cached profile is used, and with no
	 * profile cached yet the start still goes on.
	 */
	@Test
	public void returningUserReLogsInElseUsesCachedProfile() {
		savedLogin(CLERK, CLERK_PWD);
		prefs().edit().putString("SERVER_URL", backend.url() + "/gone").commit();
		launch(AppStart.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		follow(HomeActivity.class);
		assertEquals(app.getString(R.string.request_time_out), ShadowToast.getTextOfLatestToast());
		prefs().edit().putString("SERVER_URL", backend.url()).commit();

		HomeActivity home = startLoggedIn(CLERK, CLERK_PWD);
		assertEquals(SHOP, text(home, R.id.tv_main_biz_name));
		assertEquals(prefs().getString(Constant.PHONE_ID, ""), backend.shop.clerk(CLERK).phoneId);

		backend.stop();
		Constant.shopName = "";
		Constant.shopGroupIconUrl = "";
		Constant.CLERK_TYPE = -1;
		launch(AppStart.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		home = follow(HomeActivity.class);
		assertEquals(app.getString(R.string.request_time_out), ShadowToast.getTextOfLatestToast());
		assertEquals(SHOP, text(home, R.id.tv_main_biz_name));
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_best_icon).getVisibility());
		assertEquals(2, Constant.CLERK_TYPE);
	}

	/** After the session expired, the next request re-logs in by itself and is redone. */
	@Test
	public void expiredSessionReLogsInAndRedoesRequest() {
		startLoggedIn(MASTER, MASTER_PWD);
		Shop.Clerk clerk = backend.shop.clerk(MASTER);
		waitFor(() -> clerk.pushTarget.startsWith("cid:"));
		String cookie = prefs().getString(Constant.COOKIE, "");
		backend.expireSessions();
		// the push service hands the app a new client id, which the home screen posts
		app.sendBroadcast(new Intent("com.igexin.sdk.action.brivorix").setPackage(app.getPackageName())
				.putExtra("action", 10002).putExtra("clientid", "renewed"));
		waitFor(() -> clerk.pushTarget.equals("cid:renewed"));
		assertNotEquals(cookie, prefs().getString(Constant.COOKIE, ""));
	}

	/** Log in with a texted code on VerifyCodeActivity, started with the phone number. */
	@Test
	public void loginWithSmsCode() {
		LoginActivity login = fromStart();
		type(login, R.id.et_phone, CLERK);
		login.findViewById(R.id.tv_send_verify).performClick();
		waitFor(() -> backend.lastSms(CLERK) != null);

		ActivityController<VerifyCodeActivity> screen = Robolectric.buildActivity(VerifyCodeActivity.class,
				new Intent(app, VerifyCodeActivity.class).putExtra("PHONE_NUMBER", CLERK)).setup();
		VerifyCodeActivity verify = screen.get();
		assertEquals("138 0000 0002", text(verify, R.id.tv_tips));
		// the user leaves to read the text and comes back: the countdown to sending again goes on
		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		String left = text(verify, R.id.tv_send_again);
		screen.restart().resume();
		waitFor(() -> !text(verify, R.id.tv_send_again).equals(left));
		type(verify, R.id.et_verifyCode, backend.lastSms(CLERK));
		verify.findViewById(R.id.bt_next).performClick();
		HomeActivity home = follow(HomeActivity.class);
		assertTrue(verify.isFinishing());
		assertEquals(SHOP, text(home, R.id.tv_main_biz_name));
		assertEquals(2, Constant.CLERK_TYPE);
		assertEquals(CLERK, prefs().getString(Constant.PHONE_NUMBER, ""));
	}

	/** Reset a forgotten password by a texted code; then only the new password logs in. */
	@Test
	public void resetForgottenPassword() {
		ResetPwdActivity reset = launch(ResetPwdActivity.class, new Intent());
		// delete pressed in the still empty phone field
		reset.findViewById(R.id.et_phone).requestFocus();
		reset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		reset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals("", text(reset, R.id.et_phone));
		type(reset, R.id.et_phone, CLERK);
		reset.findViewById(R.id.tv_send_verify).performClick();
		waitFor(() -> backend.lastSms(CLERK) != null);
		type(reset, R.id.et_verify, backend.lastSms(CLERK));
		reset.findViewById(R.id.bt_next).performClick();
		waitFor(() -> reset.findViewById(R.id.ll_ok).getVisibility() == View.VISIBLE);
		type(reset, R.id.et_pwd1, "abc12345");
		type(reset, R.id.et_pwd2, "abc12345");
		reset.findViewById(R.id.bt_ok).performClick();
		waitFor(reset::isFinishing);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());

		LoginActivity login = fromStart();
		type(login, R.id.et_phone, CLERK);
		type(login, R.id.et_verify, CLERK_PWD);
		login.findViewById(R.id.bt_next).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) login.findViewById(R.id.et_verify)).setText("");
		type(login, R.id.et_verify, "abc12345");
		login.findViewById(R.id.bt_next).performClick();
		follow(HomeActivity.class);
	}

	/** From AppStart as the launcher starts it, without saved credentials, to the login screen. */
	LoginActivity fromStart() {
		app.getSharedPreferences("public", Context.MODE_PRIVATE).edit()
				.putString("version", Utils.getVersion(app)).putBoolean("isFirst", false).commit();
		launch(AppStart.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		return follow(LoginActivity.class);
	}

	/** Types at the cursor, one key at a time, as a user does. */
	static void type(Activity screen, int id, String keys) {
		EditText field = (EditText) screen.findViewById(id);
		for (char c : keys.toCharArray()) {
			field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
