/*
 * Stand-in for the Baidu map SDK's MapView, written from this app's calls, because the real SDK runs
 * on native libraries and Baidu's servers. A plain FrameLayout (inflated from layouts by the tag
 * com.baidu.mapapi.map.MapView) that draws no tiles; its BaiduMap keeps what the app puts on the map,
 * and dragging a finger across the view moves the map's centre.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** 不画缩放按钮，无需处理 */
	public void showZoomControls(boolean show) {
	}

	/** 不画地图，暂停和恢复无需处理 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.destroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		map.onTouch(event);
		return true;
	}
}
