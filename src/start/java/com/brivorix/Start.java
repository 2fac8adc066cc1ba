package com.brivorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivorix.activity.AppStart;
import com.brivorix.stub.CourierBackend;
import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric stands in for Android. Starts the back-end stand-in on loopback, points the app's
 * server setting at it, launches AppStart as the launcher would, follows the screens the app opens by itself,
 * prints each one's texts, writes a PNG of each under target/, and stops at the first screen that waits for
 * the user. Not a test: run it with `mvn -Pstart test` (see README). With -Dlogin=phone:password it starts
 * as a returning user whose credentials a former login saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		CourierBackend backend = new CourierBackend();
		backend.start();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE).edit()
				.putString("SERVER_URL", backend.url()).commit();
		String login = System.getProperty("login", "");
		// Without a colon the property is ignored and the app starts as on first install. Limit 2
		// keeps any colons inside the password.
		if (login.contains(":")) {
			String[] pair = login.split(":", 2);
			// Stored through the same Utils calls the test base uses for a saved login.
			Utils.saveOrClearPwd(app.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE).edit(),
					pair[0], Utils.getMixedStoredPWD(Utils.getMD5(pair[1])));
			// The current version with isFirst false makes AppStart treat this as a later start.
			app.getSharedPreferences("public", Context.MODE_PRIVATE).edit()
					.putString("version", Utils.getVersion(app)).putBoolean("isFirst", false).commit();
		}
		System.out.println("== back-end stand-in at " + backend.url());

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, AppStart.class);
		Class<? extends Activity> cls = AppStart.class;
		// Each screen is built from the intent the previous one started. The loop ends when a
		// screen starts nothing within settle's rounds.
		for (int n = 1; cls != null; n++) {
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			Intent next = settle();
			show(n, activity);
			if (next == null || next.getComponent() == null) {
				System.out.println("== " + cls.getSimpleName() + " waits for the user");
				break;
			}
			intent = next;
			cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		}
		backend.stop();
	}

	/** Lets the screen run (network replies, timers) for up to 8 s; returns the next screen it opens. */
	private static Intent settle() throws InterruptedException {
		// Each round advances the looper 100 ms, then sleeps 100 ms of real time so network
		// threads can answer. That is about 16 s of wall time at most.
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void show(int n, Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + n + " " + name + ":" + texts);
		// An undrawn decor view has size 0, and createBitmap refuses a zero size, so 480x800 is
		// the fallback.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-" + n + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + png.getPath());
	}

	private static void collect(View view, StringBuilder texts) {
		// Hidden subtrees are skipped whole, so texts inside them are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
