package com.brivorix.clerk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.AppTest;
import com.brivorix.R;
import com.brivorix.activity.AddNewClerkActivity;
import com.brivorix.activity.ClerkControlActivity;
import com.brivorix.activity.ClerkDetailActivity;
import com.brivorix.activity.HomeActivity;
import com.brivorix.activity.LoginActivity;
import com.brivorix.fragment.FragmentMine;
import com.brivorix.stub.Shop;
import com.brivorix.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ClerkTest extends AppTest {
	private ActivityController<ClerkControlActivity> control;
	private ListView lv;

	/** Logged in as the master, from the home screen's settings icon through my page to the clerk list. */
	private ClerkControlActivity openClerks() {
		HomeActivity home = startLoggedIn(MASTER, MASTER_PWD);
		home.findViewById(R.id.iv_setting).performClick();
		FragmentMine mine = follow(FragmentMine.class);
		// My page shows clerk management only to the master, so the test checks that it is visible
		// before tapping it.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.ll_mine_control).getVisibility());
		mine.findViewById(R.id.ll_mine_control).performClick();
		// The list screen is built from the intent my page started, keeping its controller for
		// later restarts.
		control = Robolectric.buildActivity(ClerkControlActivity.class, started(ClerkControlActivity.class)).setup();
		lv = (ListView) control.get().findViewById(R.id.lv_clerk);
		waitFor(() -> shownNames().equals(serverNames()));
		return control.get();
	}

	/** Waits for the app to start the screen; its intent. */
	private Intent started(Class<?> screen) {
		Intent[] i = new Intent[1];
		waitFor(() -> {
			// All the work is in the condition: each pass takes the next started intent until one
			// names the screen or none is left.
			while ((i[0] = shadowOf(app).getNextStartedActivity()) != null
					&& !i[0].getComponent().getClassName().equals(screen.getName())) {
			}
			return i[0] != null;
		});
		return i[0];
	}

	private List<String> shownNames() {
		List<String> names = new ArrayList<String>();
		// Only rows laid out as children are read, so this lists the rows on screen, not the whole
		// adapter.
		for (int p = 0; p < lv.getChildCount(); p++) {
			names.add(((TextView) lv.getChildAt(p).findViewById(R.id.tv_clerk_names)).getText().toString());
		}
		return names;
	}

	private List<String> serverNames() {
		List<String> names = new ArrayList<String>();
		for (Shop.Clerk k : backend.shop.clerks) {
			names.add(k.clerkName);
		}
		return names;
	}

	private void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags the row leftwards with a finger, then taps its revealed delete action. */
	private void swipeAndTapDelete(int position) {
		View row = lv.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f, w = lv.getWidth();
		touch(lv, MotionEvent.ACTION_DOWN, w - 20, y);
		// Moves step 40 pixels from w-60 while staying above w-300: w-60, w-100, w-140, w-180,
		// w-220 and w-260, six moves in all. The lift at w-300 then completes a 280-pixel drag
		// from the touch-down at w-20.
		for (float x = w - 60; x > w - 300; x -= 40) {
			touch(lv, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(lv, MotionEvent.ACTION_UP, w - 300, y);
		View del = row.findViewById(R.id.delete_action);
		// The revealed action must sit flush with the list's right edge, so its left edge less the
		// row's scroll is at w minus its width, within 1 pixel.
		assertEquals(w - del.getWidth(), del.getLeft() - row.getScrollX(), 1);
		// The tap at w-20 falls inside the revealed action.
		touch(lv, MotionEvent.ACTION_DOWN, w - 20, y);
		touch(lv, MotionEvent.ACTION_UP, w - 20, y);
		// One pass of waitFor idles the main looper for 100 ms, running what the tap posted.
		waitFor(() -> true);
	}

	private void confirmDialog() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals(app.getString(R.string.sure_to_delete),
				((TextView) dlg.findViewById(R.id.tv_number)).getText().toString());
		dlg.findViewById(R.id.bt_confirm).performClick();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The list shows the shop's clerks, the master with its badge. */
	@Test
	public void listShowsTheShopsClerks() {
		openClerks();
		assertEquals(List.of("王店长", "李小红"), shownNames());
		// The master's badge is shown, while a plain clerk's is INVISIBLE and keeps its space.
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.tv_master).getVisibility());
		assertEquals(View.INVISIBLE, lv.getChildAt(1).findViewById(R.id.tv_master).getVisibility());
	}

	/** A row opens the clerk's detail; delete there, confirmed, removes the clerk. */
	@Test
	public void detailShowsClerkAndDeletesIt() {
		openClerks();
		// Position 1 is the second row, the plain clerk.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		ClerkDetailActivity detail = follow(ClerkDetailActivity.class);
		TextView phone = (TextView) detail.findViewById(R.id.tv_clerk_phone_content);
		// The detail's fields fill once the server answers.
		waitFor(() -> phone.getText().toString().equals(CLERK));
		assertEquals("李小红", ((TextView) detail.findViewById(R.id.tv_clerk_name_content)).getText().toString());
		View delete = detail.findViewById(R.id.iv_header_right);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		confirmDialog();
		waitFor(detail::isFinishing);
		assertEquals(app.getString(R.string.delete_success), toast());
		assertNull(backend.shop.clerk(CLERK));
		// Cycling the list screen through stop and restart makes it load the clerks again.
		control.pause().stop().restart().resume();
		waitFor(() -> shownNames().equals(List.of("王店长")));
	}

	/** A new clerk appears in the list and can log in with the password texted to them. */
	@Test
	public void addedClerkIsListedAndLogsInWithTextedPassword() {
		openClerks().findViewById(R.id.ll_add_clerk).performClick();
		AddNewClerkActivity add = follow(AddNewClerkActivity.class);
		((EditText) add.findViewById(R.id.et_clerk_name)).setText("赵小六");
		((EditText) add.findViewById(R.id.et_clerk_phone)).setText("13800000003");
		add.findViewById(R.id.iv_add_clerk_finish).performClick();
		waitFor(add::isFinishing);
		assertEquals(app.getString(R.string.submit_success), toast());
		control.pause().stop().restart().resume();
		waitFor(() -> shownNames().equals(List.of("王店长", "李小红", "赵小六")));

		String password = backend.lastSms("13800000003");
		assertNotNull(password);
		LoginActivity login = launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.et_phone)).setText("13800000003");
		((EditText) login.findViewById(R.id.et_verify)).setText(password);
		login.findViewById(R.id.bt_next).performClick();
		started(HomeActivity.class);
		// CLERK_TYPE 2 marks a plain clerk, where the master's is 1.
		assertEquals(2, Constant.CLERK_TYPE);
		assertEquals("13800000003", prefs().getString(Constant.PHONE_NUMBER, ""));
	}

	/** Adding refusals: an empty name, a malformed mobile and a number in use, each with its message. */
	@Test
	public void addRefusesEmptyNameBadMobileAndNumberInUse() {
		openClerks().findViewById(R.id.ll_add_clerk).performClick();
		AddNewClerkActivity add = follow(AddNewClerkActivity.class);
		EditText name = (EditText) add.findViewById(R.id.et_clerk_name);
		EditText tel = (EditText) add.findViewById(R.id.et_clerk_phone);
		View finish = add.findViewById(R.id.iv_add_clerk_finish);
		// A name of spaces only counts as empty.
		name.setText("  ");
		tel.setText("13800000003");
		finish.performClick();
		assertEquals("姓名不能为空", toast());
		name.setText("赵小六");
		// Ten digits starting with 2 are not accepted as a mobile number.
		tel.setText("2380000000");
		finish.performClick();
		assertEquals("请输入正确的手机号码", toast());
		tel.setText(CLERK);
		finish.performClick();
		// This refusal comes asynchronously, so it is awaited, where the two above are checked at
		// once.
		waitFor(() -> "该手机号已被使用".equals(toast()));
		assertFalse(add.isFinishing());
		assertEquals(2, backend.shop.clerks.size());
	}

	/** Swipe a row and tap its delete action: the clerk leaves the list and the server. */
	@Test
	public void swipeDeleteRemovesClerk() {
		openClerks();
		swipeAndTapDelete(1);
		confirmDialog();
		waitFor(() -> app.getString(R.string.delete_success).equals(toast()));
		assertEquals(List.of("王店长"), shownNames());
		assertNull(backend.shop.clerk(CLERK));
	}

	/** The master cannot be deleted: no delete in its detail, a refusal on its row; a failed delete keeps the row. */
	@Test
	public void masterIsRefusedAndFailedDeleteKeepsRow() {
		openClerks();
		swipeAndTapDelete(0);
		assertEquals(app.getString(R.string.master_can_not_delete), toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A tap near the list's top-left corner, away from the revealed action, comes before the
		// next swipe.
		touch(lv, MotionEvent.ACTION_DOWN, 10, 10);
		touch(lv, MotionEvent.ACTION_UP, 10, 10);

		backend.shop.clerks.remove(backend.shop.clerk(CLERK));
		swipeAndTapDelete(1);
		confirmDialog();
		waitFor(() -> app.getString(R.string.delete_fail).equals(toast()));
		assertEquals(List.of("王店长", "李小红"), shownNames());

		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		ClerkDetailActivity detail = follow(ClerkDetailActivity.class);
		TextView phone = (TextView) detail.findViewById(R.id.tv_clerk_phone_content);
		waitFor(() -> phone.getText().toString().equals(MASTER));
		assertEquals(View.GONE, detail.findViewById(R.id.iv_header_right).getVisibility());
	}
}
