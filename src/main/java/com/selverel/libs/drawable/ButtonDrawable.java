/*
 * Provides integer colour blending that handles each ARGB byte on its own.
 */
package com.selverel.libs.drawable;

public class ButtonDrawable {
	/** Blends each ARGB channel from colorFrom (t=0) to colorTo (t=255). */
	public static int mix(int colorFrom, int colorTo, int t) {
		int ret = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (colorFrom >>> shift) & 0xFF, b = (colorTo >>> shift) & 0xFF;
			// For t from 0 to 255 each channel stays between its two ends, so it never spills into
			// the next byte.
			ret |= (a + (b - a) * t / 255) << shift;
		}
		return ret;
	}
}
