/*
 * Stand-in for the Baidu search SDK's OnGetGeoCoderResultListener, written from this app's calls,
 * because the real SDK runs on Baidu's servers. GeoCoder calls it on the main thread.
 */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
