/*
 * Main-thread helpers: compare the calling thread's Looper with the main one, throw when called
 * off the main thread, and create a Handler that posts to the main thread.
 */
package com.selverel.libs.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void assertOnUIThread() {
		if (!isUIThread())
			throw new IllegalStateException("must be called on the UI thread");
	}

	public static Handler getMainHandler() {
		// Creates a new Handler on each call.
		return new Handler(Looper.getMainLooper());
	}

	/** Loads AsyncTask on the main thread so its internal handler binds to the main looper (old Android). */
	public static void asyncTaskFix() {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
	}
}
