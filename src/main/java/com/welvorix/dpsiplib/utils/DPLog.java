package com.welvorix.dpsiplib.utils;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag.
 */
public class DPLog {
	private static final String TAG = "DPSipLib";
	private static boolean logPrint = true;

	public static boolean getLogPrint() {
		return logPrint;
	}

	public static void println(String msg) {
		print(Log.DEBUG, msg);
	}

	public static void print(int level, String msg) {
		if (logPrint) {
			Log.println(level, TAG, msg);
		}
	}
}
