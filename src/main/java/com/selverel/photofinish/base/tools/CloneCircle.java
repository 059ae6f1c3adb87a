/*
 * Models a circular brush with a center and a radius kept within an adjustable range, plus a
 * CircularSatellite attached to it. Radius changes pass through NumberUtils.clamp, and moves are
 * clamped so the whole disk stays inside given bounds. hitTest and getBounds read the current
 * center and radius.
 */
package com.selverel.photofinish.base.tools;

import android.graphics.RectF;

import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;

public class CloneCircle {
	public CircularSatellite satellite;

	Vector2D center;

	float radius;
	/**
	 * Range limits for radius; setRadiusRange changes them but does not re-clamp the current
	 * radius.
	 */
	float maxRadius = 30;
	float minRadius = 10;

	public CloneCircle() {
		this.satellite = new CircularSatellite();

		this.center = new Vector2D();
        this.radius = 20;
	}

	public void setCenter(float x, float y) {
		center.set(x, y);
	}

	public void setRadius(float r) {
		// clamp is called with the maximum before the minimum, matching the order used throughout
		// this class.
		this.radius = NumberUtils.clamp(r, this.maxRadius, this.minRadius); // ensure correct range
	}

	public void setRadiusRange(float maxRadius, float minRadius) {
		this.maxRadius = maxRadius;
		this.minRadius = minRadius;
	}

	public void increaseRadiusBy(float value) {
		this.radius += value;
		// Growing the radius does not move the center, so a circle near an edge can extend past it
		// until fitWithinBound or moveBy runs.
		this.radius = NumberUtils.clamp(this.radius, this.maxRadius, this.minRadius); // ensure correct range
	}
	
	public Vector2D getCenter(){
		return this.center;
	}
	
	public float getRadius() {
		return this.radius;
	}

	// x & y are point w.r.t origin of the coordinate
	public boolean hitTest(float x, float y) {
		// Accepts touches up to 10% beyond the radius, e.g. radius 20 accepts points within 22 of
		// the center.
		double fTouchTargetRadius = this.radius * 1.1f;
		double distToTargetPow2 = Math.pow(center.x - x, 2) + Math.pow(center.y - y, 2);
		return (Math.pow(fTouchTargetRadius, 2) >= distToTargetPow2);
	}
	
	public void getBounds(RectF outRect) {
		outRect.left = center.x - radius;
		outRect.top = center.y - radius;
		outRect.right = center.x + radius;
		outRect.bottom = center.y + radius;
	}
	
	/*
	 * Used in retouching to make sure the circle is always within the given bound
	 */
	public void moveBy(float dx, float dy, float min_x, float max_x, float min_y, float max_y) {
		// Add offset & keep the new center within image
		center.x = NumberUtils.clamp(center.x + dx, max_x - radius, min_x + radius);
		center.y = NumberUtils.clamp(center.y + dy, max_y - radius, min_y + radius);
	}
	
	public void fitWithinBound(float min_x, float max_x, float min_y, float max_y) {
		// A zero move only re-applies the bound clamp, useful after the radius or the bounds
		// change.
		moveBy(0, 0, min_x, max_x, min_y, max_y);
	}


}
