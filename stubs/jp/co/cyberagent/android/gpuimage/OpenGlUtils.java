// Stand-in for GPUImage for Android 1.x OpenGlUtils: no OpenGL on this host, texture ids are handed out without GL.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

public class OpenGlUtils {
	public static final int NO_TEXTURE = -1;

	private static final AtomicInteger sLastTexture = new AtomicInteger();

	/** A new texture id; the caller asks for a new texture (NO_TEXTURE) and keeps its bitmap. */
	public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
		// Ignores usedTexId and recycle, which the library honours.
		return sLastTexture.incrementAndGet();
	}
}
