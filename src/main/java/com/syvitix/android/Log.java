package com.syvitix.android;

/**
 * The app's log calls, passed on to android.util.Log.
 */
public final class Log {
	private Log(){}

	public static void d(String tag, String msg){
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg){
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg){
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, Throwable x){
		android.util.Log.w(tag, x);
	}

	public static void e(String tag, String msg){
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable x){
		android.util.Log.e(tag, msg, x);
	}
}
