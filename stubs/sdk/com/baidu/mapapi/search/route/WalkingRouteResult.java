/*
 * Stand-in for the Baidu search SDK's WalkingRouteResult, written from this app's calls, because the
 * real SDK runs on Baidu's servers. Computed from the two ends: one route line whose distance is the
 * great-circle distance between them in whole metres; RESULT_NOT_FOUND with no lines when an end lies
 * outside the area covered (see SearchResult). Ends given as points are never ambiguous, so there is
 * no address suggestion.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteResult extends SearchResult {
	private static final double EARTH_RADIUS = 6371008.8;

	private final List<WalkingRouteLine> routeLines = new ArrayList<WalkingRouteLine>();

	WalkingRouteResult(LatLng from, LatLng to) {
		super(covered(from) && covered(to) ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND);
		if (error == ERRORNO.NO_ERROR) {
			// Straight-line length, unlike Baidu's, which follows streets and is never shorter.
			routeLines.add(new WalkingRouteLine((int) Math.round(distance(from, to))));
		}
	}

	/** 球面大圆距离（米） */
	private static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public List<WalkingRouteLine> getRouteLines() {
		return routeLines;
	}

	public Object getSuggestAddrInfo() {
		return null;
	}
}
