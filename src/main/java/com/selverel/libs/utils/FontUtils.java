/*
 * Builds a bold typeface from a font file in the app's assets on the first request and keeps it in
 * a static field for later calls.
 */
package com.selverel.libs.utils;

import android.graphics.Typeface;

import com.selverel.utils.AppKeys;

public class FontUtils {

	static Typeface robotoBlack;

	/** A heavy (bold) face of the label font shipped in the assets, loaded once. */
	public static Typeface getRobotoBlackTypeFace() {
		if (robotoBlack == null)
			robotoBlack = Typeface.create(Typeface.createFromAsset(AppKeys.getAssetManager(), "Fonts/raleway_regular.ttf"), Typeface.BOLD);
		return robotoBlack;
	}
}
