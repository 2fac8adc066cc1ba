/*
 * Stand-in for the Baidu search SDK's SearchResult, written from this app's calls, because the real
 * SDK runs on Baidu's servers. The results are computed from the request's own points; Baidu's data
 * covers China, so a point outside China's bounding box (such as 0,0, which the app's server uses for
 * "unknown") finds nothing.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class SearchResult {
	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR
	}

	public final ERRORNO error;

	protected SearchResult(ERRORNO error) {
		this.error = error;
	}

	protected static boolean covered(LatLng point) {
		return point.latitude >= 3.86 && point.latitude <= 53.56 && point.longitude >= 73.66 && point.longitude <= 135.05;
	}
}
