/*
 * Writes info-level messages to logcat under one tag, only while Constant.controlPrint is true.
 */
package com.brivorix.utils;

import android.util.Log;

/**
 * 调试日志，Constant.controlPrint 为 false 时不输出。
 */
public class LogUtils {
	private static final String TAG = "brivorix";

	public static void i(String msg) {
		if (Constant.controlPrint) {
			Log.i(TAG, String.valueOf(msg));
		}
	}
}
