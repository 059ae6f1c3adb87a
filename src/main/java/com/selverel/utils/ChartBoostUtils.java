/*
 * Thin static wrappers over the ChartBoost SDK. setupAd starts the SDK with the id and signature
 * read from AppKeys.getShared(); registerLocation and tryOnBackPressed pass their work straight to
 * the SDK.
 */
package com.selverel.utils;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

/** Interstitial ads at named locations, through the ChartBoost SDK with the app id and signature of AppKeys. */
public class ChartBoostUtils {

	public static void setupAd(Activity activity) {
		Chartboost.startWithAppId(activity, AppKeys.getShared().chartboostAppId, AppKeys.getShared().chartboostAppSignature);
	}

	/** Caches an interstitial for the location, so it can be shown there later. */
	public static void registerLocation(String location) {
		Chartboost.cacheInterstitial(location);
	}

	/** @return true when back closed a shown interstitial */
	public static boolean tryOnBackPressed() {
		return Chartboost.onBackPressed();
	}
}
