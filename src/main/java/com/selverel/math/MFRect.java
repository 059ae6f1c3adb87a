/*
 * Float rectangle with origin, width and height that works with Vector2D. It can be built as the
 * bounding box of points, tested for containment, rounded into an android Rect, and grown by
 * fractions of its own size within limits.
 */
package com.selverel.math;

import android.graphics.Rect;

public class MFRect {
	public float x, y, width, height;

	public MFRect() {
	}

	public MFRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Bounding box of the points. */
	public MFRect(Vector2D[] pts) {
		// pts must hold at least one point; the first seeds all four edges, so no sentinel values
		// are needed.
		float l = pts[0].x, t = pts[0].y, r = l, b = t;
		for (Vector2D p : pts) {
			l = Math.min(l, p.x);
			t = Math.min(t, p.y);
			r = Math.max(r, p.x);
			b = Math.max(b, p.y);
		}
		x = l;
		y = t;
		width = r - l;
		height = b - t;
	}

	public float right() {
		return x + width;
	}

	public float bottom() {
		return y + height;
	}

	public float centerx() {
		return x + width / 2;
	}

	public float centery() {
		return y + height / 2;
	}

	public boolean contains(Vector2D p) {
		// Half-open: the left and top edges are inside, the right and bottom are not.
		return p.x >= x && p.x < right() && p.y >= y && p.y < bottom();
	}

	public void convertTo(Rect out) {
		out.set(Math.round(x), Math.round(y), Math.round(right()), Math.round(bottom()));
	}

	/** Grows each side by that fraction of the size, kept within [0,maxW]x[0,maxH]. */
	public void stretchBy(float left, float top, float right, float bottom, float maxW, float maxH) {
		// All four edges come from the old size before any field changes; e.g. x 10, width 100 and
		// left 0.2 put the left edge at -10, which is clamped to 0.
		float l = Math.max(0, x - width * left);
		float t = Math.max(0, y - height * top);
		float r = Math.min(maxW, right() + width * right);
		float b = Math.min(maxH, bottom() + height * bottom);
		x = l;
		y = t;
		width = r - l;
		height = b - t;
	}
}
