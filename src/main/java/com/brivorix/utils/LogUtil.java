/*
 * Writes debug-level messages to logcat under one tag, only while Constant.controlPrint is true.
 */
package com.brivorix.utils;

import android.util.Log;

/**
 * 调试日志，Constant.controlPrint 为 false 时不输出。
 */
public class LogUtil {
	private static final String TAG = "brivorix";

	public static void d(String msg) {
		if (Constant.controlPrint) {
			Log.d(TAG, String.valueOf(msg));
		}
	}
}
