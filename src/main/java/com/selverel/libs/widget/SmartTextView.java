/*
 * TextView that recomputes its pixel text size from its current width and height whenever its size
 * changes, using the fractions given to setTextSizePercentage. A direct setTextSize call switches
 * this off, so only one of the two sizing modes is active at a time.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size follows its own size: a fraction of its width and/or height.
 */
public class SmartTextView extends TextView {

	// Fractions of width and height; negative = not used
	float mWidthPercent = -1, mHeightPercent = -1;

	public SmartTextView(Context context) {
		super(context);
	}

	/** Text size = percentOfWidth * width and/or percentOfHeight * height (-1 ignores one; with both, the smaller). */
	public void setTextSizePercentage(float percentOfWidth, float percentOfHeight) {
		mWidthPercent = percentOfWidth;
		mHeightPercent = percentOfHeight;
		// Applied at once with the current size; before the first layout width and height are 0,
		// the result is 0 and nothing is set until onSizeChanged runs.
		applyPercentage(getWidth(), getHeight());
	}

	/** An explicit size ends the size-following. */
	@Override
	public void setTextSize(int unit, float size) {
		mWidthPercent = -1;
		mHeightPercent = -1;
		super.setTextSize(unit, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyPercentage(w, h);
	}

	/**
	 * Example: width fraction 0.1 on a 300 px width and height fraction 0.5 on a 40 px height give
	 * min(30, 20) = 20 px. It calls super.setTextSize so the override above does not clear the
	 * fractions; with neither fraction set, size stays Float.MAX_VALUE and nothing is applied.
	 */
	void applyPercentage(int w, int h) {
		float size = Float.MAX_VALUE;
		if (mWidthPercent >= 0)
			size = w * mWidthPercent;
		if (mHeightPercent >= 0)
			size = Math.min(size, h * mHeightPercent);
		if (size > 0 && size != Float.MAX_VALUE)
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
