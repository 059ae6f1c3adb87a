/*
 * One listener instance is shared by every added view, so the guard flag covers the whole group.
 */
package com.selverel.libs.helper;

import android.graphics.Matrix;

import com.selverel.libs.widget.BitmapView;

import java.util.ArrayList;

/**
 * Keeps the display matrices of all added BitmapViews equal: whenever one changes (touch, fit,
 * animation), the others take the same matrix.
 */
public class SynchMatrixListener implements BitmapView.OnMatrixChangeListener {

	ArrayList<BitmapView> mViews = new ArrayList<BitmapView>();
	// Set while copying, so the followers' own change notifications are not passed on again
	boolean mSynching;

	public void add(BitmapView view) {
		mViews.add(view);
		view.setOnMatrixChangeListener(this);
	}

	@Override
	public void onMatrixChange(BitmapView source, Matrix matrix) {
		if (mSynching)
			return;
		mSynching = true;
		// The source is skipped because it already holds the matrix.
		for (BitmapView view : mViews) {
			if (view != source)
				view.setDisplayMatrix(matrix);
		}
		// Cleared after the loop, so the next change from any view is copied again.
		mSynching = false;
	}
}
