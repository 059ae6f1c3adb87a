/*
 * Answers questions about the screen, memory, network and installed apps. Every answer reads the
 * Application held in AppKeys, so AppKeys.initACRA must have run first. Screen values are read
 * fresh from DisplayMetrics on every call, so they follow rotation. Sizes in centimetres use xdpi
 * and ydpi with 2.54 cm to the inch.
 */
package com.selverel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.util.Locale;

/** Screen, memory, connectivity and installed-app queries, all over the application context. */
public class DeviceInfo {
	static final String TAG = "DeviceInfo";

	static DisplayMetrics metrics() {
		return AppKeys.getContext().getResources().getDisplayMetrics();
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public static float dpToPixels(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics());
	}

	/** pixels per centimetre */
	public static double ppc() {
		// xdpi is pixels per inch across, and dividing by 2.54 gives pixels per cm; for example,
		// 254 dpi gives 100 px/cm.
		return metrics().xdpi / 2.54;
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	public static int getLargestWidth() {
		// The larger and smaller sides stay the same whatever the orientation, even though width
		// and height swap on rotation.
		return Math.max(getScreenWidth(), getScreenHeight());
	}

	public static int getSmallestWidth() {
		return Math.min(getScreenWidth(), getScreenHeight());
	}

	/** screen diagonal in cm */
	public static double screenSize() {
		DisplayMetrics m = metrics();
		// Each side in inches uses its own axis density; for example, 1080 px at 400 dpi is 2.7
		// in.
		double w = m.widthPixels / m.xdpi, h = m.heightPixels / m.ydpi;
		// The diagonal in inches is turned into cm: a 3 by 4 inch screen has a 5 in diagonal,
		// which is 12.7 cm.
		return Math.sqrt(w * w + h * h) * 2.54;
	}

	public static void printScreenInfo() {
		DisplayMetrics m = metrics();
		Log.d(TAG, "Screen " + m.widthPixels + "x" + m.heightPixels + " px, density " + m.density
				+ ", dpi " + m.xdpi + "x" + m.ydpi + ", " + ppc() + " px/cm, diagonal " + screenSize() + " cm");
	}

	/** heap limit per app in MB */
	public static int getMemoryClass() {
		return ((ActivityManager) AppKeys.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/** heap this VM may grow to in MB */
	public static int getMaxMemory() {
		// maxMemory is in bytes, and integer division rounds down; for example, 268435456 bytes
		// gives 256.
		return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
	}

	public static boolean isInternetConnected() {
		ConnectivityManager cm = (ConnectivityManager) AppKeys.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as not connected.
		return info != null && info.isConnected();
	}

	/** number of activities that answer the intent */
	public static int count(Intent intent) {
		return AppKeys.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
	}

	public static boolean supportsSimpleEmail() {
		// A mailto: SENDTO intent matches apps that handle e-mail, so a count above zero means one
		// is installed.
		return count(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))) > 0;
	}

	public static boolean supportsEmailWithMultipleAttachments() {
		return count(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822")) > 0;
	}

	public static String formatSize(long bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double size = bytes;
		int u = 0;
		// Divides by 1024 until the size is below 1024 or the unit reaches TB. For example, 1536
		// becomes 1.5 after one step, giving "1.5 KB".
		while (size >= 1024 && u < units.length - 1) {
			size /= 1024;
			u++;
		}
		// With no division, the exact count is shown with no decimal, so 1023 and negative values
		// give "1023 B" and "-5 B". Locale.US keeps a decimal point in any device language.
		return u == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", size, units[u]);
	}
}
