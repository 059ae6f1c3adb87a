/*
 * zoomTo builds the target matrix, reads the view's current one, and animates between them by
 * blending all nine values. A new call cancels the running animation and starts from wherever that
 * animation had reached.
 */
package com.selverel.libs.helper;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.selverel.libs.widget.BitmapView;

/**
 * Animates a BitmapView's display matrix so that a rectangle of its content fills the view.
 */
public class ScrollZoomAnimator {

	BitmapView mView;
	ValueAnimator mAnimator;

	public ScrollZoomAnimator(BitmapView view) {
		mView = view;
	}

	/** Zooms so contentRect fits inside the view, centred, over ms milliseconds. */
	public void zoomTo(RectF contentRect, long ms) {
		int w = mView.getWidth(), h = mView.getHeight();
		// Before layout (or for an empty rect) there is no scale that fills the view
		if (w == 0 || h == 0 || contentRect.isEmpty())
			return;
		// The smaller ratio makes the whole rect fit. For example, a 200×100 rect in a 400×400
		// view gives s = min(2, 4) = 2.
		float s = Math.min(w / contentRect.width(), h / contentRect.height());
		Matrix m = new Matrix();
		m.setScale(s, s);
		// Puts the scaled rect's centre on the view's centre. With the rect centred at (100, 50)
		// and s = 2, the shift is (200 - 200, 200 - 100) = (0, 100).
		m.postTranslate(w / 2f - s * contentRect.centerX(), h / 2f - s * contentRect.centerY());
		final float[] to = new float[9];
		m.getValues(to);
		final float[] from = new float[9];
		// m is reused for the start matrix after its values were copied into to.
		mView.getInnerTransformMatrix(m);
		m.getValues(from);

		if (mAnimator != null)
			mAnimator.cancel();
		final Matrix step = new Matrix();
		final float[] v = new float[9];
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(ms);
		// Decelerate gives exactly 1 at the end, so the last step lands on the target
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				for (int i = 0; i < 9; i++)
					v[i] = from[i] * (1 - t) + to[i] * t;
				step.setValues(v);
				mView.setDisplayMatrix(step);
			}
		});
		mAnimator.start();
	}
}
