// Stand-in for the Amazon Mobile Ads AdTargetingOptions: no ad service; default options, nothing to target.
package com.amazon.device.ads;

public class AdTargetingOptions {
	public AdTargetingOptions() {
	}
}
