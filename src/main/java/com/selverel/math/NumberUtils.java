/*
 * Clamping for float and double, plus a pass-through to GeneralUtility for turning part of an int
 * array into floats.
 */
package com.selverel.math;

import com.selverel.photofinish.base.utils.GeneralUtility;

public class NumberUtils {
	// Callers pass the bounds in either order, so both clamps use min(a,b)..max(a,b).
	public static float clamp(float v, float a, float b) {
		// Example: clamp(5, 3, 1) gives 3, because the upper bound is max(3,1) = 3 and the lower
		// is 1.
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), v));
	}

	public static double clamp(double v, double a, double b) {
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), v));
	}

	public static float[] convertIntToFloat(int[] nums, int start, int length) {
		return GeneralUtility.convertIntToFloat(nums, start, length);
	}
}
