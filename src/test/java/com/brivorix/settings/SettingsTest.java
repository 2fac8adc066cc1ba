/*
 * Exercises the screens reached from my page after login, against the stub back end: push and
 * sound choices, logout, password change, feedback, the about screen with version check and
 * download, pass-through push messages, and the debug screen. The helpers type text one code point
 * at a time so field filters act as they would on a keyboard, find rows that have no id by their
 * text, inject push broadcasts and read the shadow's notifications. The tests read shared state
 * such as the app's shared preferences, static Constant fields and the stub shop, and they assert
 * on both the phone's and the back end's side of each action.
 */
package com.brivorix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.AboutActivity;
import com.brivorix.activity.ChangePwdActivity;
import com.brivorix.activity.DealWaybillActivity;
import com.brivorix.activity.FinishedWaybillDetailActivity;
import com.brivorix.activity.HandOverWaybillDetailActivity;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.LoginActivity;
import com.brivorix.activity.MessageDetailActivity;
import com.brivorix.activity.PrivisionAndPrivateActivity;
import com.brivorix.activity.RejectedDealWaybillActivity;
import com.brivorix.activity.SettingActivity;
import com.brivorix.activity.SuggestionActivity;
import com.brivorix.activity.TestActivity;
import com.brivorix.activity.WaybillDetailActivity;
import com.brivorix.fragment.FragmentMine;
import com.brivorix.service.DownloadServiceSJ;
import com.brivorix.stub.CourierBackend;
import com.brivorix.utils.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/** Settings, logout, password, feedback, about, push messages and the debug screen, from my page after login. */
public class SettingsTest extends AppTest {

	/** From AppStart after login: the home screen's settings icon, my page, its settings row. */
	private SettingActivity openSettings() {
		// Each follow takes the activity that the previous click started, so the three steps must
		// run in this order.
		startLoggedIn(MASTER, MASTER_PWD).findViewById(R.id.iv_setting).performClick();
		follow(FragmentMine.class).findViewById(R.id.tv_mine_setting).performClick();
		return follow(SettingActivity.class);
	}

	/**
	 * Clears the field, then inserts each code point at the cursor one at a time, so input filters
	 * and text watchers see single keystrokes; an emoji goes in as one two-char surrogate pair,
	 * not as two halves.
	 */
	private static void type(Activity screen, int id, String keys) {
		EditText field = (EditText) screen.findViewById(id);
		field.setText("");
		keys.codePoints().forEach(c -> field.getText().insert(field.getSelectionEnd(), new String(Character.toChars(c))));
	}

	/** The view that shows the given text (for rows that have no id). */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Push and sound choices are kept per phone; the push receiver follows them. */
	@Test
	public void pushAndSoundChoicesAreKeptAndFollowed() {
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.rb_no).performClick();
		setting.findViewById(R.id.rb_vibrate).performClick();
		// The choices are stored in a preferences file named after the logged-in phone; the
		// clerk's file stays empty, so they are not shared between users.
		assertFalse(app.getSharedPreferences(MASTER, Context.MODE_PRIVATE).getBoolean("isPush", true));
		assertTrue(app.getSharedPreferences(CLERK, Context.MODE_PRIVATE).getAll().isEmpty());
		// With push switched off, the receiver shows no notification for this message.
		push("mddy_collection", "7001", MASTER);
		assertNull(notification(7001));

		// A fresh settings screen reads the stored choices back into its radio buttons.
		setting = launch(SettingActivity.class, new Intent());
		assertTrue(((RadioButton) setting.findViewById(R.id.rb_no)).isChecked());
		assertTrue(((RadioButton) setting.findViewById(R.id.rb_vibrate)).isChecked());
		setting.findViewById(R.id.rb_yes).performClick();
		push("mddy_neworder", "7002", MASTER);
		Notification n = notification(7002);
		// With vibrate chosen, the notification uses only the default vibration and carries no
		// sound.
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		assertNull(n.sound);
	}

	/** Logout ends the session, forgets the password and shows login; the old session stays refused. */
	@Test
	public void logoutEndsTheSession() {
		SettingActivity setting = openSettings();
		// Waits until the server holds this phone's push target, so that logout has something to
		// clear.
		waitFor(() -> backend.shop.clerk(MASTER).pushTarget.startsWith("cid:"));
		// The session cookie is saved so that it can be replayed after logout.
		String cookie = prefs().getString(Constant.COOKIE, "");
		setting.findViewById(R.id.rl_exit).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(setting.getString(R.string.confirm_if_exit), ((TextView) confirm.findViewById(R.id.tv_number)).getText().toString());
		confirm.findViewById(R.id.bt_confirm).performClick();
		follow(LoginActivity.class);
		assertEquals(setting.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		assertTrue(setting.isFinishing());
		assertFalse(prefs().contains(Constant.PWD));
		// Logout also clears the push target on the server, so no further push reaches this phone.
		assertEquals("", backend.shop.clerk(MASTER).pushTarget);

		// a later request with the old session: refused, and the app cannot log in again by itself
		prefs().edit().putString(Constant.COOKIE, cookie).commit();
		// With the old cookie put back, the submit fails; the empty feedback list shows that the
		// server refused it, and since the password is gone the app has nothing to log in with
		// again.
		SuggestionActivity suggestion = launch(SuggestionActivity.class, new Intent());
		type(suggestion, R.id.suggestion_content, "还在吗");
		suggestion.findViewById(R.id.iv_header_right).performClick();
		waitFor(() -> suggestion.getString(R.string.submit_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.shop.feedback.isEmpty());
	}

	/** The old password is checked by the server, bad new ones never leave the phone; then only
	 * the new one logs in. */
	@Test
	public void changePassword() {
		// The change-password row has no id, so it is found by its text.
		withText(openSettings().getWindow().getDecorView(), "修改密码").performClick();
		ChangePwdActivity change = follow(ChangePwdActivity.class);
		String stored = backend.shop.clerk(MASTER).stored;
		// Mismatched new passwords and a five-character password are both refused with a toast
		// right after the click, so neither reaches the server.
		String[][] refused = { { MASTER_PWD, "abc123", "abc124", "新密码输入不一致，请重新输入" },
				{ MASTER_PWD, "12345", "12345", change.getString(R.string.pwd_wrong) } };
		for (String[] r : refused) {
			type(change, R.id.et_change_oldPwd, r[0]);
			type(change, R.id.et_change_pwd1, r[1]);
			type(change, R.id.et_change_pwd2, r[2]);
			change.findViewById(R.id.bt_commit).performClick();
			assertEquals(r[3], ShadowToast.getTextOfLatestToast());
		}
		// A wrong old password is refused only by the server, hence the wait; the stored hash
		// stays unchanged.
		type(change, R.id.et_change_oldPwd, "000000");
		type(change, R.id.et_change_pwd1, "abc123");
		type(change, R.id.et_change_pwd2, "abc123");
		change.findViewById(R.id.bt_commit).performClick();
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(stored, backend.shop.clerk(MASTER).stored);

		// The new-password fields still hold "abc123" from the refused attempt, so only the old
		// password is retyped.
		type(change, R.id.et_change_oldPwd, MASTER_PWD);
		change.findViewById(R.id.bt_commit).performClick();
		waitFor(change::isFinishing);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		// The phone keeps the password in the stub's stored form, not as the typed text.
		assertEquals(CourierBackend.stored("abc123"), prefs().getString(Constant.PWD, ""));

		// After the change, the old password is refused and only the new one leads to the home
		// screen.
		LoginActivity login = launch(LoginActivity.class, new Intent());
		type(login, R.id.et_phone, MASTER);
		type(login, R.id.et_verify, MASTER_PWD);
		login.findViewById(R.id.bt_next).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.et_verify, "abc123");
		login.findViewById(R.id.bt_next).performClick();
		waitFor(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			return i != null && HomeActivity.class.getName().equals(i.getComponent().getClassName());
		});
	}

	/** Feedback text reaches the server without emoji; empty text is refused on the phone. */
	@Test
	public void feedback() {
		openSettings().findViewById(R.id.rl_suggestion).performClick();
		SuggestionActivity suggestion = follow(SuggestionActivity.class);
		View send = suggestion.findViewById(R.id.iv_header_right);
		// Text made only of spaces counts as empty and is refused on the phone.
		type(suggestion, R.id.suggestion_content, "  ");
		send.performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

		// The emoji is typed as a surrogate pair, and the field's filter drops it before anything
		// is sent.
		type(suggestion, R.id.suggestion_content, "送得很快\uD83D\uDE00，谢谢");
		assertEquals("送得很快，谢谢", ((EditText) suggestion.findViewById(R.id.suggestion_content)).getText().toString());
		send.performClick();
		waitFor(suggestion::isFinishing);
		assertEquals(suggestion.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
		assertEquals("[送得很快，谢谢]", backend.shop.feedback.toString());
	}

	/** The version, "newest", the update dialog that downloads through DownloadServiceSJ, the
	 * terms page. */
	@Test
	public void aboutChecksTheVersion() throws Exception {
		openSettings().findViewById(R.id.rl_about).performClick();
		AboutActivity about = follow(AboutActivity.class);
		assertEquals("当前版本：1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		// The waiting dialog stays up while the version check runs; the check button is pressed
		// only after it closes.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		about.findViewById(R.id.tv_check_version).performClick();
		// When the server reports the installed version, the check says this is the newest one.
		assertEquals(about.getString(R.string.version_newest), ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.tv_provision).performClick();
		WebView page = (WebView) follow(PrivisionAndPrivateActivity.class).findViewById(R.id.webview);
		assertEquals(backend.url() + "/phone/mddy/toBusinessPolicy.htm", shadowOf(page).getLastLoadedUrl());

		// an answer without a download address is a failed check: the waiting dialog closes and says so
		backend.shop.downloadUrl = null;
		// A fresh about screen runs the check again, this time with the download address missing
		// from the answer.
		AboutActivity none = launch(AboutActivity.class, new Intent());
		Dialog waiting = ShadowDialog.getLatestDialog();
		waitFor(() -> !waiting.isShowing());
		assertEquals(none.getString(R.string.check_fail), ShadowToast.getTextOfLatestToast());

		backend.shop.version = "1.0.1";
		backend.shop.downloadUrl = "/phone/mddy/downloadApk.htm?version=1.0.1";
		AboutActivity again = launch(AboutActivity.class, new Intent());
		// A newer server version shows the new-version mark once the check returns.
		waitFor(() -> again.findViewById(R.id.iv_new).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.tv_check_version).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("更新", ((TextView) update.findViewById(R.id.bt_confirm)).getText().toString());
		update.findViewById(R.id.bt_confirm).performClick();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadServiceSJ.class.getName(), download.getComponent().getClassName());
		// The service gets the full URL: the back end's base address followed by the download
		// path.
		assertEquals(backend.url() + backend.shop.downloadUrl, download.getStringExtra("URL"));
		assertTrue(again.isFinishing());

		// the new version is not on the server yet: its "not found" page is no download, the service tries again
		backend.shop.apk = null;
		// Clears the started activities so that the null check below sees only what the service
		// starts.
		shadowOf(app).clearNextStartedActivities();
		// Robolectric does not run started services, so the service is built and given the intent
		// here.
		Robolectric.buildService(DownloadServiceSJ.class, download).create().startCommand(0, 1);
		// Waits 1.5 s of wall time while the apk is missing; no install screen may be started
		// during that time.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(app).getNextStartedActivity());
		backend.shop.apk = "1.0.1".getBytes();
		Intent[] install = new Intent[1];
		// The array slot carries the started intent out of the lambda; once the apk exists, a
		// retry of the service starts the install screen with the downloaded file.
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		File apk = new File(install[0].getData().getPath());
		try {
			assertEquals("1.0.1", new String(Files.readAllBytes(apk.toPath())));
		} finally {
			// Deletes the downloaded file even when the check fails, so it does not remain for
			// later runs.
			apk.delete();
		}
	}

	/** Sends a pass-through message as the push service hands it to the app. */
	private void push(String type, String id, String userTel) {
		// Builds the payload the way the push service delivers it, with custom_content nested as a
		// JSON string; the phoneId is read from the stored preferences.
		try {
			JSONObject custom = new JSONObject().put("type", type).put("id", id).put("userTel", userTel)
					.put("phoneId", prefs().getString(Constant.PHONE_ID, "")).put("notifyType", "1")
					.put("downloadUrl", backend.url() + "/phone/mddy/downloadApk.htm");
			JSONObject payload = new JSONObject().put("title", "标题" + id).put("description", "内容" + id)
					.put("custom_content", custom.toString());
			// Setting the package limits the broadcast to this app's receiver; action 10001 marks
			// the broadcast as pass-through data.
			app.sendBroadcast(new Intent("com.igexin.sdk.action.brivorix").setPackage(app.getPackageName())
					.putExtra("action", 10001).putExtra("payload", payload.toString().getBytes("UTF-8"))
					.putExtra("taskid", "t" + id).putExtra("messageid", "m" + id));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Runs the main looper until idle so the receiver has handled the message before push
		// returns, and callers can check notifications at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Each pass-through type shows its notification opening the right screen; the client id
	 * reaches the server. */
	@Test
	public void pushMessages() {
		startLoggedIn(MASTER, MASTER_PWD);
		// The client id that the push SDK stored must reach the server as "cid:" followed by that
		// id.
		String cid = app.getSharedPreferences("getui", Context.MODE_PRIVATE).getString("clientid", "");
		waitFor(() -> backend.shop.clerk(MASTER).pushTarget.equals("cid:" + cid));

		// Each row gives the message type, the screen the notification opens, the extra that tells
		// it which state to show, and that extra's value.
		Object[][] cases = { { "mddy_neworder", WaybillDetailActivity.class, "waybillStatus", "dailanshou" },
				{ "mddy_collection", HandOverWaybillDetailActivity.class, "waybillStatus", "daiqianshou" },
				{ "mddy_normalend", FinishedWaybillDetailActivity.class, Constant.STATE, "已完成" },
				{ "mddy_cacelend", DealWaybillActivity.class, Constant.STATE, "已取消" },
				{ "mddy_rejectend", RejectedDealWaybillActivity.class, Constant.STATE, "已拒收" } };
		for (int i = 0; i < cases.length; i++) {
			// The same id serves as the notification id and as the waybill key that the opened
			// screen receives, e.g. 1003 for the third case.
			String id = String.valueOf(1001 + i);
			push((String) cases[i][0], id, MASTER);
			Notification n = notification(1001 + i);
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(((Class<?>) cases[i][1]).getName(), open.getComponent().getClassName());
			assertEquals(cases[i][3], open.getStringExtra((String) cases[i][2]));
			assertEquals(id, open.getStringExtra(Constant.WAYBILL_KEY));
			// Only a new order plays the app's raw alarm sound with defaults of 0; every other
			// type uses the default sound.
			assertEquals(i == 0 ? Uri.parse("android.resource://com.brivorix/" + R.raw.alarm) : null, n.sound);
			assertEquals(i == 0 ? 0 : Notification.DEFAULT_SOUND, n.defaults);
		}
		push("mddy_appnotify", "2001", MASTER);
		Intent open = shadowOf(notification(2001).contentIntent).getSavedIntent();
		assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2001", open.getStringExtra("messageId"));
		assertTrue(open.getBooleanExtra("isSystem", false));

		push("mddy_needUpgrade", "3001", MASTER);
		assertEquals("1", Constant.needUpgrade);
		assertEquals(backend.url() + "/phone/mddy/downloadApk.htm", Constant.downLoadUrl);

		// a message for another clerk is dropped
		push("mddy_logout", "4001", CLERK);
		// A logout for another phone starts nothing; the five waybill notifications and the
		// message notification remain, and the upgrade message added none.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(6, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		push("mddy_logout", "4002", MASTER);
		// A logout for this phone opens login in a new task, clearing the screens above it, and
		// cancels every notification.
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("mddy_logout", false));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// Starting login with that intent removes the stored password.
		launch(LoginActivity.class, login);
		assertEquals("", prefs().getString(Constant.PWD, ""));
	}

	/** The debug screen shows the about layout and prints its extras. */
	@Test
	public void testScreenPrintsItsExtras() {
		// System.out is swapped for a buffer so the printed extras can be read, and it is restored
		// in finally even if the launch throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		TestActivity screen;
		try {
			screen = launch(TestActivity.class, new Intent().putExtra(Constant.STATE, "已完成").putExtra("STATUS", "finished")
					.putExtra("waybillId", "1008"));
		} finally {
			System.setOut(out);
		}
		// The extras are printed as state, status and waybill id joined by "-----".
		assertTrue(printed.toString().contains("已完成-----finished-----1008"));
		// tv_version exists on this screen because it uses the about layout.
		assertTrue(screen.findViewById(R.id.tv_version) != null);
	}
}
