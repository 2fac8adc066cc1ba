/*
 * Stand-in for the Baidu search SDK's WalkingRouteLine, written from this app's calls, because the
 * real SDK runs on Baidu's servers. One route; its length in metres.
 */
package com.baidu.mapapi.search.route;

public class WalkingRouteLine {
	private final int distance;

	WalkingRouteLine(int distance) {
		this.distance = distance;
	}

	public int getDistance() {
		return distance;
	}
}
