/*
 * Supplies the three home-screen fragments to a ViewPager and makes one primary only once it is
 * attached.
 */
package com.brivorix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.brivorix.fragment.DealWaybillFragment;
import com.brivorix.fragment.HandoverWaybillFragment;
import com.brivorix.fragment.ReceiveWaybillFragment;

/**
 * 首页的三页：0待揽收，1待签收，2处理中
 */
public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

	public HomeFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 or 1 yields DealWaybillFragment.
		switch (position) {
		case 0:
			return new HandoverWaybillFragment();
		case 1:
			return new ReceiveWaybillFragment();
		default:
			return new DealWaybillFragment();
		}
	}

	@Override
	public int getCount() {
		// Must match the cases above, which cover positions 0 to 2.
		return 3;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// 各页在setUserVisibleHint(true)里加载，要用到onCreate里取的context；
		// 新页面在finishUpdate提交之前还未加入，等下一次布局时再设为当前页
		if (((Fragment) object).isAdded()) {
			super.setPrimaryItem(container, position, object);
		}
	}
}
