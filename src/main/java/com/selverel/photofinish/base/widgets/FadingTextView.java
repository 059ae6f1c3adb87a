/*
 * Wraps a TextView with two alpha animations, opaque-in and opaque-out, built once in init and
 * reused by every fade call. Each animation's end listener sets the view's visibility to match its
 * final alpha: VISIBLE after a fade-in, INVISIBLE (layout space kept) after a fade-out.
 */
package com.selverel.photofinish.base.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * A {@link TextView} that fades in and out with a simple call to {@link #doFadeIn} or {@link #doFadeOut}.
 * 
 *
 */
public class FadingTextView extends TextView {
	protected static final String TAG = "FadingTextView";

	/**
	 * Both animations share one duration, 250 ms unless setFadingDuration changes it.
	 */
	Animation mFadeIn;
	Animation mFadeOut;

	public FadingTextView(Context context) {
		super(context);
		init();
	}

	private void init() {

		mFadeIn = new AlphaAnimation(0f, 1f);
		mFadeIn.setInterpolator(new DecelerateInterpolator()); // decelerates
		mFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.d(TAG, "FadeIn started");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// An AlphaAnimation's alpha is dropped once it ends unless fill-after is set, so
				// the visibility set here is what keeps the final state.
				setVisibility(View.VISIBLE);
				Log.d(TAG, "FadeIn ended");
			}
		});

		mFadeOut = new AlphaAnimation(1f, 0f);
		mFadeOut.setInterpolator(new AccelerateInterpolator()); // accelerates
		mFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.d(TAG, "FadeOut started");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without this the text would snap back to full opacity after fading out.
				setVisibility(View.INVISIBLE);
				Log.d(TAG, "FadeOut ended");
			}
		});

		setFadingDuration(250);
	}

	/**
	 * Sets both fades to the same length, so in and out always take equal time.
	 */
	public void setFadingDuration(long durationMillis) {
		mFadeIn.setDuration(durationMillis);
		mFadeOut.setDuration(durationMillis);
	}

	public void doFadeIn() {
		startAnimation(mFadeIn);
	}

	public void doFadeOut() {
		startAnimation(mFadeOut);
	}
}
