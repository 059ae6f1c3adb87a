/*
 * Stand-in for the platform's face detector, android.media.FaceDetector, whose native library the
 * Robolectric host lacks: a Robolectric shadow of its findFaces, registered for every run in
 * src/test/resources/robolectric.properties. It marks the skin-toned pixels (FaceFeatureServer's
 * rule) and takes each separate region of them covering at least 1/400 of the photo and at least
 * 0.4 of its own box as one face: the eyes 0.4 of the box's height down and 1/2.2 of its width
 * apart, the confidence the share of the box the region fills.
 */
package com.selverel.stubs;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	@RealObject
	FaceDetector detector;

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		// The platform's findFaces throws IllegalArgumentException when the bitmap's size differs
		// from the detector's or the array is shorter than its maxFaces; this takes any.
		int w = bitmap.getWidth(), h = bitmap.getHeight(), n = 0;
		int[] px = new int[w * h], stack = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		boolean[] skin = new boolean[w * h];
		for (int i = 0; i < px.length; i++)
			skin[i] = FaceFeatureServer.isSkin(px[i]);
		for (int start = 0; start < px.length && n < faces.length; start++) {
			if (!skin[start])
				continue;
			// Flood fill of the region from here, clearing its pixels from the mask.
			int top = 0, count = 0, x0 = w, y0 = h, x1 = 0, y1 = 0;
			skin[start] = false;
			stack[top++] = start;
			while (top > 0) {
				int p = stack[--top], x = p % w, y = p / w;
				count++;
				x0 = Math.min(x0, x);
				x1 = Math.max(x1, x);
				y0 = Math.min(y0, y);
				y1 = Math.max(y1, y);
				for (int q : new int[] { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w })
					if (q >= 0 && q < px.length && skin[q]) {
						skin[q] = false;
						stack[top++] = q;
					}
			}
			float bw = x1 - x0 + 1, bh = y1 - y0 + 1, fill = count / (bw * bh);
			if (count * 400 < px.length || fill < 0.4f)
				continue;
			FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
			        ClassParameter.from(FaceDetector.class, detector));
			ReflectionHelpers.setField(face, "mMidPointX", x0 + bw / 2);
			ReflectionHelpers.setField(face, "mMidPointY", y0 + bh * 0.4f);
			ReflectionHelpers.setField(face, "mEyesDist", bw / 2.2f);
			ReflectionHelpers.setField(face, "mConfidence", fill);
			faces[n++] = face;
		}
		return n;
	}
}
