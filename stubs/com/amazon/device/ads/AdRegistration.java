// Stand-in for the Amazon Mobile Ads AdRegistration: no ad service, so there is nothing to register the app key
// with and nothing to log or test.
package com.amazon.device.ads;

public class AdRegistration {
	public static void setAppKey(String key) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}
}
