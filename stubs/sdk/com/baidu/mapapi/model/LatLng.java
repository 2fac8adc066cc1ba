/*
 * Stand-in for the Baidu map SDK's LatLng, written from this app's calls, because the real SDK runs
 * on native libraries and Baidu's servers. A point in degrees.
 */
package com.baidu.mapapi.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
