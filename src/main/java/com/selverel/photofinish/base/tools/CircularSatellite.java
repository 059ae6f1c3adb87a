/*
 * Keeps a bitmap ornament on the rim of a circle, such as a clone circle's handle. updateCenter
 * places its center on the side of the circle opposite a given point, at distance circle radius
 * plus offset, and derives a rotation in degrees. setRadius and setLocation recompute the offset
 * with density 1, giving -radius, 0 or +radius for INSIDE, MIDDLE and OUTSIDE. The stored center
 * changes only inside updateCenter, so it must run again after either setter. hitTest and
 * getBounds read the stored center and radius.
 */
package com.selverel.photofinish.base.tools;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.selverel.math.Vector2D;

public class CircularSatellite {
	public static enum Location {
		INSIDE, MIDDLE, OUTSIDE
	}

	Bitmap bitmap;
	float  radius;
	float  offset; // added to radius
	/**
	 * Degrees from 0 to 360, measured from the +x axis, written only by updateCenter.
	 */
	float  rotation;
	Vector2D center;
	Location location;

	public CircularSatellite() {
		this.radius = 0;
		this.offset = 0;
		this.rotation = 0;
		this.location = Location.OUTSIDE;
		this.center = new Vector2D();
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setRadius(float radius) {
		this.radius = radius;
        updateOffset(1);
	}

	public void setLocation(Location loc) {
		this.location = loc;
        updateOffset(1);
	}

	// Add offset to keep center out of circle disk
	public void updateCenter(Vector2D circle_center, Vector2D current_center, float circle_radius) {

		// Offset of current_center from the circle center; the satellite is placed along the
		// reverse of this direction.
		float center_dx = current_center.x - circle_center.x;
		float center_dy = current_center.y - circle_center.y;
		float center_dis = current_center.dis(circle_center);

		// Return if either satellite center or circle is too small
		if (center_dis < 0.01f) return;
		// A non-positive distance (for example INSIDE with a satellite radius equal to the circle
		// radius) leaves center and rotation unchanged.
		if (circle_radius + this.offset < 0.01f) return;

		// Unit direction scaled to radius plus offset, e.g. circle at (0,0), current at (10,0),
		// circle radius 20, offset 5 gives new_dx 25 and new_dy 0, so center becomes (-25,0).
		float new_dx = center_dx / center_dis * (circle_radius + offset);
		float new_dy = center_dy / center_dis * (circle_radius + offset);

		// update center
		center.x = circle_center.x -1 * new_dx;
		center.y = circle_center.y -1 * new_dy;

		// -new_dx over the distance is the cosine of the placed offset's angle; acos gives 0 to
		// 180, e.g. 180 for the (-25,0) case, and the flip below covers the other half, so a
		// placed offset of (0,-25) gives 90 then 270.
		double rotationRad = Math.acos(-1 * new_dx / (circle_radius + offset));
		rotation = (float) (180 * rotationRad / Math.PI);

		// Adjust angle for rotation in bottom quarters
		if (-1 * new_dy < 0)
			rotation = 360 - rotation; // convert to counterclock

        //TODO: do position correction
	}

    //requires to call updateCenter after updating the offset
	public void updateOffset(float density){
        // density scales the offset; both setters pass 1, so only callers of this method with
        // another density get a scaled offset.
        switch (this.location) {
            case INSIDE:
                this.offset = -radius * density;
                break;
            case MIDDLE:
                this.offset = 0;
                break;
            case OUTSIDE:
                this.offset = radius * density;
                break;
        }
	}
	
	public Vector2D getCenter() {
		return this.center;
	}

	public float getRadius() {
		return this.radius;
	}

	public float getRotation() {
		return this.rotation;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	// x & y are point w.r.t view position
	public boolean hitTest(float x, float y, float displayScale) {
		// Compares squared distances to skip a square root; the touch radius is 1.5 times radius
		// times displayScale, so radius 10 at scale 2 accepts points within 30 of the center.
		double fTouchTargetRadius = this.radius * displayScale * 1.5f;
		double distToTargetPow2 = Math.pow(center.x - x, 2) + Math.pow(center.y - y, 2);
		return (Math.pow(fTouchTargetRadius, 2) >= distToTargetPow2);
	}

	public void getBounds(RectF outRect) {
		outRect.left = center.x - radius;
		outRect.top = center.y - radius;
		outRect.right = center.x + radius;
		outRect.bottom = center.y + radius;
	}
}
