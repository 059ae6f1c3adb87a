/*
 * Holds one face's 25 landmark points and two irises, and derives boxes, smooth outlines and
 * default placements from them. Points come from a plist row, another FacePoints, or the
 * setDefault methods. setDefaultEye and setDefaultOuterLip build from a face rectangle, while the
 * brow, iris and inner-lip defaults read points already set, so the first two must run before
 * them. Getters return copies, and the box and path methods fill RectF and Path objects owned by
 * the caller.
 */
package com.selverel.libs.utils.facedetection;

import android.graphics.Path;
import android.graphics.RectF;

import com.selverel.libs.data.PListParser;
import com.selverel.math.MFRect;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Face landmarks in image pixels: left eye 0-3, right eye 4-7, left brow 8-10, right brow 11-13,
 * outer lip 14-20, inner lip 21-24 ("left" is the image's left). Eyes and the inner lip run
 * corner, top, corner, bottom; the outer lip runs from the left corner over the top to the right
 * corner, then lower right and lower left; brows run left to right. Irises are kept apart.
 */
public class FacePoints {
	static final int NUM_POINTS = 25;
	static final int LEFT_EYE = 0, RIGHT_EYE = 4, LEFT_BROW = 8, RIGHT_BROW = 11, OUTER_LIP = 14, INNER_LIP = 21;

	/**
	 * Each slot holds its own Vector2D, made in the constructor. Every setter copies into these
	 * objects and never replaces them, so no caller's vector is ever kept.
	 */
	Vector2D[] points = new Vector2D[NUM_POINTS];
	Vector2D[] irisCenters = { new Vector2D(), new Vector2D() };
	/**
	 * Index 0 is the left iris and 1 the right, in both iris arrays.
	 */
	float[] irisRadii = new float[2];

	public FacePoints() {
		for (int i = 0; i < NUM_POINTS; i++)
			points[i] = new Vector2D();
	}

	/**
	 * Reads row rowIndex of a plist whose rows are [ file name, 50 numbers = x,y of points 0-24 ];
	 * irises are derived. False for an index with no row.
	 */
	public boolean load(String plistPath, int rowIndex) {
		ArrayList<Object> rows = PListParser.parseToArray(plistPath);
		// A null parse or an out-of-range index leaves every point unchanged.
		if (rows == null || rowIndex < 0 || rowIndex >= rows.size())
			return false;
		float[] xy = new float[NUM_POINTS * 2];
		// Column 1 of the row holds the numbers. A row with fewer than 50 of them throws
		// IndexOutOfBoundsException partway through.
		List<?> nums = (List<?>) ((List<?>) rows.get(rowIndex)).get(1);
		for (int i = 0; i < xy.length; i++)
			xy[i] = ((Number) nums.get(i)).floatValue();
		// The numbers alternate x and y, so xy[2k] and xy[2k+1] become point k.
		setFacePoints(Vector2D.toVector2Ds(xy), 0, NUM_POINTS);
		// Irises are placed from the eyes just loaded, so these calls must follow setFacePoints.
		setDefaultIris(true);
		setDefaultIris(false);
		return true;
	}

	public void set(FacePoints other) {
		setFacePoints(other.points, 0, NUM_POINTS);
		for (int i = 0; i < 2; i++) {
			irisCenters[i].set(other.irisCenters[i]);
			irisRadii[i] = other.irisRadii[i];
		}
	}

	/** Copies count points of pts into the indices from start. */
	public void setFacePoints(Vector2D[] pts, int start, int count) {
		// pts needs at least count entries, and start + count must not pass 25.
		for (int i = 0; i < count; i++)
			points[start + i].set(pts[i]);
	}

	public void setIris(Vector2D center, int radius, boolean isLeft) {
		irisCenters[isLeft ? 0 : 1].set(center);
		// The int radius is stored as a float.
		irisRadii[isLeft ? 0 : 1] = radius;
	}

	/** Nothing here reads whether the mouth is open, so the callers' answer is not kept. */
	public void setIsMouthOpen(boolean open) {
	}

	public void clampPoints(int width, int height) {
		// Every landmark gets the same bounds, from 0 to width - 1 and from 0 to height - 1.
		for (Vector2D p : points)
			p.set(NumberUtils.clamp(p.x, 0, width - 1), NumberUtils.clamp(p.y, 0, height - 1));
		// Iris centres get the same bounds; radii are left as they are.
		for (Vector2D p : irisCenters)
			p.set(NumberUtils.clamp(p.x, 0, width - 1), NumberUtils.clamp(p.y, 0, height - 1));
	}

	/** Largest distance between two of the count points from start: near 0 when they collapsed. */
	public static float calculateSeparation(Vector2D[] pts, int start, int count) {
		// Checks every pair, count*(count-1)/2 distances, which is 6 for an eye's 4 points. Gives
		// 0 when count is below 2.
		float max = 0;
		for (int i = start; i < start + count; i++)
			for (int j = i + 1; j < start + count; j++)
				max = Math.max(max, pts[i].dis(pts[j]));
		return max;
	}

	// Getters return copies.
	public Vector2D[] getLeftEye() {
		return copy(LEFT_EYE, 4);
	}

	public Vector2D[] getRightEye() {
		return copy(RIGHT_EYE, 4);
	}

	public Vector2D[] getLeftBrow() {
		return copy(LEFT_BROW, 3);
	}

	public Vector2D[] getRightBrow() {
		return copy(RIGHT_BROW, 3);
	}

	public Vector2D[] getOuterLip() {
		return copy(OUTER_LIP, 7);
	}

	public Vector2D[] getInnerLip() {
		return copy(INNER_LIP, 4);
	}

	public Vector2D getIrisCenter(boolean isLeft) {
		// Returns a new vector, so changing it leaves the stored centre alone.
		Vector2D c = irisCenters[isLeft ? 0 : 1];
		return new Vector2D(c.x, c.y);
	}

	public float getIrisRadius(boolean isLeft) {
		return irisRadii[isLeft ? 0 : 1];
	}

	public void getEyeBox(RectF out, boolean isLeft) {
		box(out, isLeft ? LEFT_EYE : RIGHT_EYE, 4);
	}

	public void getBrowBox(RectF out, boolean isLeft) {
		box(out, isLeft ? LEFT_BROW : RIGHT_BROW, 3);
	}

	public void getEyeAndBrowBox(RectF out, boolean isLeft) {
		// Starts from the eye box, then widens it to take in the brow.
		box(out, isLeft ? LEFT_EYE : RIGHT_EYE, 4);
		include(out, isLeft ? LEFT_BROW : RIGHT_BROW, 3);
	}

	public void getOuterLipBox(RectF out) {
		box(out, OUTER_LIP, 7);
	}

	public void getInnerLipBox(RectF out) {
		box(out, INNER_LIP, 4);
	}

	/** Bounding box of all the landmarks. */
	public void getFaceBox(RectF out) {
		box(out, 0, NUM_POINTS);
	}

	/**
	 * Estimated nose: centred between the eyes, 0.6 of the eye distance wide, from the eye line
	 * down to 90% of the way to the top of the outer lip.
	 */
	public void getNoseBox(RectF out) {
		// Eye centres at (100,200) and (200,200) with the outer lip's top at 300 give centre x 150
		// and half width 30. The box then spans x 120 to 180 and y 200 to 290.
		RectF l = new RectF(), r = new RectF(), lip = new RectF();
		getEyeBox(l, true);
		getEyeBox(r, false);
		getOuterLipBox(lip);
		float cx = (l.centerX() + r.centerX()) / 2, top = (l.centerY() + r.centerY()) / 2;
		// Needs the right eye to the right of the left one; otherwise halfW is negative and the
		// box's left exceeds its right.
		float halfW = 0.3f * (r.centerX() - l.centerX());
		out.set(cx - halfW, top, cx + halfW, top + 0.9f * (lip.top - top));
	}

	public void getEyePath(Path out, boolean isLeft) {
		// Eyes are closed 4-point loops; brows are open 3-point strokes.
		curve(out, isLeft ? LEFT_EYE : RIGHT_EYE, 4, true);
	}

	public void getBrowPath(Path out, boolean isLeft) {
		curve(out, isLeft ? LEFT_BROW : RIGHT_BROW, 3, false);
	}

	public void getOuterLipPath(Path out) {
		curve(out, OUTER_LIP, 7, true);
	}

	/**
	 * Eye centred 0.225 of the face width off the middle and 0.4 of its height down; a fifth of the
	 * face wide and 0.35 of that high.
	 */
	public void setDefaultEye(MFRect face, boolean isLeft) {
		// For a face at (0,0) that is 200 wide and 300 high, the left eye centres at (55,120) with
		// half width 20 and half height 7.
		float cx = face.x + face.width * (isLeft ? 0.275f : 0.725f), cy = face.y + face.height * 0.4f;
		float hw = face.width * 0.1f, hh = hw * 0.35f;
		int s = isLeft ? LEFT_EYE : RIGHT_EYE;
		points[s].set(cx - hw, cy);
		points[s + 1].set(cx, cy - hh);
		points[s + 2].set(cx + hw, cy);
		points[s + 3].set(cx, cy + hh);
	}

	/** Brow over the eye, a little wider, its peak 0.65 eye widths above the eye's centre. */
	public void setDefaultBrow(boolean isLeft) {
		// Reads the current eye box, so the eye must be set first.
		RectF eye = new RectF();
		getEyeBox(eye, isLeft);
		float w = eye.width(), cy = eye.centerY();
		int s = isLeft ? LEFT_BROW : RIGHT_BROW;
		// A 40-wide eye box centred at (55,120) gives brow ends at (31,100) and (79,100) and a
		// left-brow peak at (51,94).
		points[s].set(eye.left - 0.1f * w, cy - 0.5f * w);
		points[s + 1].set(eye.centerX() + (isLeft ? -0.1f : 0.1f) * w, cy - 0.65f * w); // peak toward the outer end
		points[s + 2].set(eye.right + 0.1f * w, cy - 0.5f * w);
	}

	/** Iris at the eye's centre, its radius a fifth of the eye width. */
	public void setDefaultIris(boolean isLeft) {
		RectF eye = new RectF();
		getEyeBox(eye, isLeft);
		irisCenters[isLeft ? 0 : 1].set(eye.centerX(), eye.centerY());
		// A 40-wide eye box gives radius 8.
		irisRadii[isLeft ? 0 : 1] = eye.width() / 5;
	}

	/** Mouth centred 0.75 of the face height down, 0.36 of the face wide and 0.35 of that high. */
	public void setDefaultOuterLip(MFRect face) {
		// For a 200x300 face at (0,0): centre (100,225), half width 36 and half height 12.6, so
		// the corners sit at x 64 and 136.
		float cx = face.x + face.width / 2, cy = face.y + face.height * 0.75f;
		float hw = face.width * 0.18f, hh = hw * 0.35f;
		points[OUTER_LIP].set(cx - hw, cy);
		points[OUTER_LIP + 1].set(cx - hw / 2, cy - hh);
		// The middle top point is only 0.8 of the height above centre, so it sits lower than its
		// two neighbours and makes a dip between them.
		points[OUTER_LIP + 2].set(cx, cy - hh * 0.8f);
		points[OUTER_LIP + 3].set(cx + hw / 2, cy - hh);
		points[OUTER_LIP + 4].set(cx + hw, cy);
		// The lower points lie at a third of the half width, so the lower lip is narrower than the
		// upper one.
		points[OUTER_LIP + 5].set(cx + hw / 3, cy + hh);
		points[OUTER_LIP + 6].set(cx - hw / 3, cy + hh);
	}

	/** Closed inner lip: corners 10% inside the outer corners, top and bottom just off their midpoint. */
	public void setDefaultInnerLip() {
		// Reads the outer lip's corners at 14 and 18, and its box, so the outer lip must be set
		// first.
		Vector2D l = points[OUTER_LIP], r = points[OUTER_LIP + 4];
		RectF lip = new RectF();
		getOuterLipBox(lip);
		// Corners (64,225) and (136,225) with a box 25.2 high give inner corners (71.2,225) and
		// (128.8,225), and top and bottom at 225 ∓ 1.26. dx and dy follow the corner-to-corner
		// line, so a tilted mouth keeps its tilt.
		float dx = (r.x - l.x) * 0.1f, dy = (r.y - l.y) * 0.1f, gap = lip.height() * 0.05f;
		float cx = (l.x + r.x) / 2, cy = (l.y + r.y) / 2;
		points[INNER_LIP].set(l.x + dx, l.y + dy);
		points[INNER_LIP + 1].set(cx, cy - gap);
		points[INNER_LIP + 2].set(r.x - dx, r.y - dy);
		points[INNER_LIP + 3].set(cx, cy + gap);
	}

	Vector2D[] copy(int start, int count) {
		Vector2D[] out = new Vector2D[count];
		for (int i = 0; i < count; i++)
			out[i] = new Vector2D(points[start + i].x, points[start + i].y);
		return out;
	}

	void box(RectF out, int start, int count) {
		// Starts as a zero-size box at the first point, so include only grows it; going over that
		// first point again changes nothing.
		out.set(points[start].x, points[start].y, points[start].x, points[start].y);
		include(out, start, count);
	}

	void include(RectF out, int start, int count) {
		for (int i = start; i < start + count; i++) {
			Vector2D p = points[i];
			out.set(Math.min(out.left, p.x), Math.min(out.top, p.y), Math.max(out.right, p.x), Math.max(out.bottom, p.y));
		}
	}

	/** Smooth (Catmull-Rom) curve through the points, as cubic Beziers. */
	void curve(Path out, int start, int count, boolean closed) {
		// Clears what out held before, so each call yields just this one outline.
		out.reset();
		out.moveTo(points[start].x, points[start].y);
		// A closed curve draws count segments, the last one back to the start; an open curve draws
		// count - 1.
		for (int i = 0; i < (closed ? count : count - 1); i++) {
			Vector2D p0 = at(start, count, i - 1, closed), p1 = at(start, count, i, closed);
			Vector2D p2 = at(start, count, i + 1, closed), p3 = at(start, count, i + 2, closed);
			// Catmull-Rom to Bezier: the control points are p1 + (p2 - p0)/6 and p2 - (p3 - p1)/6,
			// so the curve passes through every point with tangents set by its neighbours.
			out.cubicTo(p1.x + (p2.x - p0.x) / 6, p1.y + (p2.y - p0.y) / 6,
			        p2.x - (p3.x - p1.x) / 6, p2.y - (p3.y - p1.y) / 6, p2.x, p2.y);
		}
		if (closed)
			out.close();
	}

	// Point i of a range: wraps round on closed curves, repeats the end points on open ones.
	Vector2D at(int start, int count, int i, boolean closed) {
		// On a 4-point closed eye, index -1 becomes 3 and 5 becomes 1. On a 3-point open brow, -1
		// becomes 0 and 3 becomes 2.
		return points[start + (closed ? (i + count) % count : Math.max(0, Math.min(count - 1, i)))];
	}
}
