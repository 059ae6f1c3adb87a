// Stand-in for the Facebook Android SDK 3.x SessionState: the states a session reports to its StatusCallback.
package com.facebook;

public enum SessionState {
	/**
	 * Fewer states than the SDK's.
	 */
	OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
