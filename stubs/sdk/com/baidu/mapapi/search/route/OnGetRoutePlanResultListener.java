/*
 * Stand-in for the Baidu search SDK's OnGetRoutePlanResultListener, written from this app's calls,
 * because the real SDK runs on Baidu's servers. RoutePlanSearch calls it on the main thread.
 */
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {
	void onGetWalkingRouteResult(WalkingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetDrivingRouteResult(DrivingRouteResult result);
}
