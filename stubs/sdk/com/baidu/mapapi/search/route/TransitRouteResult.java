/*
 * Stand-in for the Baidu search SDK's TransitRouteResult, written from this app's calls, because the
 * real SDK runs on Baidu's servers. The app only plans walking routes, so none is ever made.
 */
package com.baidu.mapapi.search.route;

public class TransitRouteResult {
	private TransitRouteResult() {
	}
}
