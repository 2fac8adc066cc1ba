/*
 * Stand-in for the Baidu map SDK's BitmapDescriptorFactory, written from this app's calls, because the
 * real SDK runs on native libraries and Baidu's servers.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
