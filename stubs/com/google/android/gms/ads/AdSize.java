// Stand-in for the Google Play Services Ads AdSize: no ad service; only the smart banner size the app asks for.
package com.google.android.gms.ads;

public class AdSize {
	/** screen-wide banner whose height follows the screen */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
