/*
 * Follows a first start, with no saved login, from the splash screen through the welcome pager to
 * the login screen. Each earlier screen finishes as the next one opens.
 */
package com.brivorix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.brivorix.AppTest;
import com.brivorix.R;

import org.junit.Test;

public class AppStartTest extends AppTest {

	/** First start: the splash, then the welcome pages, then the login screen. */
	@Test
	public void firstStartShowsSplashThenWelcomePagesThenLogin() {
		AppStart splash = launch(AppStart.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertNotNull(splash.findViewById(R.id.iv_welcome));

		WhatsNew welcome = follow(WhatsNew.class);
		assertTrue(splash.isFinishing());
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		// The second page's image leads on, so the pager is moved there before that image is
		// tapped.
		pager.setCurrentItem(1);
		welcome.findViewById(R.id.iv_p2).performClick();

		LoginActivity login = follow(LoginActivity.class);
		assertTrue(welcome.isFinishing());
		assertFalse(login.isFinishing());
		assertNotNull(login.findViewById(R.id.bt_next));
	}
}
