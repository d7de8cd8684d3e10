// Plain stand-in for the outside Google Play services library: reports the services available, so
// the app's ad code runs on the ad stand-in.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
