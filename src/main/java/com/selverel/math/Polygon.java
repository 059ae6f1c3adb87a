/*
 * Polygon with a fixed number of sides, stored as parallel double arrays of x and y. It is filled
 * vertex by vertex with set, then read back as single vertices, as the vertex average, or as float
 * bounds.
 */
package com.selverel.math;

import android.graphics.RectF;

public class Polygon {
	final double[] xs, ys;

	public Polygon(int sides) {
		xs = new double[sides];
		ys = new double[sides];
	}

	public int getSides() {
		return xs.length;
	}

	public double getX(int i) {
		return xs[i];
	}

	public double getY(int i) {
		return ys[i];
	}

	public void set(double x, double y, int i) {
		xs[i] = x;
		ys[i] = y;
	}

	/** out = centroid of the vertices */
	public void pointAverage(Vectord2D out) {
		double sx = 0, sy = 0;
		for (int i = 0; i < xs.length; i++) {
			sx += xs[i];
			sy += ys[i];
		}
		// This is the plain mean of the vertices, not the area-weighted centroid, so closely
		// spaced vertices pull it toward themselves.
		out.set(sx / xs.length, sy / xs.length);
	}

	public void computeBounds(RectF out) {
		// Starts as an empty rectangle at vertex 0 and grows by union with each other vertex;
		// needs at least one vertex.
		out.set((float) xs[0], (float) ys[0], (float) xs[0], (float) ys[0]);
		for (int i = 1; i < xs.length; i++)
			out.union((float) xs[i], (float) ys[i]);
	}
}
