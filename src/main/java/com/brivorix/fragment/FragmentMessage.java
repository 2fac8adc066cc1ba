/*
 * Shows a two-page message center: a ViewPager holding a system-message list and an order-message
 * list, two tab labels above it, and a half-screen-wide underline that slides under the selected
 * tab. onCreate wires the title bar, the tabs, the underline and the pager. Tapping a tab moves
 * the pager, and every page change, by tap or by swipe, animates the underline from the previous
 * index to the new one. currIndex is the state these share, recording which tab the underline
 * currently sits under.
 */
package com.brivorix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.aplication.XApplication;

/**
 * 消息中心（从“我的”页打开）：系统消息和订单消息两页，标签上的未读数由MessageListFragment更新
 */
public class FragmentMessage extends FragmentActivity implements OnClickListener {
	/** 标签，MessageListFragment写入未读数 */
	public static TextView mTvSystemMsg, mTvOrderMsg;
	private ImageView ivBack;
	private TextView tvTitle;
	private ImageView ivBottomLine;
	private ViewPager mPager;
	/** 下划线宽度（半屏） */
	private int lineWidth;
	private int currIndex = 0;
	/**
	 * Both pages are created once with the activity, and the adapter returns these same instances,
	 * so page 0 is the system list and page 1 the order list, matching the indexes onClick passes
	 * to the pager.
	 */
	private Fragment[] pages = new Fragment[] { MessageListFragment.newInstance("system"),
			MessageListFragment.newInstance("order") };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XApplication.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_message);
		ivBack = (ImageView) findViewById(R.id.fragment_message_title).findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.fragment_message_title).findViewById(R.id.tv_title);
		tvTitle.setText("消息中心");
		ivBack.setOnClickListener(this);
		mTvSystemMsg = (TextView) findViewById(R.id.tv_system_message);
		mTvOrderMsg = (TextView) findViewById(R.id.tv_order_message);
		mTvSystemMsg.setText(getString(R.string.system_message));
		mTvOrderMsg.setText(getString(R.string.order_message));
		mTvSystemMsg.setOnClickListener(this);
		mTvOrderMsg.setOnClickListener(this);

		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// Two tabs share the screen width, so the underline is half of it; on a 1080 px screen
		// lineWidth is 540 and the underline for page 1 starts at x = 540.
		lineWidth = getResources().getDisplayMetrics().widthPixels / 2;
		ivBottomLine.getLayoutParams().width = lineWidth;

		mPager = (ViewPager) findViewById(R.id.vp_message);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The animation runs from the old tab's x to the new one's: going from page 0 to
				// page 1 on a 1080 px screen moves 0 → 540. currIndex is updated only after this
				// line because the start point needs the old value.
				Animation animation = new TranslateAnimation(currIndex * lineWidth, position * lineWidth, 0, 0);
				currIndex = position;
				// fillAfter keeps the line at its end position; a TranslateAnimation does not move
				// the view's layout, so without it the line would jump back to x = 0.
				animation.setFillAfter(true);
				animation.setDuration(200);
				ivBottomLine.startAnimation(animation);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_system_message:
			mPager.setCurrentItem(0);
			break;
		case R.id.tv_order_message:
			mPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
}
