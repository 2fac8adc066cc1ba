/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor, written from this app's calls, because the real
 * SDK runs on native libraries and Baidu's servers. It keeps the drawable resource id of the icon.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
