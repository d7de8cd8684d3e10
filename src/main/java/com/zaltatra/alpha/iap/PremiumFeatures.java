package com.zaltatra.alpha.iap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Premium features: users who installed before premium existed keep them without billing.
 */
public class PremiumFeatures {

	/** 2014-06-01 00:00 UTC: installs before this date predate premium. */
	private static final long PREMIUM_RELEASE_TIME = 1401580800000L;

	/**
	 * True only when the package was first installed before premium existed and has since been
	 * updated to a version from after it. A fresh install is never old (its update time equals its
	 * install time), and no setting can change these times.
	 */
	public static boolean isOldUser(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.firstInstallTime > 0 && info.firstInstallTime < PREMIUM_RELEASE_TIME
					&& info.lastUpdateTime >= PREMIUM_RELEASE_TIME;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The billing public key. Placeholder: no real key is kept here; the billing stand-in ignores it.
	 */
	public static String constructKey() {
		return "";
	}
}
