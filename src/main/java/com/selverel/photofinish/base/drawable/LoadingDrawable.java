/*
 * Animated loading indicator: draw() works out from the elapsed uptime which block is lit, then
 * schedules its own next redraw. After start() the animation therefore keeps running with no timer
 * of its own. mStartTime is the only state it needs. setColors and setNumberOfBlocks redraw at
 * once, while setBlockTime takes effect at the next draw.
 */
package com.selverel.photofinish.base.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A row of circles (blocks) across the bounds; after start() they light up one after another,
 * each for the block time. No intrinsic size, so it fills its view.
 */
public class LoadingDrawable extends Drawable {

	public enum EShape {
		CIRCLE
	}

	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int mOnColor = 0xffffffff, mOffColor = 0xff808080;
	int mNumBlocks = 5;
	long mBlockTime = 150;
	long mStartTime = -1;	// -1 = not started, all blocks off
	Runnable mTick = new Runnable() {
		@Override
		public void run() {
			invalidateSelf();
		}
	};

	public void setColors(int on, int off) {
		mOnColor = on;
		mOffColor = off;
		invalidateSelf();
	}

	/** Circles are the only shape. */
	public void setShape(EShape shape) {
	}

	public void setNumberOfBlocks(int numBlocks) {
		mNumBlocks = numBlocks;
		invalidateSelf();
	}

	public void setBlockTime(long time) {
		mBlockTime = time;
	}

	/** (Re)starts the animation from the first block. */
	public void start() {
		mStartTime = SystemClock.uptimeMillis();
		// Drops a pending tick timed for the old start, so the next draw schedules from the new
		// one.
		unscheduleSelf(mTick);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		long now = SystemClock.uptimeMillis();
		// Example: 700 ms after start with 150 ms blocks and 5 blocks, 700 / 150 = 4 and 4 % 5 =
		// 4, so the fifth block is lit; at 750 ms it wraps to the first.
		int lit = mStartTime < 0 ? -1 : (int) ((now - mStartTime) / mBlockTime % mNumBlocks);
		float cell = b.width() / (float) mNumBlocks;
		// The diameter is 60% of a cell, capped at the height; e.g. 500x40 bounds give 100 px
		// cells and a radius of 20.
		float half = Math.min(cell * 0.6f, b.height()) / 2;
		float cy = b.exactCenterY();
		for (int i = 0; i < mNumBlocks; i++) {
			float cx = b.left + cell * (i + 0.5f);
			mPaint.setColor(i == lit ? mOnColor : mOffColor);
			canvas.drawCircle(cx, cy, half, mPaint);
		}
		// Redraw when the next block lights; this stops by itself while the drawable is not drawn
		if (mStartTime >= 0)
			scheduleSelf(mTick, now + mBlockTime - (now - mStartTime) % mBlockTime);
	}

	@Override
	public void setAlpha(int alpha) {
		// Unlike the other setters this does not invalidate, so the new alpha shows at the next
		// redraw.
		mPaint.setAlpha(alpha);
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
