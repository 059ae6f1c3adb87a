/*
 * Holds its own copy of a curve's dots and derives from them two cubic Bézier control points per
 * segment, then an android Path through the dots. updateControls must run after the dots change
 * and before buildPath, because buildPath only reads the stored controls; xAvgControls can adjust
 * those controls in between. A closed curve has as many segments as dots, wrapping from the last
 * dot back to the first, while an open one has one fewer.
 */
package com.selverel.libs.widget.dotview;

import android.graphics.Path;

import com.selverel.math.Vector2D;

/**
 * A DotView curve: its dots (content coordinates) and the cubic control points between them, two
 * per segment (the one leaving dot i, then the one entering dot i+1).
 */
public class Curve {

	final Vector2D[] points;
	final boolean closed;
	Vector2D[] controls;
	final Path path = new Path();

	Curve(Vector2D[] pts, boolean closed) {
		// Copied so the caller's vectors are not moved when dots are dragged.
		points = new Vector2D[pts.length];
		for (int i = 0; i < pts.length; i++)
			points[i] = new Vector2D(pts[i].x, pts[i].y);
		this.closed = closed;
		updateControls();
	}

	int segments() {
		// max keeps an open curve with no dots at 0 segments instead of -1.
		return Math.max(0, closed ? points.length : points.length - 1);
	}

	/** Smooth (Catmull-Rom) controls: each dot's tangent is parallel to the line between its neighbours. */
	void updateControls() {
		int n = points.length;
		controls = new Vector2D[2 * segments()];
		for (int s = 0; s < segments(); s++) {
			Vector2D a = points[s], b = points[(s + 1) % n];
			Vector2D ta = tangent(s), tb = tangent((s + 1) % n);
			// Each handle lies a third of the dot's tangent away from it; e.g. dots at x = 0, 3
			// and 6 give the middle dot a tangent of 3 and handles at x = 2 and x = 4.
			controls[2 * s] = new Vector2D(a.x + ta.x / 3, a.y + ta.y / 3);
			controls[2 * s + 1] = new Vector2D(b.x - tb.x / 3, b.y - tb.y / 3);
		}
	}

	// As FacePoints draws its paths: an open curve's end stands in for its missing neighbour.
	Vector2D tangent(int i) {
		int n = points.length;
		// At an open end the dot itself replaces the missing neighbour, so the end tangent is half
		// the chord to its single neighbour.
		Vector2D prev = !closed && i == 0 ? points[i] : points[(i + n - 1) % n];
		Vector2D next = !closed && i == n - 1 ? points[i] : points[(i + 1) % n];
		return new Vector2D((next.x - prev.x) / 2, (next.y - prev.y) / 2);
	}

	/**
	 * Gives both controls of each segment their average x. The dots stay where they are; corners
	 * (e.g. of an eye) get pointed and tops and bottoms stay flat.
	 */
	public void xAvgControls() {
		// Entries i and i+1 are always the leaving and entering handles of one segment; only x
		// changes, y stays.
		for (int i = 0; i < controls.length; i += 2) {
			float x = (controls[i].x + controls[i + 1].x) / 2;
			controls[i].x = x;
			controls[i + 1].x = x;
		}
	}

	void buildPath() {
		path.reset();
		// Needs at least one dot.
		path.moveTo(points[0].x, points[0].y);
		for (int s = 0; s < segments(); s++) {
			Vector2D c1 = controls[2 * s], c2 = controls[2 * s + 1], b = points[(s + 1) % points.length];
			path.cubicTo(c1.x, c1.y, c2.x, c2.y, b.x, b.y);
		}
		if (closed)
			path.close();
	}
}
