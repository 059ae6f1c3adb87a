/*
 * Restyles a SeekBar in code. It builds a rounded background inset from the bar, a rounded
 * progress fill that is clipped from the left according to the drawable level, and a thumb scaled
 * from an asset image, with a white circle drawn instead if loading fails. All sizes derive from
 * the smaller of the given width and height.
 */
package com.selverel.photofinish.base.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.SeekBar;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.AppKeys;

import java.io.IOException;

public class ViewUtility {
	public static void applyThemeToSeekBar(SeekBar seekbar, int w, int h, int colorBgFill, int colorProgress){
		int sizeRef = Math.min(h, w);
		int bgOutset = (int) (sizeRef * 0.2);
		// sizeRef / 3 is integer division, so a sizeRef of 50 gives a radius of 16, not 16.67.
		float cornerOffset = sizeRef / 3;
		int fullLevel = 10000;
		
		InsetDrawable backgroundDrawable;
		
		GradientDrawable backgroundShape = new GradientDrawable();
		backgroundShape.setColor(colorBgFill);
		backgroundShape.setCornerRadius(cornerOffset);
		backgroundShape.setSize(w, h);
		// Only the background is inset, by 20% of sizeRef, so the progress fill draws past its
		// edges.
		backgroundDrawable = new InsetDrawable(backgroundShape, bgOutset);
		
		
		GradientDrawable progressShape = new GradientDrawable();
		progressShape.setColor(colorProgress);
		progressShape.setCornerRadius(cornerOffset);
		progressShape.setSize(w, h);
		ClipDrawable innerClip = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		
		
		Drawable[] layers = new Drawable[] {backgroundDrawable, innerClip};
		LayerDrawable layer = new LayerDrawable(layers);
		
		// Drawable levels run from 0 to 10000, so progress 30 of max 100 gives level 3000. Setting
		// the level here makes the new drawable show the current fill straight away.
		int progressNormal = (int) (((double)seekbar.getProgress()/seekbar.getMax()) * fullLevel);
		
		seekbar.setProgressDrawable(layer);    
		seekbar.getProgressDrawable().setLevel(progressNormal);
		seekbar.setMinimumHeight(h);
		int seekbarPadding = (int) (sizeRef * 0.1);
		seekbar.setPadding(0, seekbarPadding, 0, seekbarPadding);
		
		// For w 400 and h 60, sizeRef is 60 and the padding is 6, so the thumb is 57 − 12 = 45 px
		// square.
		int thumbSize = (int)(sizeRef * 0.95) - seekbarPadding*2;
		Drawable seekbarThumb = null;
		try {
			Bitmap bit = BitmapUtils.decode("asset://Layout/sliderThumbH.png", Bitmap.Config.ARGB_8888, false, -1);
			bit = Bitmap.createScaledBitmap(bit, thumbSize, thumbSize, true);
			seekbarThumb = new BitmapDrawable(AppKeys.getApplication().getResources(), bit);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		
		// fall back to a plain white circle if the thumb image can't be loaded
		if (seekbarThumb == null){
			ShapeDrawable dr = new ShapeDrawable(new OvalShape());
			dr.getPaint().setColor(Color.WHITE);
			dr.setIntrinsicHeight(thumbSize);
			dr.setIntrinsicWidth(thumbSize);
			seekbarThumb = dr;
		}
		seekbar.setThumb(seekbarThumb);
		seekbar.setThumbOffset(0);
	}
}
