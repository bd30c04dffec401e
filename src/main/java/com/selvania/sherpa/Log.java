package com.selvania.sherpa;

/**
 * The app's logger: forwards to android.util.Log only while SherpaApplication.LOGGING is on. A
 * null message is logged as "null".
 */
public class Log {
	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null", because the platform logger
		// does not take a null message.
		if (SherpaApplication.LOGGING) android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (SherpaApplication.LOGGING) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (SherpaApplication.LOGGING) android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (SherpaApplication.LOGGING) android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
