/*
 * Stand-in for the Baidu location SDK's BDLocationListener, written from this app's calls, because
 * the real SDK runs on native libraries and Baidu's servers. LocationClient calls it on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
