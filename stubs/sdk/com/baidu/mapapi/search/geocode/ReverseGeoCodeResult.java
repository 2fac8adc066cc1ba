/*
 * Stand-in for the Baidu search SDK's ReverseGeoCodeResult, written from this app's calls, because the
 * real SDK runs on Baidu's servers. Computed from the requested point: the address is the point's
 * coordinates written out, and the nearby places are four points 50, 100, 150 and 200 metres to the
 * north, east, south and west (nearest first), each named by the point's address with its direction
 * and distance from it.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReverseGeoCodeResult extends SearchResult {
	private static final double EARTH_RADIUS = 6371008.8;
	private static final String[] DIRECTIONS = { "北", "东", "南", "西" };

	private final String address;
	private final List<PoiInfo> poiList;

	ReverseGeoCodeResult(LatLng point) {
		super(covered(point) ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND);
		if (error != ERRORNO.NO_ERROR) {
			address = "";
			poiList = null;
			return;
		}
		address = addressOf(point);
		poiList = new ArrayList<PoiInfo>();
		for (int i = 0; i < DIRECTIONS.length; i++) {
			int metres = 50 * (i + 1);
			double bearing = Math.toRadians(90 * i);
			double lat = point.latitude + Math.toDegrees(metres * Math.cos(bearing) / EARTH_RADIUS);
			double lon = point.longitude
					+ Math.toDegrees(metres * Math.sin(bearing) / (EARTH_RADIUS * Math.cos(Math.toRadians(point.latitude))));
			PoiInfo poi = new PoiInfo();
			poi.location = new LatLng(lat, lon);
			poi.name = address + " " + DIRECTIONS[i] + metres + "米处";
			poi.address = addressOf(poi.location);
			poiList.add(poi);
		}
	}

	private static String addressOf(LatLng point) {
		return String.format(Locale.US, "北纬%.5f 东经%.5f", point.latitude, point.longitude);
	}

	public String getAddress() {
		return address;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
