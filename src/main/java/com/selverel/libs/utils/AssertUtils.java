/*
 * Throws IllegalStateException with the given message when a required condition is false;
 * assertOnSameSize puts both bitmaps' dimensions into its message.
 */
package com.selverel.libs.utils;

import android.graphics.Bitmap;

public class AssertUtils {
	public static void assertOn(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	public static void assertOnSameSize(Bitmap a, Bitmap b) {
		assertOn(a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight(), "bitmap sizes differ: "
				+ a.getWidth() + "x" + a.getHeight() + " vs " + b.getWidth() + "x" + b.getHeight());
	}
}
