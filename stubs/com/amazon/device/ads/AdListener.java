// Stand-in for the Amazon Mobile Ads (pre-5.x) banner listener; no ad service: it only ever hears
// onAdFailedToLoad with a no-fill error.
package com.amazon.device.ads;

public interface AdListener {
	void onAdLoaded(AdLayout adLayout, AdProperties adProperties);

	void onAdFailedToLoad(AdLayout adLayout, AdError adError);

	void onAdExpanded(AdLayout adLayout);

	void onAdCollapsed(AdLayout adLayout);
}
