/*
 * Loads SVG documents through AndroidSVG and wraps them as Android Drawables. fixViewBox gives a
 * document a view box from its size and sets its width and height to 100%, so rendering fills
 * whatever rectangle CaverockDrawable passes. The drawable renders straight onto the caller's
 * canvas, or, once alpha is below 255 or a color filter is set, into an offscreen bitmap sized to
 * its bounds that is then drawn with the paint.
 */
package com.selverel.libs.utils.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.selverel.libs.utils.ReopenableStream;
import com.selverel.math.Vector2D;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOExceptionWithCause;

public class CaveRock {
	
	/**
	 * A document without a view box and without a positive size gets no view box; a parse error
	 * from the percentage sizes is ignored.
	 */
	static public void fixViewBox(SVG svg) {
		if (svg.getDocumentViewBox() == null) {
			if (svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
				svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
			}
		}
		
		try {
			svg.setDocumentWidth("100%");
			svg.setDocumentHeight("100%");
		} catch (SVGParseException e) {
		}
	}
	
	static public Drawable decode(String fname) throws IOException {
		InputStream stream = ReopenableStream.createReopenable(fname).reopen();

		SVG svg;
		try {
			svg = SVG.getFromInputStream(stream);
			fixViewBox(svg);
		} catch (SVGParseException e) {
			// Parse failures surface as IOException, so callers handle one checked exception type.
			throw new IOExceptionWithCause("could not load SVG " + fname, e);
		}
		return new CaverockDrawable(svg);
	}

	static public Vector2D decodeSize(String fname) throws IOException {
		InputStream stream = ReopenableStream.createReopenable(fname).reopen();

		Vector2D ret = new Vector2D();

		SVG svg;
		try {
			svg = SVG.getFromInputStream(stream);
			// fixViewBox is not applied here, so these are the sizes as declared in the document.
			ret.x = svg.getDocumentWidth();
			ret.y = svg.getDocumentHeight();
		} catch (SVGParseException e) {
			throw new IOExceptionWithCause("could not load SVG " + fname, e);
		}
		return ret;
	}

	static public class CaverockDrawable extends Drawable {
		private final static String TAG = "CaverockDrawable";

		
		/**
		 * Reuses the given bitmap when its size already matches; otherwise it returns a new
		 * ARGB_8888 bitmap, which keeps an alpha channel, and the caller recycles the old one.
		 */
		public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
			if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return bmp;
		}
		
		public CaverockDrawable(SVG svg) {
			this.svg = svg;
		}
		
		SVG svg;
		RectF rect = new RectF();
		
		boolean bitmapAccel = false;
		Bitmap bitmap;
		Canvas mCanvas;
		
		/**
		 * Needs bitmap and mCanvas, which updateForBounds creates while bitmapAccel is on.
		 */
		public void updateBitmap() {
			// Cleared first, so translucent parts do not build up over repeated draws.
			bitmap.eraseColor(Color.TRANSPARENT);
			// The renderer leaves its transform on the canvas, so the next render would be moved.
			int save = mCanvas.save();
			svg.renderToCanvas(mCanvas, rect);
			mCanvas.restoreToCount(save);
		}
		
		Paint paint = new Paint();
				
		@Override
		public void draw(Canvas canvas) {
			Log.d(TAG, "Drawing caverock drawable");

			// Bounds are re-read on every draw because onBoundsChange does nothing.
			updateForBounds(getBounds());
			if (bitmapAccel) {
				updateBitmap();
				canvas.drawBitmap(bitmap, null, getBounds(), paint);
			} else {
				// The caller's canvas is given back as it came.
				int save = canvas.save();
				svg.renderToCanvas(canvas, rect);
				canvas.restoreToCount(save);
			}
		}
		
		// Render through an offscreen bitmap only when alpha or a color filter is applied
		public void tryOptimizeSize() {
			// Direct rendering ignores the paint, so it is used only at full opacity with no
			// filter; leaving bitmap mode frees the bitmap.
			if (paint.getAlpha() == 255 && paint.getColorFilter() == null) {
				bitmapAccel = false;
				if (bitmap != null)
					bitmap.recycle();
				bitmap = null;
				mCanvas = null;
			} else {
				bitmapAccel = true;
			}
		}
		
		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			tryOptimizeSize();
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
			tryOptimizeSize();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void onBoundsChange(Rect newBounds) {
		}

		public void updateForBounds(Rect newBounds) {
			rect.set(newBounds);
			if (bitmapAccel) {
				// The offscreen bitmap is drawn at the bounds, so the document goes at its origin.
				rect.offsetTo(0, 0);
				final int width = newBounds.width();
				final int height = newBounds.height();

				Bitmap newBitmap = resizeBitmap(bitmap, width, height);
				if (newBitmap != bitmap) {
					if (bitmap != null)
						bitmap.recycle();
					bitmap = newBitmap;
					mCanvas = new Canvas(bitmap);
				}
			}
		}

	}
}
