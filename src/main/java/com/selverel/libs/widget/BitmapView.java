/*
 * A custom view that draws one piece of content through a single content-to-view matrix. It refits
 * the content when the content or view size changes, and turns touches into pan and pinch-zoom.
 * setBitmap and setDrawable both go through setContent, which records the size and calls fit;
 * onSizeChanged calls fit too. Every matrix change, whether from fitting, touch or
 * setDisplayMatrix, ends in onMatrixChanged, which redraws and tells the listener. Zoom is
 * measured against fitScale, so the zoom limits mean the same for any content or view size.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.math.MatrixUtils;
import com.selverel.math.NumberUtils;

/**
 * Shows a Bitmap or a Drawable (drawn in content coordinates, bounds 0,0..content size) through a
 * display matrix (content -> view). One finger pans, two or more pan and pinch-zoom.
 */
public class BitmapView extends View {

	// autoFitMethod flags, applied when new content is set, the content size changes or the view is resized
	public static final int FIT_SCALE = 1;			// scale the content to fit inside the view
	public static final int FIT_CENTER = 2;			// centre the content in the view
	public static final int FIT_KEEP_SAME_SIZE = 4;	// new content of the old size keeps the current matrix

	public interface OnMatrixChangeListener {
		public void onMatrixChange(BitmapView view, Matrix matrix);
	}

	/**
	 * Scale to fit and centre. FIT_KEEP_SAME_SIZE must be added to keep the current view when
	 * swapping in content of the same size.
	 */
	public int autoFitMethod = FIT_SCALE | FIT_CENTER;

	/**
	 * Shared by onDraw, fit and touch handling; it is rebuilt by fit and changed step by step by
	 * gestures.
	 */
	protected final Matrix mDisplayMatrix = new Matrix();

	Drawable mDrawable;
	Bitmap mBitmap;
	Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * 0 with no content, and for a drawable without an intrinsic size until setContentSize is
	 * called; fit and touch handling skip zero sizes.
	 */
	int mContentWidth, mContentHeight;
	// Zoom limits relative to the fit scale (1 = the whole content fits the view)
	float mMinZoom = 1f, mMaxZoom = 20f;
	boolean mTouchEnabled = true;
	OnMatrixChangeListener mMatrixListener;

	// Focus point and mean finger distance of the last event; mAnchorCount = fingers (0 = no gesture)
	int mAnchorCount;
	float mAnchorX, mAnchorY, mAnchorSpan;

	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bmp) {
		setContent(null, bmp, bmp == null ? 0 : bmp.getWidth(), bmp == null ? 0 : bmp.getHeight());
	}

	public void setDrawable(Drawable dr) {
		// A drawable with no intrinsic size reports -1, which is clamped to 0.
		setContent(dr, null, dr == null ? 0 : Math.max(0, dr.getIntrinsicWidth()), dr == null ? 0 : Math.max(0, dr.getIntrinsicHeight()));
	}

	void setContent(Drawable dr, Bitmap bmp, int width, int height) {
		// Detaches the old drawable, so its invalidations stop reaching this view.
		if (mDrawable != null)
			mDrawable.setCallback(null);
		mDrawable = dr;
		mBitmap = bmp;
		// Being the callback lets an animated drawable trigger redraws through invalidateDrawable.
		if (dr != null)
			dr.setCallback(this);
		// Compared before applyContentSize overwrites the old size.
		boolean sameSize = width == mContentWidth && height == mContentHeight;
		applyContentSize(width, height);
		// Without FIT_KEEP_SAME_SIZE every new content refits; with it, only a change of size
		// refits.
		if ((autoFitMethod & FIT_KEEP_SAME_SIZE) == 0 || !sameSize)
			fit(autoFitMethod);
		invalidate();
	}

	public void setContentSize(int width, int height) {
		// With the size unchanged, nothing refits and nothing redraws.
		boolean sameSize = width == mContentWidth && height == mContentHeight;
		applyContentSize(width, height);
		if (!sameSize)
			fit(autoFitMethod);
	}

	void applyContentSize(int width, int height) {
		mContentWidth = width;
		mContentHeight = height;
		if (mDrawable != null)
			mDrawable.setBounds(0, 0, width, height);
	}

	public int getContentWidth() {
		return mContentWidth;
	}

	public int getContentHeight() {
		return mContentHeight;
	}

	/** Scales the whole content into the view and centres it (zoom 1). */
	public void fitContents() {
		fit(FIT_SCALE | FIT_CENTER);
	}

	void fit(int method) {
		// fitScale would divide by zero here, so nothing happens until both sizes are known;
		// onSizeChanged runs fit again once the view is laid out.
		if (getWidth() == 0 || getHeight() == 0 || mContentWidth == 0 || mContentHeight == 0)
			return;
		float[] v = new float[9];
		mDisplayMatrix.getValues(v);
		// Without FIT_SCALE the current x scale is kept. The matrix is rebuilt as an even scale
		// plus a translation, so any rotation or uneven scale is dropped.
		float s = (method & FIT_SCALE) != 0 ? fitScale() : v[Matrix.MSCALE_X];
		float tx = v[Matrix.MTRANS_X], ty = v[Matrix.MTRANS_Y];
		if ((method & FIT_CENTER) != 0) {
			// A 1000x800 view with 2000x1000 content gives s = 0.5, so the content is drawn
			// 1000x500 with tx 0 and ty 150.
			tx = (getWidth() - s * mContentWidth) / 2;
			ty = (getHeight() - s * mContentHeight) / 2;
		} else if ((method & FIT_SCALE) != 0) {
			// FIT_SCALE alone pins the content to the top-left corner; with neither flag the old
			// translation stays.
			tx = ty = 0;
		}
		mDisplayMatrix.setScale(s, s);
		mDisplayMatrix.postTranslate(tx, ty);
		onMatrixChanged(mDisplayMatrix);
	}

	float fitScale() {
		// The smaller ratio makes all the content visible, with empty space left on the other
		// axis.
		return Math.min(getWidth() / (float) mContentWidth, getHeight() / (float) mContentHeight);
	}

	public void setMinZoom(float zoom) {
		mMinZoom = zoom;
	}

	public void setMaxZoom(float zoom) {
		mMaxZoom = zoom;
	}

	public void enableTouchEvent(boolean enable) {
		mTouchEnabled = enable;
		// Clearing the anchor makes the next touch start a new gesture and not jump.
		mAnchorCount = 0;
	}

	public boolean isEnableTouchEvent() {
		return mTouchEnabled;
	}

	/** Copies the display matrix (content -> view) into out. */
	public void getInnerTransformMatrix(Matrix out) {
		out.set(mDisplayMatrix);
	}

	/** Replaces the display matrix (used by the matrix syncer and the zoom animator). */
	public void setDisplayMatrix(Matrix m) {
		mDisplayMatrix.set(m);
		onMatrixChanged(mDisplayMatrix);
	}

	public void setOnMatrixChangeListener(OnMatrixChangeListener listener) {
		mMatrixListener = listener;
	}

	/** Called with the display matrix after every change; overrides must call super. */
	public void onMatrixChanged(Matrix m) {
		invalidate();
		// m is the view's own matrix and not a copy, so a listener must copy it to keep it.
		if (mMatrixListener != null)
			mMatrixListener.onMatrixChange(this, m);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs on the first layout as well, which is when content set earlier first gets fitted.
		fit(autoFitMethod);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			// The bitmap is drawn through the matrix with bitmap filtering, so scaled pixels are
			// smoothed.
			canvas.drawBitmap(mBitmap, mDisplayMatrix, mBitmapPaint);
		} else if (mDrawable != null) {
			// Saving and restoring keeps the matrix from affecting anything drawn after the
			// content.
			int save = canvas.save();
			canvas.concat(mDisplayMatrix);
			mDrawable.draw(canvas);
			canvas.restoreToCount(save);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets scheduled frames of this view's own drawable be accepted.
		return who == mDrawable || super.verifyDrawable(who);
	}

	@Override
	public void invalidateDrawable(Drawable dr) {
		// The drawable's dirty bounds are in content coordinates, so the whole view is redrawn
		if (dr == mDrawable)
			invalidate();
		else
			super.invalidateDrawable(dr);
	}

	/**
	 * Gestures may be handed over mid-way (e.g. at a second finger's ACTION_POINTER_DOWN), so every
	 * change of finger count re-anchors and only moves with an unchanged count pan or zoom.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchEnabled)
			return false;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Lifting the last finger ends the gesture; the next down only re-anchors.
			mAnchorCount = 0;
			return true;
		}
		// A finger going up is left out of the new anchor
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int n = 0;
		float fx = 0, fy = 0, span = 0;
		// On ACTION_POINTER_UP at least two pointers are present, so n is at least 1 and the
		// divisions below are defined.
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				fx += event.getX(i);
				fy += event.getY(i);
				n++;
			}
		}
		fx /= n;
		fy /= n;
		// The span is the mean distance from the focus: two fingers 200 apart give 100.
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip)
				span += (float) Math.hypot(event.getX(i) - fx, event.getY(i) - fy);
		}
		span /= n;

		// Only a move with the same finger count as the anchor changes the matrix; down,
		// pointer-down and pointer-up just re-anchor.
		if (action == MotionEvent.ACTION_MOVE && n == mAnchorCount && mContentWidth > 0 && mContentHeight > 0) {
			mDisplayMatrix.postTranslate(fx - mAnchorX, fy - mAnchorY);
			if (n > 1 && mAnchorSpan > 0 && span > 0) {
				// If getScaleX gives 1 and fitScale is 0.5, zoom is 2. A spread from span 100 to
				// 150 targets 3, which lies inside the default range of 1 to 20, so the matrix is
				// scaled by 1.5.
				float zoom = MatrixUtils.getScaleX(mDisplayMatrix) / fitScale();
				// A zoom already outside the limits (e.g. set by an animation) may only move back towards them
				float target = NumberUtils.clamp(zoom * span / mAnchorSpan, Math.min(mMinZoom, zoom), Math.max(mMaxZoom, zoom));
				// Scaling about the focus keeps the content point under the fingers in place.
				mDisplayMatrix.postScale(target / zoom, target / zoom, fx, fy);
			}
			// Runs after both pan and zoom, so neither can push the content away from the view's
			// centre.
			keepCenterOnContent();
			onMatrixChanged(mDisplayMatrix);
		}
		// The anchor is updated on every event, so each move is measured from the one before it.
		mAnchorCount = n;
		mAnchorX = fx;
		mAnchorY = fy;
		mAnchorSpan = span;
		return true;
	}

	/** Pans back so the view's centre stays over the content. */
	void keepCenterOnContent() {
		// In a 1000-wide view the centre x is 500. Content mapped to x 600..1400 gives dx = -100,
		// which moves its left edge onto the centre.
		RectF r = new RectF(0, 0, mContentWidth, mContentHeight);
		mDisplayMatrix.mapRect(r);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float dx = cx < r.left ? cx - r.left : (cx > r.right ? cx - r.right : 0);
		float dy = cy < r.top ? cy - r.top : (cy > r.bottom ? cy - r.bottom : 0);
		mDisplayMatrix.postTranslate(dx, dy);
	}
}
