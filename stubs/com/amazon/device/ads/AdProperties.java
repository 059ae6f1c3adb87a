// Stand-in for the Amazon Mobile Ads AdProperties (what a loaded ad is like); no ad service, so none is ever made.
package com.amazon.device.ads;

public class AdProperties {
	AdProperties() {
	}
}
