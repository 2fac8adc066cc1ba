/*
 * Shows a full-screen, two-page welcome pager. The button on the second page calls goOn, which
 * opens the home screen when a phone number and password are saved and the login screen otherwise,
 * then finishes this page. Reaching the last page plays an entry animation on that button.
 */
package com.brivorix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页（首次启动或版本更新后由AppStart打开），最后一页的按钮进入首页或登录页
 */
public class WhatsNew extends Activity {
	private ViewPager mViewPager;
	/** 两页欢迎图 */
	private List<View> views = new ArrayList<View>();
	/** 立即体验 */
	private ImageView ivStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.whatsnew_viewpager);
		XApplication.instance.addActivity(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Both pages are inflated once up front and kept in views; the adapter adds and removes
		// these same View objects.
		views.add(inflater.inflate(R.layout.whats1, null));
		View last = inflater.inflate(R.layout.whats2, null);
		views.add(last);
		// The button lives inside the last page's layout, so it is looked up there and not in the
		// activity's content view.
		ivStart = (ImageView) last.findViewById(R.id.iv_p2);
		ivStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goOn();
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is its own key, because instantiateItem returns the View it added.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// destroyItem removes this same View, so the instance can be added again when the
				// page comes back.
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 到最后一页时按钮做一次进场动画
				if (position == views.size() - 1) {
					// Runs each time the last page is selected, so swiping back and forth replays
					// the animation.
					ivStart.startAnimation(AnimationUtils.loadAnimation(WhatsNew.this, R.anim.what_new));
				}
			}
		});
	}

	/**
	 * 与AppStart相同：已保存账号密码则进首页，否则进登录页
	 */
	private void goOn() {
		SharedPreferences sp = getSharedPreferences("jwsjdata", MODE_PRIVATE);
		Intent intent;
		// Both PHONE_NUMBER and PASSWORD must be non-empty; if either is blank, the user goes to
		// login.
		if (!TextUtils.isEmpty(sp.getString("PHONE_NUMBER", ""))
				&& !TextUtils.isEmpty(sp.getString("PASSWORD", ""))) {
			intent = new Intent(this, HomeActivity.class).putExtra("SHOW_UPDATE", true);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		// Finished so that Back does not return to the welcome pages.
		finish();
	}
}
