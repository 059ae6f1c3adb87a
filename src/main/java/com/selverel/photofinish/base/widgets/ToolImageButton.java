/*
 * Builds a tool button as a vertical LinearLayout with a text label on top and an image button
 * below. Each press-state change of the image is sent to an optional listener, copied to the
 * label's pressed state, and fades the label in on press or out on release. The label starts
 * hidden and otherwise stays hidden. Images are new ReloadableBitmapDrawable objects whose
 * default, press and select paints get SRC_ATOP colour filters or alpha. The setImage colour and
 * alpha setters act only on such a drawable, so a setImage call must come before them.
 */
package com.selverel.photofinish.base.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.photofinish.base.utils.LayoutSizes;

public class ToolImageButton extends LinearLayout {
	static final String TAG = ToolImageButton.class.getSimpleName();

  /**
   * Listeners set through setOnPressedListener on this class get the ToolImageButton as caller,
   * not the inner image button.
   */
  public static interface onPressedListener {
    void onPressed(View caller, boolean pressed);
  }

	SmartImageButton mImageButton;
	SmartTextView mTextLabel;
	/**
	 * May be null; it is checked before each forwarded press.
	 */
	onPressedListener mPressListener;

	public ToolImageButton(Context context) {
		super(context);
		this.init();
	}
	
	public ToolImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.init();
  }
	
	private void init() {
		this.setOrientation(VERTICAL);
		
		// Image
		mImageButton = new SmartImageButton(this.getContext());
		// The image spans the full width at the fixed toolIconHeight; the transparent background
		// leaves only the drawable visible.
		mImageButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutSizes.toolIconHeight));
		mImageButton.setBackgroundColor(Color.TRANSPARENT);
		mImageButton.setScaleType(ScaleType.FIT_CENTER);
		mImageButton.setPadding(LayoutSizes.toolIconPadding, LayoutSizes.toolIconPadding, LayoutSizes.toolIconPadding, LayoutSizes.toolIconPadding);
		// This is the only listener on the inner button, so every setPressed call on it runs the
		// label handling below.
		mImageButton.setOnPressedListener(new ToolImageButton.onPressedListener() {

	    @Override
      public void onPressed(View caller, boolean pressed) {
	      if (mPressListener != null)
	        mPressListener.onPressed(ToolImageButton.this, pressed);
	      // The label shows the press colour of setTextColors while the image is pressed.
	      mTextLabel.setPressed(pressed);

	      // A press shows the label within 200 ms; a release keeps it for 1000 ms and then fades
	      // it out over 500 ms.
	      if (pressed)
	        fadeInText();
	      else
	        fadeOutText();
      }
		});
		
		// Text, centered horizontally above the image
		mTextLabel = new SmartTextView(this.getContext());
	  LayoutParams tParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	  tParams.gravity = Gravity.CENTER;
		mTextLabel.setLayoutParams(tParams);
		mTextLabel.setPadding(LayoutSizes.toolIconPadding/2, LayoutSizes.toolIconPadding/2, LayoutSizes.toolIconPadding/2, LayoutSizes.toolIconPadding/2);
		// COMPLEX_UNIT_PX takes toolIconTextSize as raw pixels, with no density or font scaling
		// applied.
		mTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.toolIconTextSize);
		
		// Views are added in this order, so in the vertical layout the label sits above the image.
		this.addView(mTextLabel);
		this.addView(mImageButton);
		
		// The label starts INVISIBLE, so it still takes up its space in the layout and the image
		// does not shift when it appears.
		this.hideText();
	}

  public ImageButton getImageButton() {
    return mImageButton;
  }

  public TextView getTextLabel() {
    return mTextLabel;
  }
  
  /**
   * This overload sets no state colours; maxPixelCount is passed unchanged to the drawable.
   */
  public void setImage(String imageName, int maxPixelCount) {
  	ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(imageName);
  	dr.maxPixelCount = maxPixelCount;
		mImageButton.setImageDrawable(dr);
	}
	
  /**
   * Every setImage overload builds a new drawable, so filters or alpha set earlier with
   * setImage... setters are lost.
   */
  public void setImage(String imageName, int maxPixelCount, int pressColor){
  	ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(imageName);
  	dr.maxPixelCount = maxPixelCount;
  	dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
		mImageButton.setImageDrawable(dr);
  }
  
  public void setImage(String imageName, int maxPixelCount, int pressColor, int selectColor){
  	ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(imageName);
  	dr.maxPixelCount = maxPixelCount;
  	dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
		dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));
		mImageButton.setImageDrawable(dr);
	}
  
  public void setImage(String imageName, int maxPixelCount, int defaultColor, int pressColor, int selectColor){
  	ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(imageName);
  	dr.maxPixelCount = maxPixelCount;
  	dr.setHasState(true);
		dr.getDefaultPaint().setColorFilter(new PorterDuffColorFilter(defaultColor, Mode.SRC_ATOP));
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, Mode.SRC_ATOP));
		dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, Mode.SRC_ATOP));
		mImageButton.setImageDrawable(dr);
  }
  
  public void setImageDrawable(Drawable drawable) {
  	mImageButton.setImageDrawable(drawable);
  }
  
  /**
   * This does nothing unless the current drawable is a ReloadableBitmapDrawable, for example after
   * setImageDrawable was given another type or before any image was set.
   */
  public void setImageDefaultAlpha(int alpha){
  	Drawable drawable = mImageButton.getDrawable();
  	if (drawable instanceof ReloadableBitmapDrawable) {
  		ReloadableBitmapDrawable dr = (ReloadableBitmapDrawable) drawable;
  		dr.getDefaultPaint().setAlpha(alpha);
  	}
  }
  
  public void setImageDefaultColor(int color){
  	Drawable drawable = mImageButton.getDrawable();
  	if (drawable instanceof ReloadableBitmapDrawable) {
  		ReloadableBitmapDrawable dr = (ReloadableBitmapDrawable) drawable;
  		dr.getDefaultPaint().setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_ATOP));
  	}
  }
  
  /**
   * Unlike the default-paint setters, the press and select setters also call setHasState(true) on
   * the drawable.
   */
  public void setImagePressAlpha(int alpha){
  	Drawable drawable = mImageButton.getDrawable();
  	if (drawable instanceof ReloadableBitmapDrawable) {
  		ReloadableBitmapDrawable dr = (ReloadableBitmapDrawable) drawable;
  		dr.getPressPaint().setAlpha(alpha);
  		dr.setHasState(true);
  	}
  }
  
  public void setImagePressColor(int color) {
  	Drawable drawable = mImageButton.getDrawable();
  	if (drawable instanceof ReloadableBitmapDrawable) {
  		ReloadableBitmapDrawable dr = (ReloadableBitmapDrawable) drawable;
  		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_ATOP));
  		dr.setHasState(true);
  	}
  }
  
  public void setImageSelectAlpha(int alpha){
  	Drawable drawable = mImageButton.getDrawable();
  	if (drawable instanceof ReloadableBitmapDrawable) {
  		ReloadableBitmapDrawable dr = (ReloadableBitmapDrawable) drawable;
  		dr.getSelectPaint().setAlpha(alpha);
  		dr.setHasState(true);
  	}
  }
  
  public void setImageSelectColor(int color) {
  	Drawable drawable = mImageButton.getDrawable();
  	if (drawable instanceof ReloadableBitmapDrawable) {
  		ReloadableBitmapDrawable dr = (ReloadableBitmapDrawable) drawable;
  		dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_ATOP));
  		dr.setHasState(true);
  	}
  }
  
  public void setText(String text) {
		this.setText(text, FontUtils.getRobotoBlackTypeFace(), Gravity.CENTER);
	}
  
  public void setText(String text, int gravity) {
  	this.setText(text, FontUtils.getRobotoBlackTypeFace(), gravity);
  }
  
  public void setText(String text, Typeface typeFace, int gravity){
  	mTextLabel.setText(text);
		mTextLabel.setTypeface(typeFace);		
		mTextLabel.setGravity(gravity);
  }
  
  public void setTextColor(int color) {
  	mTextLabel.setTextColor(color);
  }
  
  public void setTextColors(int defaultColor, int pressColor) {
  	// ColorStateList uses the first entry that matches, so WILD_CARD must come last as the
  	// fallback; put first, it would hide the pressed colour.
  	int[][] states = { { android.R.attr.state_pressed }, StateSet.WILD_CARD };
		int[] colors = { pressColor, defaultColor };
		mTextLabel.setTextColor(new ColorStateList(states,colors));
  }
  
  public void setTextColors(int defaultColor, int pressColor, int selectColor) {
  	// A label that is both pressed and selected shows pressColor, because the pressed entry is
  	// listed first.
  	int[][] states = { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, StateSet.WILD_CARD };
		int[] colors = { pressColor, selectColor, defaultColor };
		mTextLabel.setTextColor(new ColorStateList(states,colors));
  }
  
  public void fadeInText() {
  	// A fade-out still running from the last release is stopped first; if it had begun, it hides
  	// the label as it ends, and the label fades in again. The label is made visible when the
  	// animation starts, since an INVISIBLE view does not draw its animation.
  	mTextLabel.clearAnimation();
  	if (mTextLabel.getVisibility() != View.VISIBLE) {
  		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1.0f);
			fadeIn.setDuration(200);
			fadeIn.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {
					mTextLabel.setVisibility(View.VISIBLE);
				}
			});
			
			mTextLabel.startAnimation(fadeIn);
  	}
  }
  
  /**
   * Every release starts a new fade-out that replaces any running animation; a press within the
   * 1000 ms offset makes fadeInText clear it before it hides the label.
   */
  public void fadeOutText() {
  	AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0f);
		fadeOut.setStartOffset(1000);
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// An AlphaAnimation's alpha is not kept once it ends, so the label would return
				// fully opaque without this line.
				mTextLabel.setVisibility(INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		mTextLabel.startAnimation(fadeOut);
  }
  
  /**
   * The running animation is cleared first, so the label disappears at once instead of after a
   * fade.
   */
  public void hideText() {
  	mTextLabel.clearAnimation();
		mTextLabel.setVisibility(INVISIBLE);
  }
  
  public void setOnPressedListener(onPressedListener l) {
    mPressListener = l;
  }

	/********************************************
	 * HELPER CLASSES
	 ********************************************/
	
	class SmartImageButton extends ImageButton {
		/**
		 * This field of the inner class is separate from the outer mPressListener of the same
		 * name; init sets it to the forwarding listener.
		 */
		onPressedListener mPressListener = null;
    public SmartImageButton(Context context) {
      super(context);
    }

    public void setOnPressedListener(onPressedListener l) {
      mPressListener = l;
    }

    /**
     * The listener runs on every setPressed call, even one that does not change the state, so a
     * release can be reported more than once.
     */
    @Override
    public void setPressed(boolean pressed) {
      super.setPressed(pressed);
      if (mPressListener != null)
        mPressListener.onPressed(this, pressed);
    }

  }

}
