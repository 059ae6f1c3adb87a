/*
 * Hands out a new JNIHelper on each init call; the activity argument is never read.
 */
package com.selverel.libs.nativelink;

import android.app.Activity;

/** The project has no native library, so nothing is loaded; the caller only keeps the result. */
public class JNIHelper {
	public static JNIHelper init(Activity activity) {
		return new JNIHelper();
	}
}
