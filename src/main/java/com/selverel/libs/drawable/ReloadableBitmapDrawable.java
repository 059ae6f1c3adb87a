/*
 * Keeps an SVG path and a bitmap rendered from it at the last on-screen size. draw works out that
 * size from the bounds and the canvas scale, applies maxPixelCount, and renders again only when
 * the result differs from loadedWidth and loadedHeight. A state change only picks one of four
 * Paints, and alpha and colour filters go to all four, so state switches never render again. The
 * intrinsic size is the SVG's declared size, read once in the constructor.
 */
package com.selverel.libs.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.selverel.libs.utils.svg.SVGUtils;
import com.selverel.math.MatrixUtils;
import com.selverel.math.Vector2D;

/**
 * Draws an SVG file rendered at the size it is drawn on screen, rendering it again when that size
 * changes, with one Paint per state: default, pressed, selected, disabled.
 */
public class ReloadableBitmapDrawable extends Drawable {

	/** positive = at most that many pixels; negative = scale code: -1 full size, -n = each side / 2^(n-1) */
	public int maxPixelCount = -1;

	final String path;
	/**
	 * Stays -1 when the SVG size can't be read, which layouts take as having no intrinsic size.
	 */
	int intrinsicWidth = -1, intrinsicHeight = -1;
	Bitmap bitmap;
	// Size last asked for, so a failed load is not retried on every draw.
	int loadedWidth, loadedHeight;
	/**
	 * False by default: the drawable is not stateful and always draws with defaultPaint.
	 */
	boolean hasState;

	final Paint defaultPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint pressPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint selectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint disablePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Paint paint = defaultPaint;

	public ReloadableBitmapDrawable(String path) {
		this.path = path;
		Vector2D size = SVGUtils.easyDecodeSize(path);
		if (size != null) {
			intrinsicWidth = (int) size.x;
			intrinsicHeight = (int) size.y;
		}
	}

	public Paint getDefaultPaint() {
		return defaultPaint;
	}

	public Paint getPressPaint() {
		return pressPaint;
	}

	public Paint getSelectPaint() {
		return selectPaint;
	}

	public Paint getDisablePaint() {
		return disablePaint;
	}

	public void setHasState(boolean hasState) {
		this.hasState = hasState;
		// A drawable that becomes stateful after it was attached takes its view's current state.
		if (getCallback() instanceof View)
			setState(((View) getCallback()).getDrawableState());
		// The paint is worked out again even when setState saw no change, because turning hasState
		// on or off by itself changes which paint applies.
		onStateChange(getState());
		invalidateSelf();
	}

	@Override
	public boolean isStateful() {
		return hasState;
	}

	/** Pressed beats selected, which beats disabled, as in the buttons' text colours. */
	@Override
	protected boolean onStateChange(int[] state) {
		boolean pressed = false, selected = false, enabled = false;
		for (int s : state) {
			pressed |= s == android.R.attr.state_pressed;
			selected |= s == android.R.attr.state_selected;
			enabled |= s == android.R.attr.state_enabled;
		}
		// Example: pressed alone, without enabled, still picks pressPaint, and enabled alone picks
		// defaultPaint.
		Paint p = !hasState ? defaultPaint : pressed ? pressPaint : selected ? selectPaint : !enabled ? disablePaint : defaultPaint;
		boolean changed = p != paint;
		paint = p;
		// The return value tells the caller whether a redraw is needed.
		return changed;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (bounds.isEmpty())
			return;
		// Size on screen: the bounds under the canvas scale (ImageView's FIT_CENTER matrix).
		float scale = Math.abs(MatrixUtils.getScaleX(canvas.getMatrix()));
		// Example: bounds 100 px wide under a 2× canvas scale are rendered 200 px wide.
		int w = Math.round(bounds.width() * scale), h = Math.round(bounds.height() * scale);
		if (maxPixelCount > 0 && (long) w * h > maxPixelCount) {
			// Both sides shrink by the same factor. For example, 400×400 with a budget of 40000
			// gives s = sqrt(0.25) = 0.5, so 200×200.
			double s = Math.sqrt(maxPixelCount / ((double) w * h));
			w = (int) (w * s);
			h = (int) (h * s);
		} else if (maxPixelCount < 0) {
			w >>= -maxPixelCount - 1;
			h >>= -maxPixelCount - 1;
		}
		// At least 1×1, so a tiny drawable or a large shift still asks for a valid bitmap size.
		w = Math.max(1, w);
		h = Math.max(1, h);
		if (w != loadedWidth || h != loadedHeight) {
			loadedWidth = w;
			loadedHeight = h;
			// The old bitmap is simply replaced. A null result means nothing is drawn until the
			// size changes.
			bitmap = SVGUtils.easyDecodeAsBitmap(path, w, h, Bitmap.Config.ARGB_8888);
		}
		// The bitmap is drawn into the bounds, and the canvas scale maps it back. With no budget
		// hit and a code of -1, that is about one bitmap pixel per screen pixel.
		if (bitmap != null)
			canvas.drawBitmap(bitmap, null, bounds, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		defaultPaint.setAlpha(alpha);
		pressPaint.setAlpha(alpha);
		selectPaint.setAlpha(alpha);
		disablePaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		defaultPaint.setColorFilter(cf);
		pressPaint.setColorFilter(cf);
		selectPaint.setColorFilter(cf);
		disablePaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the ARGB_8888 rendering can have transparent areas and
		// the alpha can be lowered.
		return PixelFormat.TRANSLUCENT;
	}
}
