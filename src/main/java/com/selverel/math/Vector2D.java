/*
 * Mutable float 2D point and vector: the setters and add and sub change it in place, dis and
 * normalize use Math.hypot, and toVector2Ds turns a flat x,y array into vectors.
 */
package com.selverel.math;

public class Vector2D {
	public float x, y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(Vector2D v) {
		x = v.x;
		y = v.y;
	}

	public void add(Vector2D v) {
		x += v.x;
		y += v.y;
	}

	public void sub(Vector2D v) {
		x -= v.x;
		y -= v.y;
	}

	public float dis(Vector2D v) {
		return (float) Math.hypot(x - v.x, y - v.y);
	}

	public void normalize() {
		float len = (float) Math.hypot(x, y);
		x /= len;
		y /= len;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector2D))
			return false;
		Vector2D v = (Vector2D) o;
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		return Float.compare(x, v.x) == 0 && Float.compare(y, v.y) == 0;
	}

	/** One vector per x,y pair. */
	public static Vector2D[] toVector2Ds(float[] xy) {
		// An odd-length array drops its last value.
		Vector2D[] ret = new Vector2D[xy.length / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new Vector2D(xy[2 * i], xy[2 * i + 1]);
		return ret;
	}
}
