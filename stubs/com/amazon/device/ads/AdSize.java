// Stand-in for the Amazon Mobile Ads AdSize: no ad service; only the automatic banner size the app asks for.
package com.amazon.device.ads;

public class AdSize {
	/** banner size chosen from the screen */
	public static final AdSize SIZE_AUTO = new AdSize();

	private AdSize() {
	}
}
