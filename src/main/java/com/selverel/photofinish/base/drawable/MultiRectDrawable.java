/*
 * Drawable that strokes a set of MFRect outlines, offset by the top-left corner of its bounds. The
 * line width is recomputed from the bounds on every draw. It keeps the same array it was given, so
 * later changes to those rects show at the next redraw.
 */
package com.selverel.photofinish.base.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selverel.math.MFRect;

/**
 * Outlines of rectangles given in the pixels of the image it is laid over (bounds origin = image
 * origin, one unit = one pixel). No intrinsic size (-1), so it never shrinks a LayerDrawable.
 */
public class MultiRectDrawable extends Drawable {

	MFRect[] mRects;
	Paint mPaint;

	public MultiRectDrawable(MFRect[] rects) {
		mRects = rects;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(0xff33ccff);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// A line width in proportion to the image, e.g. 4 px on a 600 px side
		mPaint.setStrokeWidth(Math.max(2f, Math.min(b.width(), b.height()) / 150f));
		// Only the bounds' offset is added, with no scaling, so one rect unit is one bounds pixel;
		// the 2 px minimum width applies once the shorter side is below 300.
		for (MFRect r : mRects)
			canvas.drawRect(b.left + r.x, b.top + r.y, b.left + r.right(), b.top + r.bottom(), mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
