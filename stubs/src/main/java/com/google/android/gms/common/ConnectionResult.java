// Plain stand-in for the outside Google Play services library: the result codes callers compare.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
