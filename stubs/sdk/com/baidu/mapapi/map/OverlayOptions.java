/*
 * Stand-in for the Baidu map SDK's OverlayOptions, written from this app's calls, because the real SDK
 * runs on native libraries and Baidu's servers. Describes an Overlay for BaiduMap.addOverlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	OverlayOptions() {
	}

	abstract Overlay newOverlay();
}
