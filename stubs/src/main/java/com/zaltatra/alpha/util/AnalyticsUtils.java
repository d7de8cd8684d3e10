// Plain stand-in for the outside analytics service: events and caught exceptions only go to the log.
package com.zaltatra.alpha.util;

import android.content.Context;
import android.util.Log;

public class AnalyticsUtils {

	private static final String TAG = "AnalyticsUtils";

	public static void trackEvent(Context context, String category, String action, String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	public static void reportCaughtException(Throwable e, Context context) {
		Log.w(TAG, "caught exception", e);
	}

	/** The app's store web page. */
	public static String getShareUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}
}
