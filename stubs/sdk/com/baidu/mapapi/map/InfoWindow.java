/*
 * Stand-in for the Baidu map SDK's InfoWindow, written from this app's calls, because the real SDK
 * runs on native libraries and Baidu's servers. DragInputAddressActivity only declares a field of
 * this type and never makes one.
 */
package com.baidu.mapapi.map;

public class InfoWindow {
	private InfoWindow() {
	}
}
