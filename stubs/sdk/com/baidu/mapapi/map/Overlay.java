/*
 * Stand-in for the Baidu map SDK's Overlay, written from this app's calls, because the real SDK runs
 * on native libraries and Baidu's servers. Something BaiduMap.addOverlay has put on the map.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
	Overlay() {
	}
}
