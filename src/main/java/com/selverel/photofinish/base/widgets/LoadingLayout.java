package com.selverel.photofinish.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.photofinish.base.R;
import com.selverel.photofinish.base.drawable.LoadingDrawable;
import com.selverel.photofinish.base.utils.GeneralUtility;
import com.selverel.photofinish.base.utils.LayoutSizes;

public class LoadingLayout extends RelativeLayout {
	private static String TAG = LoadingLayout.class.getSimpleName();

	Animation mAnimeFadeIn;
	Animation mAnimeFadeOut;

	LoadingImageView mImage; // This is the animated loading image

	TextView mText; // This is the status message
	String mTextBackup; // Status message backup

	boolean mIsFull; // full screen loading
	/**
	 * Reference count: each show() must be matched by one hide().
	 */
	int mCounter; // How many calls to show() 

	public static interface Delegate {
		void onLoadingFinished(LoadingLayout caller);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	Delegate delegate;

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.loading_layout, this);

		mAnimeFadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		mAnimeFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.VISIBLE);
			}
		});

		mAnimeFadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		mAnimeFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The delegate is told when the fade-out starts, not when it ends.
				if(delegate!=null){
					delegate.onLoadingFinished(LoadingLayout.this);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				setVisibility(View.INVISIBLE);

				// Text is cleared only after the fade, so it stays readable while fading.
				mText.setText("");
			}
		});

		mText = (TextView) findViewById(R.id.loading_text);
		mText.setTypeface(GeneralUtility.getDefaultTypeface());
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.appIconTextSize);

		mImage = (LoadingImageView) findViewById(R.id.loading_image);
		mImage.setBlockTime(150);
		mImage.setNumberOfBlocks(6);
		mImage.setShape(LoadingDrawable.EShape.CIRCLE);
		mImage.setColors(getResources().getColor(R.color.background_white),
				getResources().getColor(R.color.background_cyan));

		mCounter = 0;
		mTextBackup = "";

		setVisibility(View.INVISIBLE);
	}

	public void setDelegate(Delegate del){
		delegate = del;
	}
	
	public void show() {
		show("");
	}

	public void show(int textId) {
		show(getContext().getResources().getString(textId));
	}

	public void show(String text) {
		// Backup no matter what
		mTextBackup = text;

		/** Show new text if not full screen */
		if (!mIsFull) {
			mText.setText(text);
		}

		/** Only show the first call when ref counter is 0 */
		if (!mIsFull && mCounter == 0) {
			startAnimation(mAnimeFadeIn);
			mImage.start();
		}

		// Counts even in full-screen mode, so hideFull() knows whether to stay visible.
		++mCounter;
	}

	public void showFull() {
		showFull("");
	}

	public void showFull(int textId) {
		showFull(getContext().getResources().getString(textId));
	}

	public void showFull(String text) {
		mText.setText(text);
		setBackgroundColor(getResources().getColor(R.color.background_gray_faint));

		/** Update loading screen only if not full screen and counter is 0 */
		if (!mIsFull && mCounter == 0) {
			startAnimation(mAnimeFadeIn);
			mImage.start();
		}

		// Repeated showFull() calls are not counted; one hideFull() ends full-screen mode.
		mIsFull = true;
	}

	/**
	 * When ref counter reaches 0, hide the loading screen.
	 * When full screen, the loading screen stays shown.
	 */
	public void hide() {
		--mCounter;

		if (mCounter == 0) {
			// While in full-screen mode, reaching zero does not fade out; hideFull() does it
			// instead.
			if (!mIsFull) {
				startAnimation(mAnimeFadeOut);
			}
		} else if (mCounter < 0) {
			Log.d(TAG, "Extra hide() call?");
			// Extra calls are clamped so the next show() fades in again.
			mCounter = 0;
		}
	}

	/**
	 * Hide full screen.
	 * When ref counter is greater than 0, only update the status text.
	 * When ref counter reaches 0, hide the loading screen.
	 */
	public void hideFull() {
		if (!mIsFull) {
			Log.d(TAG, "Extra hideFull() call?");
		} else {
			mIsFull = false;
			setBackgroundColor(getResources().getColor(R.color.background_clear));

			/** If ref counter > 0, restore status text and still show loading screen
			 *  otherwise, dismiss loading screen 
			 */
			if (mCounter > 0) {
				mText.setText(mTextBackup);
			} else {
				startAnimation(mAnimeFadeOut);
			}
		}
	}

	/**
	 * Return true if ref counter > 0 or full screen is showing
	 */
	public boolean isLoading() {
		return (mCounter > 0 || mIsFull);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While loading, touches are consumed so views underneath get no input.
		return isLoading();
	}
}
