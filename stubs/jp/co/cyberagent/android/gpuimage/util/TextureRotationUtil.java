// Stand-in for GPUImage for Android 1.x TextureRotationUtil (no OpenGL on this host); the tables are plain math.
package jp.co.cyberagent.android.gpuimage.util;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class TextureRotationUtil {

	/**
	 * Texture coordinates (s,t pairs) for the quad corners in the order bottom-left, bottom-right,
	 * top-left, top-right. Bitmaps are uploaded top row first, so t = 1 is the image's bottom.
	 */
	public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		float[] coords = new float[8];
		for (int i = 0; i < 4; i++) {
			float x = i % 2, y = i / 2;
			// A clockwise-turned image shows at each corner the image corner a counter-clockwise turn away.
			for (int k = rotation.ordinal(); k > 0; k--) {
				float t = x;
				x = 1 - y;
				y = t;
			}
			coords[2 * i] = flipHorizontal ? 1 - x : x;
			coords[2 * i + 1] = flipVertical ? y : 1 - y;
		}
		return coords;
	}
}
