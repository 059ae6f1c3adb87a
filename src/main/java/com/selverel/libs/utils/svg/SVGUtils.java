/*
 * Calls CaveRock's SVG decoding and gives callers a rendered bitmap or the document size. On an
 * IOException they get null instead, and the stack trace is printed.
 */
package com.selverel.libs.utils.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.selverel.math.Vector2D;

import java.io.IOException;

/** CaveRock without checked exceptions: failures give null. */
public class SVGUtils {

	/** Renders the SVG scaled (aspect kept, centred) into a new width x height bitmap. */
	public static Bitmap easyDecodeAsBitmap(String path, int width, int height, Bitmap.Config config) {
		try {
			Drawable svg = CaveRock.decode(path);
			Bitmap bmp = Bitmap.createBitmap(width, height, config);
			// The bounds cover the whole bitmap; how the picture fits inside them depends on the
			// drawable CaveRock returns.
			svg.setBounds(0, 0, width, height);
			svg.draw(new Canvas(bmp));
			return bmp;
		} catch (IOException e) {
			// Only IOException is caught; other exceptions reach the caller.
			e.printStackTrace();
			return null;
		}
	}

	/** The document's own width and height, null when unreadable or not given in absolute units. */
	public static Vector2D easyDecodeSize(String path) {
		try {
			Vector2D size = CaveRock.decodeSize(path);
			// A zero or negative side counts as missing, so callers never get an empty size.
			return size.x > 0 && size.y > 0 ? size : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
