/*
 * Builds a button from a vertical LinearLayout holding an ImageButton and a SmartTextView label,
 * ordered by setTextLocation. The setImage methods load a ReloadableBitmapDrawable from a path and
 * tint its default, pressed, selected and disabled paints with SRC_ATOP filters; the later
 * setImage* calls only change a drawable of that type. Label colours come from ColorStateLists
 * keyed on the same states. The layout takes every touch itself, and both children copy its
 * pressed and selected state for drawing.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.FontUtils;

public class LabelledImageButton extends LinearLayout {
	
	final static String TAG = LabelledImageButton.class.getSimpleName();
	
	/**
	 * Whether the label goes above or below the image.
	 */
	public enum TextLocation{
		ABOVE,
		BELOW
	};
	
	ImageButton mImageButton;
	SmartTextView mTextLabel;

	TextLocation mTextLocation;
	
	public LabelledImageButton(Context context){
		super(context);
		this.init();
	}
	
	public LabelledImageButton(Context context, AttributeSet attrs){
		super(context, attrs);
		this.init();
	}

	private void init(){
		this.setClickable(true);
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		mImageButton = new ImageButton(this.getContext());
		// Height 0 with weights 0.7 and 0.3 splits the vertical space 70/30 between image and
		// label.
		mImageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, .7f));
		mImageButton.setBackgroundColor(Color.TRANSPARENT);
		mImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		mTextLabel = new SmartTextView(this.getContext());
		mTextLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, .3f));
		mTextLabel.setTextSizePercentage(-1.f, .5f);
		
		// Because this layout intercepts all touches, the children learn of presses and selection
		// only by copying its state.
		mImageButton.setDuplicateParentStateEnabled(true);
		mTextLabel.setDuplicateParentStateEnabled(true);
		
		// Adds both children for the first time, image on top.
		this.setTextLocation(TextLocation.BELOW);
		
	}
	
	public ImageButton getImageButton(){
		return mImageButton;
	}
	
	public TextView getTextLabel(){
		return mTextLabel;
	}
	
	/**
	 * pixelCount is passed straight to the drawable; no state paints are set up in this variant.
	 */
	public void setImage(String path, int pixelCount){
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
		dr.maxPixelCount = pixelCount;
		mImageButton.setImageDrawable(dr);
	}
	
	public void setImage(String path, int pixelCount, int pressColor){
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
		dr.maxPixelCount = pixelCount;
		// Switched on here so the pressed paint below takes effect.
		dr.setHasState(true);
		// SRC_ATOP paints the colour only over the image's opaque pixels and keeps its alpha,
		// tinting the shape in a solid colour.
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
		mImageButton.setImageDrawable(dr);
	}
	
	public void setImage(String path, int pixelCount, int pressColor, int selectColor){
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
		dr.maxPixelCount = pixelCount;
		dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
		dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));
		mImageButton.setImageDrawable(dr);
	}
	
	public void setImage(String path, int pixelCount, int defaultColor, int pressColor, int selectColor){
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
		dr.maxPixelCount = pixelCount;
		dr.setHasState(true);
		dr.getDefaultPaint().setColorFilter(new PorterDuffColorFilter(defaultColor, Mode.SRC_ATOP));
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
		dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));
		mImageButton.setImageDrawable(dr);
	}
	
	public void setImageDrawable(Drawable dr) {
		mImageButton.setImageDrawable(dr);
	}
	
	/**
	 * sets alpha for the default state
	 */
	public void setImageDefaultAlpha(int alpha){
		// Does nothing unless the image is a ReloadableBitmapDrawable; unlike the pressed and
		// selected setters, this leaves setHasState as it was.
		Drawable dr = mImageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable){
			ReloadableBitmapDrawable rdr = (ReloadableBitmapDrawable)dr;
			rdr.getDefaultPaint().setAlpha(alpha);
		}
	}

	/**
	 * sets color for the default state only (setImageDefaultAlpha for transparency)
	 */
	public void setImageDefaultColor(int defaultColor){
		Drawable dr = mImageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable){
			ReloadableBitmapDrawable rdr = (ReloadableBitmapDrawable)dr;
			rdr.getDefaultPaint().setColorFilter(new PorterDuffColorFilter(defaultColor, Mode.SRC_ATOP));
		}
	}
	
	/**
	 * sets alpha for the pressed state
	 */
	public void setImagePressAlpha(int alpha){
		Drawable dr = mImageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable){
			ReloadableBitmapDrawable rdr = (ReloadableBitmapDrawable)dr;
			rdr.getPressPaint().setAlpha(alpha);
			rdr.setHasState(true);
		}
	}
	
	/**
	 * sets color for the pressed state only (setImagePressAlpha for transparency)
	 */
	public void setImagePressColor(int pressColor){
		Drawable dr = mImageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable){
			ReloadableBitmapDrawable rdr = (ReloadableBitmapDrawable)dr;
			rdr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
			rdr.setHasState(true);
		}
	}
	
	
	/**
	 * sets alpha for the selected state
	 */
	public void setImageSelectAlpha(int alpha){
		Drawable dr = mImageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable){
			ReloadableBitmapDrawable rdr = (ReloadableBitmapDrawable)dr;
			rdr.getSelectPaint().setAlpha(alpha);
			rdr.setHasState(true);
		}
	}
	
	/**
	 * sets color for the selected state only (setImageSelectAlpha for transparency)
	 */
	public void setImageSelectColor(int selectColor){
		Drawable dr = mImageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable){
			ReloadableBitmapDrawable rdr = (ReloadableBitmapDrawable)dr;
			rdr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));
			rdr.setHasState(true);
		}
	}
	
	/**
	 * Tints the disabled-state paint and switches on state handling; does nothing for other
	 * drawable types.
	 */
	public void setImageDisableColor(int disableColor){
		Drawable dr = mImageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable){
			ReloadableBitmapDrawable rdr = (ReloadableBitmapDrawable)dr;
			rdr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(disableColor, Mode.SRC_ATOP));
			rdr.setHasState(true);
		}
	}

	public void setImagePadding(int left, int top, int right, int bottom){
		mImageButton.setPadding(left, top, right, bottom);
	}
	
	public void setText(String text){
		// Uses the Roboto Black typeface and centres the text both ways.
		this.setText(text, FontUtils.getRobotoBlackTypeFace(), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}
	
	public void setText(String text, int gravity){
		this.setText(text, FontUtils.getRobotoBlackTypeFace(), gravity);
	}
	
	public void setText(String text, Typeface tf, int gravity){
		mTextLabel.setText(text);
		mTextLabel.setTypeface(tf);
		mTextLabel.setGravity(gravity);
	}
	
	public void setTextColor(int color) {
		mTextLabel.setTextColor(color);
	}
	
	public void setTextColors(int defaultColor, int pressColor){
		// A ColorStateList takes the first entry whose states match, so the wildcard must come
		// last as the fallback.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				StateSet.WILD_CARD
		};
		int[] colors = new int[]{
			pressColor,
			defaultColor
		};
		mTextLabel.setTextColor(new ColorStateList(states, colors));
	}

	public void setTextColors(int defaultColor, int pressColor, int selectColor){
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_selected},
				StateSet.WILD_CARD
		};
		int[] colors = new int[]{
			pressColor,
			selectColor,
			defaultColor
		};
		mTextLabel.setTextColor(new ColorStateList(states, colors));
	}

	public void setTextColors(int defaultColor, int pressColor, int selectColor, int disableColor){
		// The negated attribute matches when not enabled; since pressed and selected come first, a
		// disabled but selected button shows selectColor.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_selected},
				new int[]{-android.R.attr.state_enabled},
				StateSet.WILD_CARD
		};
		int[] colors = new int[]{
			pressColor,
			selectColor,
			disableColor,
			defaultColor
		};
		mTextLabel.setTextColor(new ColorStateList(states, colors));
	}

	public void setTextLocation(TextLocation textLocation){
		
		// Child order in a vertical layout sets top-to-bottom placement, so both children are
		// removed and added back in the new order.
		this.removeAllViews();
		
		switch (textLocation){
			case ABOVE:
				this.addView(mTextLabel);
				this.addView(mImageButton);
				break;
			case BELOW:
				this.addView(mImageButton);
				this.addView(mTextLabel);
				break;
		}
		
		mTextLocation = textLocation;
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {
        // Every touch goes to this layout's own handling, set clickable in init, so the
        // ImageButton never gets touches and the whole area acts as one button.
        return true;
	}
	
}
