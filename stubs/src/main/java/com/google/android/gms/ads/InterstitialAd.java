// Plain stand-in for the outside ad service (Google Mobile Ads): an interstitial that never loads,
// so its listener never hears onAdLoaded and nothing is ever shown (a request is only logged); the app's flow goes on as is.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest adRequest) {
		Log.i("InterstitialAd", "interstitial requested (stand-in: never loads)");
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
