/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate, written from this app's calls, because the real
 * SDK runs on native libraries and Baidu's servers. A change of centre and/or zoom.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	/** null: 中心不变 */
	private final LatLng target;
	/** NaN: 缩放级别不变 */
	private final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus status) {
		return new MapStatus(target != null ? target : status.target, Float.isNaN(zoom) ? status.zoom : zoom);
	}
}
