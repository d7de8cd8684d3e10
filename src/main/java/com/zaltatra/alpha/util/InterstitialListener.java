/*
 * Shows an interstitial ad as soon as it finishes loading, by holding the ad it was built with and
 * calling show() from the load callback.
 */
package com.zaltatra.alpha.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialListener extends AdListener
{
   private final InterstitialAd mInterstitial;

   public InterstitialListener(InterstitialAd mInterstitial)
   {
      this.mInterstitial = mInterstitial;
   }

   @Override
   public void onAdLoaded()
   {
      super.onAdLoaded();
      mInterstitial.show();
   }
}
