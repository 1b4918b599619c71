package com.nordadex.android.utils;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

/**
 * Holds the application context for code that has none of its own; init must run first, from
 * the Application's onCreate.
 */
public class Helper {
	private static Context context = null;

	public static void init(Context context) {
		Helper.context = context;
	}

	public static Context getContext() {
		return context;
	}

	public static void showMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The manufacturer and the model, without the manufacturer twice when the model already
	 * starts with it.
	 */
	public static String getDeviceName() {
		if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
			return Build.MODEL;
		}
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
