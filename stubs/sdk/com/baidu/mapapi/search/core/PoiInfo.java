/*
 * Stand-in for the Baidu search SDK's PoiInfo, written from this app's calls, because the real SDK
 * runs on Baidu's servers. A named place near a reverse-geocoded point.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String address;
	public LatLng location;
}
