// Stand-in for the Amazon Mobile Ads (pre-5.x) AdError: no ad service; the only error is "no fill".
package com.amazon.device.ads;

public class AdError {
	/**
	 * Only NO_FILL exists in this stub, unlike the real ErrorCode, which also has network and
	 * request errors.
	 */
	public enum ErrorCode { NO_FILL }

	private final ErrorCode code;
	private final String message;

	AdError(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
