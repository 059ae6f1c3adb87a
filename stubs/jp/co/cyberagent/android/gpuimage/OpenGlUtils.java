// Stand-in for GPUImage for Android 1.x OpenGlUtils: no OpenGL on this host, texture ids are handed out without GL.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

public class OpenGlUtils {
	public static final int NO_TEXTURE = -1;

	private static final AtomicInteger sLastTexture = new AtomicInteger();

	/**
	 * Returns a new texture id for NO_TEXTURE, else reuses usedTexId (its contents replaced by img).
	 */
	public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
		int id = usedTexId == NO_TEXTURE ? sLastTexture.incrementAndGet() : usedTexId;
		if (recycle) {
			img.recycle();
		}
		return id;
	}
}
