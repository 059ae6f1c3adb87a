/*
 * Finds faces with android.media.FaceDetector on an even-width RGB_565 copy of the bitmap. The
 * faces are ordered by confidence, and each eye midpoint and eye distance becomes a 3:4 box.
 * findFaceBox is the single-face case, taking the best of up to five detections.
 */
package com.selverel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.selverel.math.MFRect;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Face boxes (forehead to chin, 3:4) from android.media.FaceDetector, most confident first.
 */
public class FaceDetectorUtils {

	/** The most confident face box, or null. */
	public static MFRect findFaceBox(Bitmap bmp) {
		MFRect[] boxes = findFaceBoxes(bmp, 5);
		return boxes == null ? null : boxes[0];
	}

	/** Up to maxFaces boxes, most confident first, or null when none is found. */
	public static MFRect[] findFaceBoxes(Bitmap bmp, int maxFaces) {
		// FaceDetector takes only RGB_565 bitmaps of even width.
		Bitmap copy = Bitmap.createBitmap(bmp.getWidth() & ~1, bmp.getHeight(), Bitmap.Config.RGB_565);
		// Drawing at 0,0 into the narrower copy drops the last column of an odd width and converts
		// the pixels to 565.
		new Canvas(copy).drawBitmap(bmp, 0, 0, null);
		FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
		int n = new FaceDetector(copy.getWidth(), copy.getHeight(), maxFaces).findFaces(copy, faces);
		copy.recycle();
		if (n == 0)
			return null;
		// Cuts the array to the n found faces, so the sort never meets empty slots.
		faces = Arrays.copyOf(faces, n);
		Arrays.sort(faces, new Comparator<FaceDetector.Face>() {
			public int compare(FaceDetector.Face a, FaceDetector.Face b) {
				// b is compared before a, so higher confidence sorts first.
				return Float.compare(b.confidence(), a.confidence());
			}
		});
		MFRect[] boxes = new MFRect[n];
		PointF mid = new PointF();
		for (int i = 0; i < n; i++) {
			// A face is about 2.2 eye distances wide; the eye line is 0.4 of its height down.
			faces[i].getMidPoint(mid);
			float w = faces[i].eyesDistance() * 2.2f, h = w * 4 / 3;
			// For example, eyes 40 px apart give w 88 and h about 117.3. The box then starts 44 px
			// left of the midpoint and about 46.9 px above it.
			boxes[i] = new MFRect(mid.x - w / 2, mid.y - h * 0.4f, w, h);
		}
		return boxes;
	}
}
