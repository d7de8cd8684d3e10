// Plain stand-in for the outside ad service (Google Mobile Ads): a request that nothing sends.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public Builder addNetworkExtras(AdMobExtras extras) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
