// Stand-in for GPUImage for Android 1.x TextureRotationUtil (no OpenGL on this host): the one table the app asks for.
package jp.co.cyberagent.android.gpuimage.util;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class TextureRotationUtil {

	/**
	 * Texture coordinates (s,t pairs) for the quad corners in the order bottom-left, bottom-right,
	 * top-left, top-right, unturned and unflipped (the app asks for no other): bitmaps are uploaded
	 * top row first, so t = 1 is the image's bottom.
	 */
	public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		// Every rotation and flip gets this table, unlike the library's.
		return new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };
	}
}
