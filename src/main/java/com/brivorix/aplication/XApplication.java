/*
 * Application singleton. onCreate publishes itself in instance and starts a high-accuracy location
 * client whose listener writes coordinates into Constant.lat and Constant.lon. It also keeps a
 * list of registered activities so that exit can finish them together; screens register in their
 * own onCreate.
 */
package com.brivorix.aplication;

import android.app.Activity;
import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brivorix.utils.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用类：登记打开的界面以便一起关闭，并用全局定位客户端更新 Constant.lat / Constant.lon。
 */
public class XApplication extends Application {
	/**
	 * Set in onCreate; reading it before the application is created gives null.
	 */
	public static XApplication instance;
	public LocationClient mLocationClient;
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// Coordinates come in the bd09ll system, the one the map SDK uses when these values are
		// passed back for geocoding.
		option.setCoorType("bd09ll");
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// A null fix leaves the previous coordinates in place.
				if (location != null) {
					Constant.lat = location.getLatitude();
					Constant.lon = location.getLongitude();
				}
			}
		});
		mLocationClient.start();
		// Asks for a fix right away after starting.
		mLocationClient.requestLocation();
	}

	/** 登记界面，重复登记只记一次 */
	public void addActivity(Activity activity) {
		// contains compares with equals, which for activities means the same instance.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** 关闭所有登记过且还在的界面；不结束进程，下载服务继续运行 */
	public void exit() {
		for (Activity activity : activities) {
			// Activities already finishing or destroyed are skipped.
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
