/*
 * Full-screen overlay built in code: a FrameLayout with a fixed background colour holding an
 * ImageView and a TextView, both centred, and show() makes exactly one of them visible. Which one
 * depends on whether a bitmap is kept. A touch on either child calls AppKeys.gotoAppStore with the
 * package set by setPremiumPackageName; a touch on the frame itself hides the popup. The bitmap is
 * kept across hides, so show() with no arguments redisplays the last one, and isCached reports
 * whether there is one. onBackPressed lets a caller close the popup and learn whether anything was
 * showing.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.photofinish.base.R;
import com.selverel.utils.AppKeys;

/**
 * Full-screen overlay advertising the premium app: an image centred over a dimmed background.
 * A tap on the image opens the premium package's store page, a tap outside closes the popup.
 */
public class PremiumPopup extends FrameLayout {

	ImageView mImage;
	// shown instead of the image when no bitmap was given
	TextView mText;
	Bitmap mBitmap;
	String mPremiumPackageName;

	public PremiumPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xB0000000);
		// Starts hidden; nothing appears until one of the show methods runs.
		setVisibility(View.GONE);
		// Only clicks on the frame outside both children reach this listener, because the children
		// have listeners of their own and consume their clicks.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
		});
		// Shared by image and text so either opens the store page; with no package name set the
		// tap does nothing and the popup stays open.
		OnClickListener open = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPremiumPackageName != null)
					AppKeys.gotoAppStore(getContext(), mPremiumPackageName);
			}
		};
		mImage = new ImageView(context);
		mImage.setOnClickListener(open);
		addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		mText = new TextView(context);
		mText.setText(context.getString(R.string.dialog_premium_title) + "\n\n"
				+ context.getString(R.string.dialog_premium_message));
		mText.setBackgroundColor(Color.WHITE);
		mText.setTextColor(Color.BLACK);
		mText.setGravity(Gravity.CENTER);
		// 16 dp converted to pixels, e.g. 32 px at density 2; it is used both as the text's
		// padding and as its margin from the frame edges.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		mText.setPadding(pad, pad, pad, pad);
		mText.setOnClickListener(open);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		params.setMargins(pad, pad, pad, pad);
		addView(mText, params);
	}

	public void setPremiumPackageName(String packageName) {
		mPremiumPackageName = packageName;
	}

	/**
	 * Shows bmp (null shows the premium text instead) and keeps it for show(). The flag is not
	 * used: the one caller passes false and re-shows the kept bitmap.
	 */
	public void show(Bitmap bmp, boolean recycleOnHide) {
		mBitmap = bmp;
		mImage.setImageBitmap(bmp);
		show();
	}

	/** re-shows the cached image */
	public void show() {
		// Exactly one child is visible: the image when a bitmap is kept, otherwise the text.
		mImage.setVisibility(mBitmap != null ? View.VISIBLE : View.GONE);
		mText.setVisibility(mBitmap != null ? View.GONE : View.VISIBLE);
		setVisibility(View.VISIBLE);
	}

	public boolean isCached() {
		return mBitmap != null;
	}

	/** closes the popup; true if it was showing */
	public boolean onBackPressed() {
		if (getVisibility() != View.VISIBLE)
			return false;
		setVisibility(View.GONE);
		return true;
	}
}
