/*
 * Creates Mobile Ads objects and starts loading them. getAdView configures a smart-banner AdView
 * with styling network extras, gives it full-width layout parameters and a height derived from the
 * banner size and screen density, then loads it. showInterstitial creates an interstitial,
 * attaches an InterstitialListener built around that same instance, and loads it. Both return at
 * once while the load completes asynchronously.
 */
package com.zaltatra.alpha.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.AbsListView.LayoutParams;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class AdUtils {

	public static AdView getAdView(Context context, String addUnitId) {
		
		// Styling values are passed to the AdMob network as extras on the request built below.
		Bundle adMobExtras = new Bundle();
		adMobExtras.putString("color_bg", "EEEEEE");
		adMobExtras.putString("color_bg_top", "F6F6F6");
		adMobExtras.putString("color_border", "B4B4B4");
		adMobExtras.putString("color_link", "000080");
		adMobExtras.putString("color_text", "090909");
		adMobExtras.putString("color_url", "010101");
		
		AdView adView = new AdView(context);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(addUnitId);
		
		float scale = context.getResources().getDisplayMetrics().density;
		int heightPixels = Math.round(AdSize.SMART_BANNER.getHeight() * scale);
		
		// Width fills the parent; height is the pixel value computed above.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, heightPixels);
		adView.setLayoutParams(params);
		
		// The request carries the styling extras and registers two test devices.
		AdRequest adRequest = new AdRequest.Builder()
				.addNetworkExtras(new AdMobExtras(adMobExtras))
				.addTestDevice("13DE0E97C30F69BD6E990F46B603B75C")
				.addTestDevice("BB06FD10E0D94AE2F842462E8E763EFA")
				.build();
		adView.loadAd(adRequest);
		
		return adView;
	}
	
	public static InterstitialAd showInterstitial(Context context, String interstitialId) {
		InterstitialAd interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(interstitialId);
		
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("13DE0E97C30F69BD6E990F46B603B75C")
				.addTestDevice("BB06FD10E0D94AE2F842462E8E763EFA")
				.build();
		
		// The listener is given the interstitial itself, so it can act on that instance once its
		// events arrive.
		InterstitialListener interstitialListener = new InterstitialListener(interstitial);
		interstitial.setAdListener(interstitialListener);
		interstitial.loadAd(adRequest);
		
		return interstitial;
	}
}
