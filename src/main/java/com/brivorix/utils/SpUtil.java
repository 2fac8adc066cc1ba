/*
 * Thin wrapper over private SharedPreferences files, reached through a lazily created singleton.
 * The caller first obtains a preferences file by name, then reads or writes string and boolean
 * keys in it. Each write uses commit, so it reaches storage before the method returns.
 */
package com.brivorix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写（单例）。
 */
public class SpUtil {
	private static SpUtil instance;

	public static synchronized SpUtil getInstance() {
		if (instance == null) {
			instance = new SpUtil();
		}
		return instance;
	}

	public SharedPreferences getSharePerference(String name, Context ctx) {
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getStringSharedPerference(SharedPreferences sp, String key, String def) {
		return sp.getString(key, def);
	}

	public void setStringSharedPerference(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public boolean getBooleanSharedPerference(SharedPreferences sp, String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public void setBooleanSharedPerference(SharedPreferences sp, String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
