/*
 * A BitmapView that hosts a CloneCircleDrawable as both its drawable and its touch listener,
 * forwarding lifecycle, model, undo and display-matrix updates to it. activate resets circles,
 * installs the effect bitmap and turns touch handling on. resetForNewPhoto, resetForNewTool and
 * resetForClearPhoto deactivate the drawable and turn touch off, while resetForSavePhoto only
 * forwards its call. Size changes reach the drawable through the setContentSize and
 * onMatrixChanged overrides, so it always draws with the view's current content size, view size
 * and matrix.
 */
package com.selverel.photofinish.base.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.selverel.libs.widget.BitmapView;
import com.selverel.photofinish.base.UndoManager;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.photofinish.base.drawable.CloneCircleDrawable;
import com.selverel.utils.DeviceInfo;

public class CloneTool extends BitmapView {
    static final String TAG = CloneTool.class.getSimpleName();

    CloneCircleDrawable mCloneDrawable;

    public CloneTool(Context context, AttributeSet attrs){
        super(context, attrs);
        initCloneTool();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void initCloneTool(){
        // disable hardware acceleration for this layer
        if (DeviceInfo.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists from API 11 on, hence the level check around it.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The same object receives draw calls and touch events, so its circle state is shared
        // between rendering and input.
        mCloneDrawable = new CloneCircleDrawable();
        setDrawable(mCloneDrawable);
        setOnTouchListener(mCloneDrawable);
    }

    public void activate(Bitmap effectBitmap) {
        // Circles are cleared before the new effect bitmap is set and the drawable is enabled, so
        // no previous circle is drawn over the new effect.
        mCloneDrawable.resetCircles();
        mCloneDrawable.updateEffectPaint(effectBitmap);
        mCloneDrawable.setActivate(true);

        enableTouchEvent(true);
    }

    public void resetForNewPhoto(){
        mCloneDrawable.resetForNewPhoto();
        mCloneDrawable.setActivate(false);
        enableTouchEvent(false);
    }

    public void resetForNewTool(){
        mCloneDrawable.resetForNewTool();
        mCloneDrawable.setActivate(false);
        enableTouchEvent(false);
    }

    public void resetForClearPhoto(){
        mCloneDrawable.resetForClearPhoto();
        mCloneDrawable.setActivate(false);
        enableTouchEvent(false);
    }

    public void resetForSavePhoto(){
        // Unlike the other resets, activation and touch handling are left as they are.
        mCloneDrawable.resetForSavePhoto();
    }

    public void setModel(ModelData modelData) {
        mCloneDrawable.setModel(modelData);
        // Calls the overridden setContentSize, which also passes the original bitmap's size to the
        // drawable; the model's original bitmap must not be null.
        setContentSize(modelData.getOriginalBitmap().getWidth(), modelData.getOriginalBitmap().getHeight());
    }

    public void setDelegate (CloneCircleDrawable.Delegate del) {
        mCloneDrawable.setDelegate(del);
    }

    public void setUndoManager(UndoManager mgr) {
        mCloneDrawable.setUndoManager(mgr);
    }

    public void undo(){
        mCloneDrawable.undo();
    }

    public void setShowBefore(boolean showBefore){
        mCloneDrawable.setShowBefore(showBefore);
    }

    public boolean isBusy() {
        return mCloneDrawable.isBusy();
    }


    //// Overridden functions

    @Override
    public void onMatrixChanged(Matrix displayMatrix) {
        super.onMatrixChanged(displayMatrix);

        // View size is set before the display matrix so the drawable has both when it updates.
        mCloneDrawable.setViewSize(getWidth(), getHeight());
        mCloneDrawable.updateDisplayMatrix(displayMatrix);
    }
    
    @Override
    public void setContentSize(int width, int height) {
    	super.setContentSize(width, height);
    	
    	// Keeps the drawable's content size equal to the view's after every change.
    	mCloneDrawable.setContentSize(width, height);
    }

}
