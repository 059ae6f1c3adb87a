/*
 * Extends BitmapView with editable curves: it keeps a list of Curve objects in content coordinates
 * and maps them through BitmapView's mDisplayMatrix to draw them. On ACTION_DOWN pickDot chooses
 * the nearest dot within the grab radius. While a drag is active, moves go to moveDot, which moves
 * the dot (or rotates and scales a whole open curve), rebuilds controls and path through
 * updateCurve and lets the delegate adjust them. A second pointer or a cancel ends the drag, and
 * touches that did not start on a dot go to BitmapView for panning and zooming.
 */
package com.selverel.libs.widget.dotview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.libs.widget.BitmapView;
import com.selverel.math.Vector2D;

import java.util.ArrayList;

/**
 * Curves of draggable dots over the content. One finger on (or, with easyTouch, near) a dot drags
 * it; other touches pan and zoom as in BitmapView.
 */
public class DotView extends BitmapView {

	public interface Delegate {
		/**
		 * Called after a curve's dots changed and its controls and path were rebuilt. Returns true
		 * if it changed the curve's controls, so the path is rebuilt from them.
		 */
		public boolean curveUpdated(DotView dotview, int curveIndex, Curve curve, Path path);
	}

	public boolean easyTouch;		// larger grab radius
	public boolean drawMoveLine;	// while dragging, link the finger to the dot
	public boolean scaleOpenCurve;	// dragging an end of an open curve rotates and scales it about the other end
	public Delegate delegate;

	ArrayList<Curve> mCurves = new ArrayList<Curve>();
	Paint mNodeStroke, mNodeStrokeHighlight, mNodeFill, mNodeFillHighlight, mClosedCurve, mClosedCurveFill, mOpenCurve, mMove;
	float mDensity;
	/**
	 * mDragCurve of -1 means no drag; mDragPoint is only read while mDragCurve is set.
	 */
	int mDragCurve = -1, mDragPoint = -1;
	float mGrabX, mGrabY;		// dragged dot minus finger, view pixels
	float mTouchX, mTouchY;		// finger, view pixels
	Path mViewPath = new Path();
	Matrix mInverse = new Matrix();

	public DotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
	}

	/** Paints for the dots, their highlighted (dragged) state, the curves and the move line; null ones are not drawn. */
	public void setCustomPaints(Paint nodeStroke, Paint nodeStrokeHighlight, Paint nodeFill, Paint nodeFillHighlight,
			Paint closedCurve, Paint closedCurveFill, Paint openCurve, Paint move) {
		mNodeStroke = nodeStroke;
		mNodeStrokeHighlight = nodeStrokeHighlight;
		mNodeFill = nodeFill;
		mNodeFillHighlight = nodeFillHighlight;
		mClosedCurve = closedCurve;
		mClosedCurveFill = closedCurveFill;
		mOpenCurve = openCurve;
		mMove = move;
		invalidate();
	}

	/** Adds a curve through copies of pts (content coordinates); its index is the number of curves before it. */
	public void addCurve(Vector2D[] pts, boolean closed) {
		mCurves.add(new Curve(pts, closed));
		// The new curve is last in the list, so its index is size - 1; updateCurve also lets the
		// delegate shape it once before it is first drawn.
		updateCurve(mCurves.size() - 1);
		invalidate();
	}

	public void clear() {
		mCurves.clear();
		// Also drops the drag indices, which would otherwise point into the emptied list.
		performTouchCancel();
	}

	/** The dots of a curve as x,y pairs in content coordinates. */
	public float[] getPoints(int curveIndex) {
		Vector2D[] pts = mCurves.get(curveIndex).points;
		float[] ret = new float[pts.length * 2];
		for (int i = 0; i < pts.length; i++) {
			ret[2 * i] = pts[i].x;
			ret[2 * i + 1] = pts[i].y;
		}
		return ret;
	}

	/** Ends a drag in progress; the dot stays where it was moved. */
	public void performTouchCancel() {
		mDragCurve = -1;
		mDragPoint = -1;
		invalidate();
	}

	void updateCurve(int index) {
		Curve curve = mCurves.get(index);
		curve.updateControls();
		curve.buildPath();
		// When the delegate reports changed controls, only the path is rebuilt, not the controls,
		// so its changes last until the dots move again.
		if (delegate != null && delegate.curveUpdated(this, index, curve, curve.path))
			curve.buildPath();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With touch disabled it returns false, so neither the dots nor BitmapView's pan and zoom
		// react.
		if (!isEnableTouchEvent())
			return false;
		int action = event.getActionMasked();
		// Down picks a dot; a second finger or a cancel drops any drag so the gesture becomes a
		// pan or zoom.
		if (action == MotionEvent.ACTION_DOWN)
			pickDot(event.getX(), event.getY());
		else if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL)
			performTouchCancel();

		// With no dot held the event, including a down that missed every dot, goes to BitmapView.
		if (mDragCurve < 0)
			return super.onTouchEvent(event);
		if (action == MotionEvent.ACTION_MOVE)
			moveDot(event.getX(), event.getY());
		else if (action == MotionEvent.ACTION_UP)
			performTouchCancel();
		return true;
	}

	void pickDot(float x, float y) {
		// Grab radius in view pixels is 20 dp, or 40 dp with easyTouch (e.g. 80 px at density 2);
		// distances are compared squared, so no square root is needed.
		float radius = (easyTouch ? 40 : 20) * mDensity;
		float best = radius * radius;
		float[] p = new float[2];
		mDragCurve = -1;
		for (int c = 0; c < mCurves.size(); c++) {
			Vector2D[] pts = mCurves.get(c).points;
			for (int i = 0; i < pts.length; i++) {
				p[0] = pts[i].x;
				p[1] = pts[i].y;
				mDisplayMatrix.mapPoints(p);
				float d = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
				// With <= a later dot at the same distance wins, so among overlapping dots the
				// last one in the last curve is picked.
				if (d <= best) {
					best = d;
					mDragCurve = c;
					mDragPoint = i;
					// The offset from finger to dot is kept so the dot does not jump under the
					// finger when the drag starts.
					mGrabX = p[0] - x;
					mGrabY = p[1] - y;
				}
			}
		}
		mTouchX = x;
		mTouchY = y;
		invalidate();
	}

	void moveDot(float x, float y) {
		mTouchX = x;
		mTouchY = y;
		float[] p = { x + mGrabX, y + mGrabY };
		// Finger plus grab offset is mapped back into content coordinates, since the dots are
		// stored there.
		mDisplayMatrix.invert(mInverse);
		mInverse.mapPoints(p);
		Curve curve = mCurves.get(mDragCurve);
		Vector2D[] pts = curve.points;
		int last = pts.length - 1;
		// Applies only to the first or last dot of an open curve with at least two dots; the
		// opposite end a stays fixed.
		if (scaleOpenCurve && !curve.closed && last > 0 && (mDragPoint == 0 || mDragPoint == last)) {
			Vector2D a = pts[last - mDragPoint];
			float ux = pts[mDragPoint].x - a.x, uy = pts[mDragPoint].y - a.y;
			float vx = p[0] - a.x, vy = p[1] - a.y;
			// Example: a at the origin, old end at (2,0), new position (0,4) gives len 4, cos 0
			// and sin 2, so every dot turns a quarter turn about a and doubles its distance from
			// it.
			float len = ux * ux + uy * uy;
			// A zero-length u (both ends on one spot) has no rotation, so only the dragged dot
			// moves.
			if (len > 0) {
				// (cos, sin) = v / u as complex numbers: the rotation and scale taking the old end to the new
				float cos = (vx * ux + vy * uy) / len, sin = (vy * ux - vx * uy) / len;
				for (Vector2D q : pts) {
					float dx = q.x - a.x, dy = q.y - a.y;
					q.set(a.x + dx * cos - dy * sin, a.y + dx * sin + dy * cos);
				}
			}
		}
		// The dragged dot is set exactly to the finger position, also after the rotation, which
		// already put it there up to rounding.
		pts[mDragPoint].set(p[0], p[1]);
		updateCurve(mDragCurve);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Curve curve : mCurves) {
			// Transformed into view pixels so stroke widths stay the same at any zoom
			curve.path.transform(mDisplayMatrix, mViewPath);
			if (curve.closed) {
				drawPath(canvas, mClosedCurveFill);
				drawPath(canvas, mClosedCurve);
			} else {
				drawPath(canvas, mOpenCurve);
			}
		}
		float r = 6 * mDensity;
		float[] p = new float[2];
		// The line runs from the finger to the dot's current view position, with a circle at the
		// finger of twice the dot radius.
		if (drawMoveLine && mDragCurve >= 0 && mMove != null) {
			Vector2D dot = mCurves.get(mDragCurve).points[mDragPoint];
			p[0] = dot.x;
			p[1] = dot.y;
			mDisplayMatrix.mapPoints(p);
			canvas.drawLine(mTouchX, mTouchY, p[0], p[1], mMove);
			canvas.drawCircle(mTouchX, mTouchY, 2 * r, mMove);
		}
		for (int c = 0; c < mCurves.size(); c++) {
			Vector2D[] pts = mCurves.get(c).points;
			for (int i = 0; i < pts.length; i++) {
				boolean hi = c == mDragCurve && i == mDragPoint;
				p[0] = pts[i].x;
				p[1] = pts[i].y;
				mDisplayMatrix.mapPoints(p);
				// Fill first, then stroke, so the outline lies on top; the dragged dot uses the
				// highlight paints.
				drawDot(canvas, p, r, hi ? mNodeFillHighlight : mNodeFill);
				drawDot(canvas, p, r, hi ? mNodeStrokeHighlight : mNodeStroke);
			}
		}
	}

	void drawPath(Canvas canvas, Paint paint) {
		if (paint != null)
			canvas.drawPath(mViewPath, paint);
	}

	static void drawDot(Canvas canvas, float[] p, float r, Paint paint) {
		if (paint != null)
			canvas.drawCircle(p[0], p[1], r, paint);
	}
}
