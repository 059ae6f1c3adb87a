/*
 * Splash view that adds itself, full size, to a given content root with a white background and
 * draws an asset bitmap centred in it, scaled down only if it does not fit. Its delegate hears
 * three moments in order: the first pre-draw, the start of the fade, and the end after removal.
 * The delegate is called without a null check, so it must be assigned before the view is first
 * drawn. doneIniting starts a fade-out, after which the view hides, detaches itself, recycles the
 * bitmap and reports it is done; forceFront can first move it into the decor view so content
 * changes cannot cover it.
 */
package com.selverel.libs.widget.logoview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;

/**
 * Full-screen logo shown over the activity while it initialises; fades out and removes itself
 * after doneIniting().
 */
public class IOLogoView extends View {

	final static String TAG = IOLogoView.class.getSimpleName();
	final static int FADE_DURATION = 500; // ms

	public interface Delegate {
		void onFirstDraw(IOLogoView ioLogo);

		void onFadeOutStart(IOLogoView ioLogo);

		void onFadeOutDone(IOLogoView ioLogo);
	}

	public Delegate delegate;

	Activity mActivity;
	Bitmap mBitmap;
	Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Rect mDst = new Rect();

	public IOLogoView(Activity activity, View contentRoot, String imageAssetPath) {
		super(activity);
		mActivity = activity;
		try {
			// A failed decode only logs; mBitmap stays null and onDraw then shows just the white
			// background.
			mBitmap = BitmapUtils.decode(imageAssetPath, Bitmap.Config.ARGB_8888, false, -1);
		} catch (IOException e) {
			Log.e(TAG, "Could not decode logo " + imageAssetPath, e);
		}
		setBackgroundColor(Color.WHITE);
		// swallows touches so nothing under the logo reacts
		setClickable(true);
		((ViewGroup) contentRoot).addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// the first frame: the logo is laid out and about to be drawn
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed on its first call so onFirstDraw fires once; returning true lets that
				// frame be drawn.
				getViewTreeObserver().removeOnPreDrawListener(this);
				delegate.onFirstDraw(IOLogoView.this);
				return true;
			}
		});
	}

	/**
	 * Moves the logo into the window's decor view, above the content frame, so setContentView
	 * (which empties the content frame) and views added later to the content do not cover it.
	 */
	public void forceFront() {
		ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
		// Already in the decor view: only its place among the decor's children changes.
		if (getParent() != decor) {
			((ViewGroup) getParent()).removeView(this);
			decor.addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		bringToFront();
	}

	public void doneIniting() {
		AlphaAnimation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(FADE_DURATION);
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				delegate.onFadeOutStart(IOLogoView.this);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden right away because, once the animation ends, the view would otherwise be
				// drawn at full opacity again until it is removed.
				setVisibility(View.GONE);
				// removed on the next loop: a view must not leave its parent while it is drawn
				post(new Runnable() {
					@Override
					public void run() {
						((ViewGroup) getParent()).removeView(IOLogoView.this);
						// Recycled only after removal, so no later frame can draw it; onDraw skips
						// a null bitmap.
						if (mBitmap != null)
							mBitmap.recycle();
						mBitmap = null;
						delegate.onFadeOutDone(IOLogoView.this);
					}
				});
			}
		});
		startAnimation(fade);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			// centred, shrunk to fit when larger than the view
			int w = mBitmap.getWidth(), h = mBitmap.getHeight();
			// Example: a 400x200 logo in a 300x600 view gives scale min(1, 0.75, 3) = 0.75 and a
			// 300x150 rectangle from (0,225) to (300,375); a logo smaller than the view keeps its
			// size.
			float scale = Math.min(1f, Math.min(getWidth() / (float) w, getHeight() / (float) h));
			int dw = (int) (w * scale), dh = (int) (h * scale);
			mDst.set((getWidth() - dw) / 2, (getHeight() - dh) / 2, (getWidth() + dw) / 2,
					(getHeight() + dh) / 2);
			canvas.drawBitmap(mBitmap, null, mDst, mPaint);
		}
	}
}
