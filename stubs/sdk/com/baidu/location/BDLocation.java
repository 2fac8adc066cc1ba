/*
 * Stand-in for the Baidu location SDK's BDLocation, written from this app's calls, because the real
 * SDK runs on native libraries and Baidu's servers. It carries a fix taken from Android's
 * LocationManager, unchanged (no datum shift: the map and search stand-ins use the same coordinates).
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
