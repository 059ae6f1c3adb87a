/*
 * Small helpers for android Matrix: reading its x scale, and mapping one Vector2D in place through
 * a temporary float pair.
 */
package com.selverel.math;

import android.graphics.Matrix;

public class MatrixUtils {
	public static float getScaleX(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	/** Maps p through m in place. */
	public static void mapPoint(Matrix m, Vector2D p) {
		float[] pt = { p.x, p.y };
		m.mapPoints(pt);
		p.set(pt[0], pt[1]);
	}
}
