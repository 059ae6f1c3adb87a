// Stand-in for the ChartBoost Android SDK's Chartboost class (before 8.x, started from an Activity): no ad
// service. It starts with any app id and signature, caches no interstitial at any location (no fill), so
// none is ever shown and the back press is never taken by it.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
	public static void startWithAppId(Activity activity, String appId, String appSignature) {
	}

	public static void cacheInterstitial(String location) {
	}

	/** @return true when a shown interstitial took the back press; none is shown without an ad */
	public static boolean onBackPressed() {
		return false;
	}
}
