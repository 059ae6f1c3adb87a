/*
 * Mutable double 2D vector, the output type of Polygon.pointAverage, with difference, length and
 * scaling done in place.
 */
package com.selverel.math;

public class Vectord2D {
	public double x, y;

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/** this = a - b */
	public void diff(Vectord2D a, Vectord2D b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}

	public double length() {
		return Math.hypot(x, y);
	}

	public void scale(double s) {
		x *= s;
		y *= s;
	}
}
