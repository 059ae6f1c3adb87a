/*
 * Extends BitmapView with one adjustable circle kept in content coordinates. Each touch is first
 * mapped back into content coordinates through the inverse of mDisplayMatrix. On ACTION_DOWN pick
 * decides whether the finger is on the circle and whether it moves or resizes it; later moves then
 * update the centre or the radius. A second pointer, a cancel or an up ends the drag, and touches
 * that miss the circle go to BitmapView for pan and zoom. onDraw maps the centre forward again and
 * scales the radius by the matrix's x scale.
 */
package com.selverel.photofinish.base.widgets.adjust;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * A circle over the content (e.g. an iris) that one finger moves (from its inner half) or resizes
 * (from its rim). Other touches pan and zoom as in BitmapView.
 */
public class CircleView extends BitmapView {

    Vector2D mCenter;       // content coordinates; null while no circle is shown
    /**
     * Both in content pixels; mMaxRadius only caps resizing by touch, not setCircle.
     */
    float mRadius, mMaxRadius;
    Paint mPaint;
    float mTolerance;       // view pixels around the rim that still grab it
    boolean mDragging, mResizing;
    float mGrabX, mGrabY;   // centre minus finger, content coordinates
    Matrix mInverse = new Matrix();

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTolerance = 16 * density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.WHITE);
    }

    public void addToSynchMatrixListener(SynchMatrixListener listener) {
        listener.add(this);
    }

    public void allowTouch(boolean allow) {
        enableTouchEvent(allow);
        // A drag in progress is dropped either way, so turning touch back on never resumes it.
        mDragging = false;
    }

    public void clear() {
        mCenter = null;
        mRadius = 0;
        mDragging = false;
        invalidate();
    }

    /** Shows one circle; when resized, its radius stays within 1..refMaxRadius (content pixels). */
    public void setCircle(float radius, Vector2D center, int refMaxRadius) {
        mCenter = new Vector2D(center.x, center.y);
        mRadius = radius;
        mMaxRadius = refMaxRadius;
        invalidate();
    }

    /** The circle's centre (index 0, the only circle). */
    public Vector2D getCenter(int index) {
        // Returns a copy, so callers cannot move the circle through it; the index is not read, and
        // setCircle must have run first.
        return new Vector2D(mCenter.x, mCenter.y);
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
        // Inverted on every event because BitmapView's pan and zoom can change the matrix between
        // events.
        mDisplayMatrix.invert(mInverse);
        mInverse.mapPoints(p);
        if (action == MotionEvent.ACTION_DOWN)
            pick(p[0], p[1]);
        else if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL)
            mDragging = false;

        if (!mDragging)
            return super.onTouchEvent(event);
        if (action == MotionEvent.ACTION_MOVE) {
            if (mResizing)
                mRadius = NumberUtils.clamp((float) Math.hypot(p[0] - mCenter.x, p[1] - mCenter.y), 1, mMaxRadius);
            else
                mCenter.set(p[0] + mGrabX, p[1] + mGrabY);
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            mDragging = false;
        }
        return true;
    }

    void pick(float x, float y) {
        mDragging = false;
        if (mCenter == null)
            return;
        // The 16 dp rim tolerance converted to content units; e.g. 32 px at zoom 2 is 16 content
        // px, so the grab band stays the same size on screen.
        float tolerance = mTolerance / MatrixUtils.getScaleX(mDisplayMatrix);
        float d = (float) Math.hypot(x - mCenter.x, y - mCenter.y);
        if (d <= mRadius + tolerance) {
            mDragging = true;
            // The inner half of the radius moves the circle, and anything farther out up to the
            // tolerance resizes it; with radius 40, a touch 15 away moves and one 30 away resizes.
            mResizing = d > mRadius / 2;
            mGrabX = mCenter.x - x;
            mGrabY = mCenter.y - y;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCenter == null)
            return;
        float[] p = { mCenter.x, mCenter.y };
        mDisplayMatrix.mapPoints(p);
        // The centre goes through the full matrix, while the radius is scaled by the x scale
        // alone.
        canvas.drawCircle(p[0], p[1], mRadius * MatrixUtils.getScaleX(mDisplayMatrix), mPaint);
        // A point in the same stroke paint marks the centre.
        canvas.drawPoint(p[0], p[1], mPaint);
    }
}
