/*
 * Stand-in for the Baidu location SDK's LocationClientOption, written from this app's calls, because
 * the real SDK runs on native libraries and Baidu's servers. Only setOpenGps changes what the stand-in
 * does (whether the GPS provider is read besides the network one); the other settings are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode mode = LocationMode.Hight_Accuracy;
	String coorType;
	int scanSpan;
	boolean needAddress;
	boolean openGps;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}
}
