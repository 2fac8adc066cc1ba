package com.brivorix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brivorix.activity.AppStart;
import com.brivorix.activity.HomeActivity;
import com.brivorix.stub.CourierBackend;
import com.brivorix.stub.Shop;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: the back-end stand-in on loopback, the app's server setting pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The seed's master clerk (clerkType 1) and a plain clerk. */
	protected static final String MASTER = "13800000001", MASTER_PWD = "123456";
	protected static final String CLERK = "13800000002", CLERK_PWD = "654321";

	protected CourierBackend backend;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		backend = new CourierBackend().start();
		app = RuntimeEnvironment.getApplication();
		// commit, not apply, so the setting is on disk before the first screen reads it.
		prefs().edit().putString("SERVER_URL", backend.url()).commit();
		// Constant's static fields outlive an activity, as in one process; each test starts afresh.
		Constant.needUpgrade = "";
		Constant.hasNewVersion = "";
		Constant.CLERK_TYPE = -1;
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE);
	}

	/** Runs the main looper (and real network threads) until the condition holds, for up to 10 s. */
	protected void waitFor(BooleanSupplier condition) {
		// The deadline is wall time. Each round also advances the looper by 100 ms, so a screen's
		// timers progress while waiting.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// A short real sleep gives background network threads time to post their replies.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checked once more after the deadline, so a condition that became true at the very end
		// still passes.
		assertTrue("condition not met in 10 s", condition.getAsBoolean());
	}

	/** Waits for the app to start the given screen, then creates it from that intent. */
	protected <T extends Activity> T follow(Class<T> screen) {
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			// Intents for other screens, or without a component, are taken off the queue and
			// dropped.
			while (i != null && (i.getComponent() == null
					|| !i.getComponent().getClassName().equals(screen.getName()))) {
				i = shadowOf(app).getNextStartedActivity();
			}
			next[0] = i;
			return i != null;
		});
		assertNotNull(next[0]);
		return launch(screen, next[0]);
	}

	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// setClass lets an implicit intent, such as the launcher's, still build this screen.
		return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
	}

	/** The stand-in's first waybill in the given state (and to the given consignee, unless null). */
	protected Shop.Waybill first(int state) {
		return first(state, null);
	}

	protected Shop.Waybill first(int state, String consignee) {
		for (Shop.Waybill w : backend.shop.waybills) {
			// A null consignee matches any waybill. equals is called on the argument, so a waybill
			// with no consigneeName does not throw.
			if (w.state == state && (consignee == null || consignee.equals(w.consigneeName))) {
				return w;
			}
		}
		throw new AssertionError("no waybill in state " + state);
	}

	/** Saves credentials as a former login did, so that the app starts as a returning user. */
	protected void savedLogin(String phone, String password) {
		Utils.saveOrClearPwd(prefs().edit(), phone, Utils.getMixedStoredPWD(Utils.getMD5(password)));
		app.getSharedPreferences("public", Context.MODE_PRIVATE).edit()
				.putString("version", Utils.getVersion(app)).putBoolean("isFirst", false).commit();
	}

	/** From AppStart as the launcher starts it, as a returning user, to the home screen. */
	protected HomeActivity startLoggedIn(String phone, String password) {
		savedLogin(phone, password);
		launch(AppStart.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		HomeActivity home = follow(HomeActivity.class);
		// The send buttons ignore a tap within 500 ms of the last one (Utils.isFastDoubleClick),
		// which may have been an earlier test's.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		return home;
	}
}
