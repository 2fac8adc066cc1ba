/*
 * Stand-in for the Baidu map SDK's MyLocationConfiguration, written from this app's calls, because the
 * real SDK runs on native libraries and Baidu's servers. It says how the "my location" point is drawn;
 * the stand-in map draws nothing, so the settings are not kept.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		FOLLOWING
	}

	public MyLocationConfiguration(LocationMode locationMode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
