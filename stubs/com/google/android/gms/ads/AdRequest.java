// Stand-in for the Google Play Services Ads AdRequest: no ad service, so a request carries nothing (test devices
// included).
package com.google.android.gms.ads;

public final class AdRequest {
	/** error code of a load the service had no ad for */
	public static final int ERROR_CODE_NO_FILL = 3;

	AdRequest() {
	}

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
