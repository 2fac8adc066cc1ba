/*
 * Stand-in for the Baidu map SDK's MyLocationData, written from this app's calls, because the real SDK
 * runs on native libraries and Baidu's servers. The "my location" point shown on the map.
 */
package com.baidu.mapapi.map;

public class MyLocationData {
	public final double latitude;
	public final double longitude;
	public final float direction;

	private MyLocationData(Builder builder) {
		latitude = builder.latitude;
		longitude = builder.longitude;
		direction = builder.direction;
	}

	public static class Builder {
		private double latitude;
		private double longitude;
		private float direction;

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public Builder direction(float direction) {
			this.direction = direction;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
