/*
 * Stand-in for the Baidu search SDK's PlanNode, written from this app's calls, because the real SDK
 * runs on Baidu's servers. One end of a route, given as a point.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {
	final LatLng location;

	private PlanNode(LatLng location) {
		this.location = location;
	}

	public static PlanNode withLocation(LatLng location) {
		return new PlanNode(location);
	}
}
