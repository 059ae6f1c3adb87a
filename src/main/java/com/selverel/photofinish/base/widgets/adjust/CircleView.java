package com.selverel.photofinish.base.widgets.adjust;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.widget.BitmapView;
import com.selverel.math.MatrixUtils;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;

import java.util.ArrayList;

/**
 * A circle over the content (e.g. an iris) that one finger moves (from its inner half) or resizes
 * (from its rim). Other touches pan and zoom as in BitmapView.
 */
public class CircleView extends BitmapView {

	ArrayList<Vector2D> mCenters = new ArrayList<Vector2D>();	// content coordinates
	float mRadius, mMaxRadius;
	Paint mPaint;
	float mTolerance;		// view pixels around the rim that still grab it
	int mDragIndex = -1;
	boolean mResizing;
	float mGrabX, mGrabY;	// centre minus finger, content coordinates
	Matrix mInverse = new Matrix();

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mTolerance = 16 * density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(2 * density);
		mPaint.setColor(0xffffffff);
	}

	public void addToSynchMatrixListener(SynchMatrixListener listener) {
		listener.add(this);
	}

	public void allowTouch(boolean allow) {
		enableTouchEvent(allow);
		mDragIndex = -1;
	}

	public void clear() {
		mCenters.clear();
		mRadius = 0;
		mDragIndex = -1;
		invalidate();
	}

	/** Shows one circle; when resized, its radius stays within 1..refMaxRadius (content pixels). */
	public void setCircle(float radius, Vector2D center, int refMaxRadius) {
		mCenters.clear();
		mCenters.add(new Vector2D(center.x, center.y));
		mRadius = radius;
		mMaxRadius = refMaxRadius;
		invalidate();
	}

	public Vector2D getCenter(int index) {
		Vector2D c = mCenters.get(index);
		return new Vector2D(c.x, c.y);
	}

	public int getCurrentRadius() {
		return Math.round(mRadius);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnableTouchEvent())
			return false;
		int action = event.getActionMasked();
		float[] p = { event.getX(), event.getY() };
		mDisplayMatrix.invert(mInverse);
		mInverse.mapPoints(p);
		if (action == MotionEvent.ACTION_DOWN)
			pick(p[0], p[1]);
		else if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL)
			mDragIndex = -1;

		if (mDragIndex < 0)
			return super.onTouchEvent(event);
		if (action == MotionEvent.ACTION_MOVE) {
			Vector2D c = mCenters.get(mDragIndex);
			if (mResizing)
				mRadius = NumberUtils.clamp((float) Math.hypot(p[0] - c.x, p[1] - c.y), 1, mMaxRadius);
			else
				c.set(p[0] + mGrabX, p[1] + mGrabY);
			invalidate();
		} else if (action == MotionEvent.ACTION_UP) {
			mDragIndex = -1;
		}
		return true;
	}

	void pick(float x, float y) {
		float tolerance = mTolerance / MatrixUtils.getScaleX(mDisplayMatrix);
		mDragIndex = -1;
		for (int i = 0; i < mCenters.size(); i++) {
			Vector2D c = mCenters.get(i);
			float d = (float) Math.hypot(x - c.x, y - c.y);
			if (d <= mRadius + tolerance) {
				mDragIndex = i;
				mResizing = d > mRadius / 2;
				mGrabX = c.x - x;
				mGrabY = c.y - y;
				return;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float s = MatrixUtils.getScaleX(mDisplayMatrix);
		float[] p = new float[2];
		for (Vector2D c : mCenters) {
			p[0] = c.x;
			p[1] = c.y;
			mDisplayMatrix.mapPoints(p);
			canvas.drawCircle(p[0], p[1], mRadius * s, mPaint);
			canvas.drawPoint(p[0], p[1], mPaint);
		}
	}
}
