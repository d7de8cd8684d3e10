// Plain stand-in for the outside ad service (Google Mobile Ads): ad events; the stand-in sends none.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
