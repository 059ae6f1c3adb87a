package com.selverel.photofinish.base.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.math.MatrixUtils;
import com.selverel.math.Vector2D;
import com.selverel.photofinish.base.UndoManager;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;

/**
 * PhotoFinishView
 * 
 * By overriding onTouchEvent, it interprets multi-finger touches as image
 * pan/zoom and single-finger touches as effect strokes.
 */
public class PhotoFinishView extends BitmapView {
	static final String TAG = PhotoFinishView.class.getSimpleName();

	// Squared minimum move distance (in view pixels) before the path is extended
	static final float TOUCH_MOVE_TOLERANCE = DeviceInfo.dpToPixels(3)*DeviceInfo.dpToPixels(3);
	
	Paint mEffectPaint;
	float  mEffectRadius;
	float  mEffectBlurRadius;
	
	Paint mBrushPaint;

	boolean     mTransferTouch; // Track whether touch events should be forwarded (multi-touch)
	boolean     mIsDrawing;
	boolean     mShowingBefore;
	boolean     mIsFirstDrawAfterSave;
	
	Matrix    mMatrix = new Matrix();
	Matrix    mInverse = new Matrix();
	
	Vector2D    mFirstPoint, mLastPoint;
	PathManager mPathManager;
	
	UndoManager mUndoManager;
	ModelData mModelData;
	
	Delegate delegate;
	
	/************************************************
	 *              PUBLIC METHODS                  *
	 ************************************************/
	
	public PhotoFinishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initPhotoFinishView();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initPhotoFinishView(){
	    
		// Use a software layer on Android 3+
		if (DeviceInfo.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
			// BlurMaskFilter is not rendered by hardware-accelerated canvases, so the view draws
			// on a software layer.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		mEffectRadius = (float)(0.4 * DeviceInfo.ppc());
		// BlurMaskFilter needs a radius above zero. The floor of 1 keeps it valid on low-density
		// screens; the brush blur uses the same floor.
		mEffectBlurRadius = Math.max(1f, 1.5f * mEffectRadius);
			
		mEffectPaint = new Paint();
		mEffectPaint.setAntiAlias(true);
		mEffectPaint.setFilterBitmap(true);
		// SRC_ATOP paints only where the destination already has alpha, so strokes never add
		// pixels outside the existing image content.
		mEffectPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
		mEffectPaint.setStyle(Style.STROKE);
		mEffectPaint.setStrokeCap(Cap.ROUND);
		mEffectPaint.setStrokeJoin(Join.ROUND);
		mEffectPaint.setStrokeWidth(mEffectRadius);
		mEffectPaint.setMaskFilter(new BlurMaskFilter(mEffectBlurRadius, Blur.NORMAL));
		
		float brushStrokeWidth = (float)(0.1 * DeviceInfo.ppc());
		float brushBlurRadius = Math.max(1f, 0.25f * brushStrokeWidth);
		mBrushPaint = new Paint();
		mBrushPaint.setAntiAlias(true);
		mBrushPaint.setStyle(Style.STROKE);
		mBrushPaint.setStrokeWidth(brushStrokeWidth);
		mBrushPaint.setColor(0x88ffffff);
		mBrushPaint.setMaskFilter(new BlurMaskFilter(brushBlurRadius, Blur.NORMAL));

		mFirstPoint = new Vector2D();
		mLastPoint = new Vector2D();
		
		mPathManager = new PathManager();
		
		mTransferTouch = true;
		mIsDrawing = false;
		mShowingBefore = false;
		mIsFirstDrawAfterSave = false;
	}
	
	/**
	 * Set the delegate for this PhotoFinishView
	 * @param del
	 */
	public void setDelegate(Delegate del) {
		this.delegate = del;
	}

	/**
	 * Updates the BitmapShader for the paintbrush.
	 * 
	 * The bitmap must be the same size as the model's original bitmap.
	 * 
	 * @param bmp
	 */
	public void updateEffectPaint(Bitmap bmp) {
    // Precondition: setModel has been called. Paths are in bitmap coordinates, so the shader
    // bitmap must line up pixel for pixel with the original. CLAMP repeats the edge pixels beyond
    // it.
    AssertUtils.assertOnSameSize(mModelData.getOriginalBitmap(), bmp);
		mEffectPaint.setShader(new BitmapShader(bmp,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP));
	}
	
	/**
	 * Set the model for this PhotoFinishView
	 */
  public void setModel(ModelData model) {
    mModelData = model;
    setBitmap(mModelData.getWorkingBitmap());
  }
  
	/**
	 * Set the UndoManager
	 * 
	 * @param manager
	 */
	public void setUndoManager(UndoManager manager) {
		mUndoManager = manager;
	}
	
	public void showBefore(){
		if (mModelData != null) {
			int fitMethod = this.autoFitMethod;
			// autoFitMethod is overridden for this one setBitmap call and then restored, so later
			// bitmaps use the caller's setting.
			this.autoFitMethod = FIT_CENTER | FIT_KEEP_SAME_SIZE;
			this.setBitmap(mModelData.getOriginalBitmap());
			this.autoFitMethod = fitMethod;
			// mShowingBefore keeps onDraw from painting the pending paths over the original.
			mShowingBefore = true;
		}
	}
	
	public void showAfter(){
		if (mModelData != null) {
			int fitMethod = this.autoFitMethod;
			this.autoFitMethod = FIT_CENTER | FIT_KEEP_SAME_SIZE;
			this.setBitmap(mModelData.getWorkingBitmap());
			this.autoFitMethod = fitMethod;
			mShowingBefore = false;
		}
	}
	
	/**
	 * Call this when a new photo is selected
	 * 
	 * - resets the effect path
	 * - clears the view's bitmap
	 */
	public void resetForNewPhoto(){
		mModelData = null;
		mEffectPaint.setShader(null);
		mPathManager.reset();
		this.setBitmap(null);
	}
	
	/**
	 * Call this when a new effects tool is selected
	 * 
	 * - render the currently drawn path into the bitmap
	 * - reset the path and paint
	 */
	public void resetForNewTool(){
		// Baking must come before the shader is cleared, since drawEffectOnBitmap draws nothing
		// without a shader.
		this.drawEffectOnBitmap();
		mEffectPaint.setShader(null);
		mPathManager.reset();
	}
	
	/**
	 * Call this when the photo is cleared
	 * 
	 * - resets the effect path
	 * - does NOT reset the bitmap because the view still shows the same image
	 */
	public void resetForClearPhoto() {
		// Pending paths are dropped without being baked.
		mEffectPaint.setShader(null);
		mPathManager.reset();
	}
	
	/**
	 * Call this when the photo is saved
	 * 
	 * - render the currently drawn path into the bitmap
	 * - reset the path
	 */
	public void resetForSavePhoto() {
		this.drawEffectOnBitmap();
		mPathManager.reset();
	}
	
	/**
	 * Call this when an Undo occurs
	 * 
	 * - reset the path manager
	 * - draw the restored bitmap
	 */
	public void undo(Bitmap bmp) {
		if (mModelData != null) {
			Canvas canvas = mModelData.getWorkingBitmapCanvas();
			if (canvas != null) {
				// Paths are cleared first so discarded strokes are not redrawn over the restored
				// pixels.
				mPathManager.reset();
				canvas.drawBitmap(bmp, 0, 0, null);
				this.invalidate();
			}
		}
	}
	
	/**
	 * Draw the current effect path onto the model's working bitmap.
	 */
	private void drawEffectOnBitmap() {
		if (mModelData != null) {
			Canvas canvas = mModelData.getWorkingBitmapCanvas();
			if (canvas != null) {
				if (mEffectPaint.getShader() != null) {
					// No matrix is applied because the paths are already in bitmap coordinates.
					mPathManager.draw(canvas, mEffectPaint);
				}
			}
		}		
	}
	
	/**
	 * return whether this view is busy processing
	 */
	public boolean isBusy() {
		return mIsDrawing;
	}
	
	/**
	 * Let BitmapView draw first, then paint the effect path
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mEffectPaint.getShader() != null && !mShowingBefore) {

			int saveCount = canvas.save();
			// Paths hold bitmap coordinates, so mMatrix scales them to the current zoom.
			// PathManager.draw changes the paint's width and mask filter for each path.
			canvas.concat(mMatrix);

			mPathManager.draw(canvas, mEffectPaint);

			canvas.restoreToCount(saveCount);
		}

		if (mIsDrawing) {
			// Draw the brush indicator at the last touch point in view coordinates
			float[] points = new float[] { mLastPoint.x, mLastPoint.y };
			// mLastPoint is in bitmap space, so it is mapped back to view pixels.
			mMatrix.mapPoints(points);
			canvas.drawCircle(points[0], points[1], mEffectRadius*1.25f, mBrushPaint);
		}
	}

	/**
	 * When a single touch occurs inside the image, PhotoFinishView will NOT forward to its parent
	 * 
	 * All possible scenarios:
	 * 
	 * 1 finger: down -> move -> -------------------------------------> up
	 * 2 fingers: down -> move -> 2 down -> pinch -> 1 up -----------> move -> up
	 * 3 fingers: down -> move -> 2 down -> 2nd move -> 3 down ------> 2nd pinch -> 2nd/3rd up -> move -> up
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (isEnableTouchEvent()) {
  		int action = event.getActionMasked();
  		int numFingers = event.getPointerCount();
  		
  		// A single-finger down draws only when it lands on the image content
  		float[] points = new float[] { event.getX(), event.getY() };
  		mInverse.mapPoints(points);
  		float touchX = points[0];
  		float touchY = points[1];
  		// Coordinates are mapped into bitmap space before any test. Only a single-finger
  		// ACTION_DOWN can clear mTransferTouch. Once a second finger arrives it stays true for the
  		// rest of the gesture, so lifting back to one finger keeps panning rather than painting.
  		if (numFingers == 1) {
  			if (action == MotionEvent.ACTION_DOWN) {
  				if (touchX < 0 || touchY < 0 || touchX >= getContentWidth() || touchY >= getContentHeight())
  					mTransferTouch = true;
  				else
  					mTransferTouch = false;
  			}
  		}
  		else {
  			mTransferTouch = true;
  		}
  
  		// A cancelled gesture is passed on to BitmapView
  		if (action == MotionEvent.ACTION_CANCEL){
  			mTransferTouch = true;
  		}
  
  		if (mTransferTouch) {
  			if (mIsDrawing) {
  				// A stroke in progress is closed before BitmapView takes over, so a pinch never
  				// leaves mIsDrawing set.
  				this.onTouchCancel();
  			}
  			handled = super.onTouchEvent(event);
  		}
  		else {
  			switch (action) {
  			case MotionEvent.ACTION_POINTER_DOWN:
  				break;
  			case MotionEvent.ACTION_DOWN:
  				this.onTouchDown(touchX, touchY);
  				break;
  			case MotionEvent.ACTION_MOVE:
  				this.onTouchMove(touchX, touchY);
  				break;
  			case MotionEvent.ACTION_POINTER_UP:
  				break;
  			case MotionEvent.ACTION_UP:
  				this.onTouchUp();
  				break;
  			}
  			handled = true;
  		}
		}

		return handled;
	}

	/**
	 * Touch down
	 * 
	 * - save previous draw strokes
	 * - start new effect path
	 * 
	 * @param touchX
	 * @param touchY
	 */
	public void onTouchDown(float touchX, float touchY) {
		// When the undo manager grants a save, the pending paths are baked into the working bitmap
		// before the snapshot and then cleared, so the snapshot holds every earlier stroke.
		boolean granted = mUndoManager.requestSave();
		if (granted) {
			// Save off the previous effect
			this.drawEffectOnBitmap();
			mUndoManager.save(mModelData.getWorkingBitmap());
			mPathManager.reset();
		}

		// Constrain the brush size on the view to a constant
		float viewScaleX = MatrixUtils.getScaleX(mInverse);
		// mInverse maps view pixels to bitmap pixels, so the stroke keeps a fixed size on screen.
		// With mEffectRadius 10 and a 2x zoom, the inverse scale is 0.5 and the width is 10 bitmap
		// pixels, which shows as 20 on screen.
		float strokeWidth = mEffectRadius * viewScaleX * 2;
		float blurRadius = mEffectBlurRadius * viewScaleX;
		
		StatefulPath path = mPathManager.getCurrentPath();
		float strokeDiff = 0;
		// After a reset there is no current path. A strokeDiff of 1 forces a new one and marks
		// this stroke as the first since the undo save.
		if (path == null) {
		  strokeDiff = 1;
		  mIsFirstDrawAfterSave = true;
		}
		else {
		  strokeDiff = Math.abs(path.strokeWidth - strokeWidth);
		  mIsFirstDrawAfterSave = false;
		}
		// Only want to start a new path if the stroke size has changed
		// If the path manager was reset, there is no current path and a new path will be used
		if (strokeDiff >= 1){
			boolean nextSuccess = mPathManager.next();
			if (!nextSuccess) {
				if (delegate != null) {
					delegate.notifyUserToWait(this);
				}
				return;
			}
			mPathManager.getCurrentPath().strokeWidth = strokeWidth;
			mPathManager.getCurrentPath().blurRadius = blurRadius;
		}
		mIsDrawing = true;
		mPathManager.getCurrentPath().moveTo(touchX, touchY);
		mFirstPoint.set(touchX, touchY);
		mLastPoint.set(touchX, touchY);
		
		if (delegate != null) {
			delegate.onEffectStarted(this);
		}
	}

	/**
	 * Touch move
	 * 
	 * - continue the effect path
	 * 
	 * @param touchX
	 * @param touchY
	 */
	public void onTouchMove(float touchX, float touchY) {
		// This guards against onTouchDown returning before it has a chance to
		// set mIsDrawing to true, such as when the maximum number of paths is reached
		if (mIsDrawing) {
			// Don't draw if we are moving for less than a given threshold
			float dx = touchX - mLastPoint.x;
			float dy = touchY - mLastPoint.y;
			float[] vectors = new float[] { dx, dy };
			mMatrix.mapVectors(vectors);
			float squaredDistance = vectors[0] * vectors[0] + vectors[1] * vectors[1];

			// TOUCH_MOVE_TOLERANCE is a squared distance in view pixels, so the delta is mapped
			// through mMatrix first; mapVectors ignores translation. At 2 pixels per dp the
			// tolerance is 6*6 = 36, so moves of 6 pixels or less are dropped.
			if (squaredDistance > TOUCH_MOVE_TOLERANCE) {
				// The last sample is the control point and the midpoint is the end point, which
				// smooths the curve. The path trails half a segment behind the finger until
				// onTouchUp closes it with lineTo.
				mPathManager.getCurrentPath().quadTo(mLastPoint.x, mLastPoint.y, (mLastPoint.x + touchX) / 2,
				    (mLastPoint.y + touchY) / 2);
				mLastPoint.set(touchX, touchY);

				this.invalidate();
			}
		}
	}

	/**
	 * Touch up
	 * 
	 * - end the effect path
	 * 
	 */
	public void onTouchUp() {
		// This guards against onTouchDown returning before it has a chance to 
		// set mIsDrawing to true, such as when the maximum number of paths is reached
		if (mIsDrawing) {
			// Finish the path
			boolean samePoint = mLastPoint.equals(mFirstPoint);
			// A single tap needs a segment between distinct points to be painted
			if (samePoint)
				mPathManager.getCurrentPath().lineTo(mLastPoint.x + 0.5f, mLastPoint.y);
			else
				mPathManager.getCurrentPath().lineTo(mLastPoint.x, mLastPoint.y);

			this.invalidate();
			mIsDrawing = false;
			mIsFirstDrawAfterSave = false;
		}
	}

	public void onTouchCancel(){
		if (mIsDrawing){
			Path path = mPathManager.getCurrentPath();
			RectF bounds = new RectF();
			path.computeBounds(bounds, false);
			// Empty bounds mean only moveTo was recorded. The undo save is withdrawn only when
			// this stroke was the one that triggered it.
			if (bounds.isEmpty()) {
			  if (mIsFirstDrawAfterSave) {
			    // Nothing was drawn, so discard the undo save made on touch down
			    mUndoManager.cancelSave();
			  }
			} else {
			  path.lineTo(mLastPoint.x, mLastPoint.y);
			  this.invalidate();
			}
			
			mIsDrawing = false;
			mIsFirstDrawAfterSave = false;
		}
	}
	
	@Override
	public void onMatrixChanged(Matrix m) {
		// Track the change in zoom so the brush is always the same screen size
		super.onMatrixChanged(m);
		
		// Invert m so we can get the true position of the fingers on the bitmap
		m.invert(mInverse);
		mMatrix.set(m);
	}
	
	/************************************************
	 *              PRIVATE CLASSES                 *
	 ************************************************/

	/**
	 * Path with its stroke width and blur radius
	 */
	class StatefulPath extends Path {
		float strokeWidth;
		float blurRadius;

		public StatefulPath() {
			strokeWidth = 0;
			blurRadius = 0;
		}
	}
	
	/**
	 * Simple holder/manager for multiple paths for photo effects.
	 * Path objects are reused across resets.
	 */
	class PathManager {
		/**
		 * Paths are reused across resets. An mCurPathIndex of -1 means none is active, and only
		 * indices 0..mCurPathIndex are drawn.
		 */
		ArrayList<StatefulPath> mPaths;
		int mCurPathIndex = -1;
		
		final int MAX_NUM_PATHS = 10;
		
		public PathManager() {
			mPaths = new ArrayList<PhotoFinishView.StatefulPath>();
		}
		
		public void reset() {
			for (StatefulPath path : mPaths) {
				path.reset();
				path.strokeWidth = 0;
				path.blurRadius = 0;
			}
			mCurPathIndex = -1;
		}
		
		public boolean next() {
			// +1 on the left so we're comparing index to count
			if (mCurPathIndex+1 == MAX_NUM_PATHS) {
				Log.d(TAG, "Maximum number of paths reached");
				return false;
			}
			else {
				mCurPathIndex++;
				// The list grows lazily, one path at a time, and keeps its size after reset.
				while (mPaths.size() < mCurPathIndex+1) {
					mPaths.add(new StatefulPath());
				}
			}
			return true;
		}
		
		public StatefulPath getCurrentPath() {
			if (mCurPathIndex < 0)
				return null;
			return mPaths.get(mCurPathIndex);
		}
		
		public void draw(Canvas canvas, Paint paint) {
			if (mCurPathIndex >= 0) {
				for (int i = 0; i <= mCurPathIndex; i++) {
					StatefulPath path = mPaths.get(i);
					paint.setStrokeWidth(path.strokeWidth);
					// Each path gets its own mask filter because it keeps the blur radius of the
					// zoom it was drawn at.
					paint.setMaskFilter(new BlurMaskFilter(path.blurRadius, Blur.NORMAL));
					canvas.drawPath(path, paint);
				}
			}
		}
	}

  public interface Delegate {
    public void onEffectStarted(PhotoFinishView pfv);
    public void notifyUserToWait(PhotoFinishView pfv);
  }

}
