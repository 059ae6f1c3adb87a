package com.selverel.libs.nativelink;

import android.app.Activity;

/** Holds the activity native code would call back into; the project has no native library, so nothing is loaded. */
public class JNIHelper {
	public final Activity activity;

	JNIHelper(Activity activity) {
		this.activity = activity;
	}

	public static JNIHelper init(Activity activity) {
		return new JNIHelper(activity);
	}
}
