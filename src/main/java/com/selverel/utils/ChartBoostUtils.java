package com.selverel.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Interstitial ads at named locations. No interstitial SDK is linked into this build: setup and
 * locations are only logged, nothing is ever cached, so no interstitial is ever shown.
 */
public class ChartBoostUtils {
	static final String TAG = "ChartBoostUtils";

	public static void setupAd(Activity activity) {
		Log.d(TAG, "No interstitial service for " + activity.getClass().getSimpleName());
	}

	public static void registerLocation(String location) {
		Log.d(TAG, "Nothing to cache for location " + location);
	}

	/** @return true when back closed a shown interstitial; none is ever shown without an ad service */
	public static boolean tryOnBackPressed() {
		return false;
	}
}
