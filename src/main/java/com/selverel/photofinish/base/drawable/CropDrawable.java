/*
 * Drawable that stretches its bitmap over its whole bounds with bitmap filtering and reports the
 * bitmap's size as its intrinsic size. Alpha and colour filter are both applied through its single
 * Paint.
 */
package com.selverel.photofinish.base.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled into the drawable's bounds; its intrinsic size is the bitmap's.
 */
public class CropDrawable extends Drawable {

	Bitmap mBitmap;
	Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public CropDrawable(Bitmap bmp) {
		mBitmap = bmp;
	}

	@Override
	public void draw(Canvas canvas) {
		// A null source rectangle draws the whole bitmap, scaled to the bounds even when the
		// aspect ratios differ.
		canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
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
		// Reported opaque only when the bitmap has no alpha channel.
		return mBitmap.hasAlpha() ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
	}
}
