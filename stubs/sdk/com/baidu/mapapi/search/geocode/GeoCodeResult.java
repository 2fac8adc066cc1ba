/*
 * Stand-in for the Baidu search SDK's GeoCodeResult, written from this app's calls, because the real
 * SDK runs on Baidu's servers. The app never asks for a forward geocode, so none is ever made.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
	private GeoCodeResult() {
	}
}
