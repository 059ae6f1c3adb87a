// Stand-in for the Google Play Services Ads banner listener (pre-v20 callbacks); no ad service: a banner's
// listener only ever hears onAdFailedToLoad with a no-fill code.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
