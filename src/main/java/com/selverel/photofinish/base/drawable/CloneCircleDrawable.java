/*
 * Shows a source circle and a destination circle in content (image) coordinates and lets a single
 * finger move them, resize both together, or tap to commit. While active, it previews the effect
 * bitmap shifted from the source centre to the destination centre inside a soft-edged destination
 * circle. A tap on the destination satellite records a Clone in CloneManager. Pending clones are
 * previewed with SRC_OVER and are drawn into the model's working bitmap with SRC_ATOP on a granted
 * undo save, on resetForNewTool or on resetForSavePhoto. The overlay, the clone preview and the
 * bitmap drawing all share mEffectPaint's shader, and mDisplayInverse turns view touches and view
 * sizes into content units. setContentSize has to run before updateEffectPaint, which asserts
 * matching sizes, and before resetCircles, which also needs the view size and display matrix.
 */
package com.selverel.photofinish.base.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.svg.SVGUtils;
import com.selverel.math.MatrixUtils;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;
import com.selverel.photofinish.base.R;
import com.selverel.photofinish.base.UndoManager;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.photofinish.base.tools.CircularSatellite;
import com.selverel.photofinish.base.tools.CloneCircle;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.Timer;

import java.util.ArrayList;

/**
 * Drawable that
 * 		- shows two circles with arrows between them
 * 		- handles touch for these circles
 * 		- draws clone effects on bitmap (source: circle src, destination: circle dst)
 *
 */
public class CloneCircleDrawable extends Drawable implements View.OnTouchListener {
	static final String TAG = CloneCircleDrawable.class.getSimpleName();
	
	/**
	 * Callbacks from onTouchUp: notifyUserToWait fires when no clone slot is left, and
	 * onEffectDrawn fires after pending clones were drawn into the working bitmap and saved.
	 */
	public interface Delegate {
		void notifyUserToWait(CloneCircleDrawable cloneDrawable);
		void onEffectDrawn(CloneCircleDrawable cloneDrawable);
	}
	
	//
	// Constants
	//
	static final long	PROCESSING_TIME	= 1000;
	/**
	 * Compared against a squared distance in content units, so a move needs at least 3 units.
	 * Shorter moves leave mLastPoint in place, so small steps add up until they pass the limit.
	 */
	static final float	TOUCH_MOVE_TOLERANCE	= 9.0f;
	/**
	 * Milliseconds each arrow stays highlighted before the highlight steps to the next one.
	 */
	static final long 	ARROW_TIME = 350;
	/**
	 * Squared screen distance of 10 dp, compared in onTouchUp with the squared on-screen finger
	 * travel to decide whether a release counts as a tap.
	 */
	final static float			CLICK_TOLERANCE	= DeviceInfo.dpToPixels(10) * DeviceInfo.dpToPixels(10);
	
	//
	// Nested Classes
	//
	class Clone {
		Vector2D center;
		float radius;
		float blur;
		Matrix	effectMatrix;
		
		public Clone() {
			center = new Vector2D();
			radius = 0;
			// Starts at 1, the same lower bound that drawOverlay and onTouchUp apply to blur.
			blur = 1;
			effectMatrix = new Matrix();
		}
		
		public void reset() {
			center.set(0, 0);
			radius = 0;
			blur = 1;
			effectMatrix.reset();
		}
	}
	
	/**
	 * Pool of Clone objects. Entries 0..mCurCloneIndex are active, and -1 means none. reset keeps
	 * the objects for reuse, so the list only grows, up to MAX_NUM_CLONES.
	 */
	class CloneManager {
		final int MAX_NUM_CLONES = 10;
		int		mCurCloneIndex = -1;
		ArrayList<Clone>	mClones;
		
		public CloneManager() {
			mClones = new ArrayList<Clone>();
		}

		public void reset() {
			for(Clone clone : mClones)
				clone.reset();
			mCurCloneIndex = -1;
		}
		
		/**
		 * Activates the next slot and creates a Clone only if the pool is shorter than the new
		 * count. For example, with index 9 there are already 10 active clones, so it returns false
		 * and leaves the index unchanged.
		 */
		public boolean next() {
			int numActiveClones = mCurCloneIndex + 1;
			if(numActiveClones == MAX_NUM_CLONES) {
				Log.d(TAG, "Maximum number of clones reached");
				return false;
			}
			
			mCurCloneIndex++;
			numActiveClones++;
			
			while(mClones.size() < numActiveClones)
				mClones.add(new Clone());
			return true;
		}
		
		public Clone getCurrentClone() {
			return mCurCloneIndex < 0 ? null : mClones.get(mCurCloneIndex);
		}
		
		/**
		 * Takes the shader from mEffectPaint, not from the paint argument; both callers pass
		 * mEffectPaint. Each clone sets the shader's local matrix, mask filter and transfer mode,
		 * and these stay on the paint afterwards, which is why drawOverlay sets its own values
		 * again.
		 */
		public void draw(Canvas canvas, Paint paint, PorterDuff.Mode mode) {
			if(mCurCloneIndex < 0)
				return;
			Shader curShader = mEffectPaint.getShader();
			if(curShader == null)
				return;
			
			for(int i=0; i<=mCurCloneIndex; i++) {
				Clone clone = mClones.get(i);
				curShader.setLocalMatrix(clone.effectMatrix);
				paint.setMaskFilter(new BlurMaskFilter(clone.blur, BlurMaskFilter.Blur.NORMAL));
				paint.setXfermode(new PorterDuffXfermode(mode));
				canvas.drawCircle(clone.center.x, clone.center.y, clone.radius, paint);
			}
		}
	}
	
	/**
	 * Which handle owns the current single-finger gesture. It is chosen once in onTouchDown and
	 * cleared on up or cancel.
	 */
	enum TouchFocus	{ NONE, SRC_CIRCLE, SRC_SATELLITE, DST_CIRCLE, DST_SATELLITE }

	//
	// Instance members
	//
	CloneManager	mCloneManager;
	
	Delegate		delegate;

	/**
	 * Started by a committed tap. While less than PROCESSING_TIME has passed, the destination
	 * outline animates and further taps are ignored.
	 */
	Timer			mProcessingTimer = new Timer();
	/**
	 * Restarted by updateArrows, so the highlight always begins at the first arrow after the
	 * circles change.
	 */
	Timer			mArrowTimer = new Timer();
	
	UndoManager		mUndoManager;
	ModelData		mModelData;
	
	CloneCircle		mSourceCircle;
	CloneCircle		mDestinationCircle;
	float			mCircleStrokeWidth;
	float			mArrowStrokeWidth;
	float			mArrowWidth;
	float			mArrowSpace;	// space btw arrows
	int				mNumArrows;	// # of arrows to be drawn
	int				mArrowIndex;	// index of arrow to be highlighted
	int				mViewWidth;
	int				mViewHeight;
	/**
	 * -1 until setContentSize. getIntrinsicWidth and getIntrinsicHeight return these values.
	 */
	int				mContentWidth, mContentHeight;
	Paint			mOutlinePaint;
	Paint			mEffectPaint;
	Paint			mSatellitePaint;
	/**
	 * mDisplayMatrix maps content coordinates to the view, and mDisplayInverse maps view points
	 * and lengths back into content units.
	 */
	Matrix			mDisplayMatrix;
	Matrix			mDisplayInverse;
	Matrix			mEffectMatrix;	// position of effect in display
	Matrix			mSatelliteMatrix;	// temp
	
	Vector2D		mFirstPoint, mLastPoint;
	/**
	 * True means this gesture is left to other handlers and onTouch returns false. The value set
	 * on ACTION_DOWN carries over to the rest of the gesture.
	 */
	boolean			mTransferTouch;
	/**
	 * Set when a down event hits one of the four handles. Moves and ups are ignored without it.
	 */
	boolean			mTouchAcquired;
	boolean			mActivated;	// enable/disable drawing
	boolean			mProcessing;
	/**
	 * While true, pending clones are hidden but the live overlay and handles are still drawn.
	 */
	boolean			mShowingBefore;
	TouchFocus		mTouchFocus;
	
	//
	// Public Methods
	//
	public CloneCircleDrawable() {
		// create satellites
		
		float satelliteRadius = (float)(DeviceInfo.ppc() * 0.25);
		// Both satellite icons are rasterised as squares with side 2 × satelliteRadius, a quarter
		// of DeviceInfo.ppc(). The drawing code centres them by translating by minus that radius.
		Bitmap srcSatellite = SVGUtils.easyDecodeAsBitmap("asset://Layout/pf_clonetool_resizearrow.svg", (int)(2*satelliteRadius), (int)(2*satelliteRadius), Bitmap.Config.ARGB_8888);
		Bitmap dstSatellite = SVGUtils.easyDecodeAsBitmap("asset://Layout/pf_clonetool_confirm.svg", (int)(2*satelliteRadius), (int)(2*satelliteRadius), Bitmap.Config.ARGB_8888);
		
		// create circles and assign satellies to them
		
		mSourceCircle = new CloneCircle();
		// Dragging the source satellite resizes both circles together (see onTouchMove).
		mSourceCircle.satellite.setBitmap(srcSatellite);
		mSourceCircle.satellite.setLocation(CircularSatellite.Location.MIDDLE);
		mSourceCircle.satellite.setRadius(satelliteRadius);
		
		mDestinationCircle = new CloneCircle();
		mDestinationCircle.satellite.setBitmap(dstSatellite);
		// Tapping the destination satellite commits a clone (see onTouchUp).
		mDestinationCircle.satellite.setLocation(CircularSatellite.Location.OUTSIDE);
		mDestinationCircle.satellite.setRadius(satelliteRadius);
		
		// create paints
		
		mOutlinePaint = new Paint();
		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
		
		mEffectPaint = new Paint();
		mEffectPaint.setAntiAlias(true);
		mEffectPaint.setFilterBitmap(true);
		mEffectPaint.setDither(true);
		// The alpha applies to the preview and to clones drawn into the working bitmap, so a
		// committed clone is also blended at 150 of 255.
		mEffectPaint.setAlpha(150);	// make the effect semi-transparent
		
		mSatellitePaint = new Paint();
		mSatellitePaint.setAntiAlias(true);
		mSatellitePaint.setFilterBitmap(true);
		
		mCircleStrokeWidth = 0;
		mArrowStrokeWidth = 0;
		// Width and spacing of arrows stay at these placeholders until setContentSize derives them
		// from the content size.
		mArrowWidth = -1;
		mNumArrows = 0;
		mArrowIndex = -1;
		mContentWidth = mContentHeight = -1;
		
		mDisplayMatrix = new Matrix();
		mDisplayInverse = new Matrix();
		mEffectMatrix = new Matrix();
		mSatelliteMatrix = new Matrix();
		
		mCloneManager = new CloneManager();
		mFirstPoint = new Vector2D();
		mLastPoint = new Vector2D();
		mTransferTouch = true;
		mTouchAcquired = false;
		mActivated = false;
		mProcessing = false;
		mShowingBefore = false;
		mTouchFocus = TouchFocus.NONE;
	}
	

	//
	// Overridden methods
	//
	
	// fire shader on the document
	private void drawEffectOnBitmap() {
		// Returns without drawing if there is no model, canvas or shader. Callers such as
		// resetForNewTool reset the clone manager afterwards, so pending clones are then dropped
		// without reaching the bitmap.
		if(mModelData == null)
			return;
		
		Canvas canvas = mModelData.getWorkingBitmapCanvas();
		if(canvas == null)
			return;
		
		Shader curShader = mEffectPaint.getShader();
		if(curShader == null)
			return;
		
		// SRC_ATOP keeps the working bitmap's own alpha, so clone pixels only appear where the
		// bitmap already has coverage.
		mCloneManager.draw(canvas, mEffectPaint, PorterDuff.Mode.SRC_ATOP);
	}
	
	/**
	 * Drawing order puts pending clones first, then the live overlay, outlines, satellites and
	 * arrows on top. The method asks for another frame while processing or while any arrow exists,
	 * so the arrow highlight keeps cycling.
	 */
	@Override
	public void draw(Canvas canvas) {
		if(!mActivated)
			return;
		
		// manage processing indicator
		if(mProcessing && mProcessingTimer.wentBy() > PROCESSING_TIME)
			mProcessing = false;
		
		// manage arrow indicator
		if(mNumArrows > 0)
			mArrowIndex = (int)((mArrowTimer.wentBy() / ARROW_TIME) % mNumArrows);
		
		if(!mShowingBefore)
			mCloneManager.draw(canvas, mEffectPaint, PorterDuff.Mode.SRC_OVER);
		
		drawOverlay(canvas);
		drawCircles(canvas);
		drawSatellites(canvas);
		drawArrows(canvas);
		
		// invalidate self if animation is going on
		if(mProcessing || mNumArrows > 0)
			invalidateSelf();
	}
	
	/**
	 * The blur is half the destination radius, at least 1, and the drawn circle shrinks by the
	 * blur so the soft edge stays near the outline. For example, radius 40 gives blur 20 and a
	 * drawn radius of 20. onTouchUp uses the same formula, so a committed clone matches this
	 * preview.
	 */
	private void drawOverlay(Canvas canvas) {
		Shader curShader = mEffectPaint.getShader();
		if(curShader == null)
			return;

		float cx = mDestinationCircle.getCenter().x;
		float cy = mDestinationCircle.getCenter().y;
		float radius = mDestinationCircle.getRadius();
		
		float blur = Math.max(1, 0.5f * radius);
		radius -= blur;
		
		curShader.setLocalMatrix(mEffectMatrix);
		mEffectPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
		mEffectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		canvas.drawCircle(cx, cy, radius, mEffectPaint);
	}

	/**
	 * The source outline is always white. During processing, the destination outline stays cyan
	 * for the first half of PROCESSING_TIME and is then mixed with white by a weight rising from 0
	 * to 255. At 750 ms the weight is 250 / 500 × 255 = 127.
	 */
	private void drawCircles(Canvas canvas) {
		mOutlinePaint.setStrokeWidth(mCircleStrokeWidth);
		mOutlinePaint.setColor(Color.WHITE);
		
		// source circle
		float cx = mSourceCircle.getCenter().x;
		float cy = mSourceCircle.getCenter().y;
		float radius = mSourceCircle.getRadius();
		canvas.drawCircle(cx, cy, radius, mOutlinePaint);

		// destination circle
		if(mProcessing) {
			int color = AppKeys.getContext().getResources().getColor(R.color.background_cyan);
			long elapsed = mProcessingTimer.wentBy();
			long startTime = (long)(PROCESSING_TIME * 0.5);
			if(elapsed >= startTime) {
				elapsed = (long)Math.min(((double)(elapsed - startTime)) / (PROCESSING_TIME - startTime) * 255, 255);
				color = ButtonDrawable.mix(color, Color.WHITE, (int)elapsed);
			}
			mOutlinePaint.setColor(color);
		}
		
		cx = mDestinationCircle.getCenter().x;
		cy = mDestinationCircle.getCenter().y;
		radius = mDestinationCircle.getRadius();
		canvas.drawCircle(cx, cy, radius, mOutlinePaint);
	}
	
	/**
	 * Each icon is moved so its centre sits at the origin, the source icon is rotated by its
	 * satellite rotation minus 45 degrees, both are scaled by the x scale of mDisplayInverse (the
	 * same factor used for hit tests and offsets), and each is moved to its satellite centre.
	 */
	private void drawSatellites(Canvas canvas) {
		float radius, rotation;
		float scale;
		float cx, cy;
		
		// source satellite
		radius = mSourceCircle.satellite.getRadius();
		rotation = mSourceCircle.satellite.getRotation() - 45;
		scale = MatrixUtils.getScaleX(mDisplayInverse);
		cx = mSourceCircle.satellite.getCenter().x;
		cy = mSourceCircle.satellite.getCenter().y;
		
		mSatelliteMatrix.reset();
		mSatelliteMatrix.postTranslate(-radius, -radius);
		mSatelliteMatrix.postRotate(rotation);
		mSatelliteMatrix.postScale(scale, scale);
		mSatelliteMatrix.postTranslate(cx, cy);
		canvas.drawBitmap(mSourceCircle.satellite.getBitmap(), mSatelliteMatrix, mSatellitePaint);		

		// destination satellite
		radius = mDestinationCircle.satellite.getRadius();
		scale = MatrixUtils.getScaleX(mDisplayInverse);
		cx = mDestinationCircle.satellite.getCenter().x;
		cy = mDestinationCircle.satellite.getCenter().y;
		
		mSatelliteMatrix.reset();
		mSatelliteMatrix.postTranslate(-radius, -radius);
		mSatelliteMatrix.postScale(scale, scale);
		mSatelliteMatrix.postTranslate(cx, cy);
		canvas.drawBitmap(mDestinationCircle.satellite.getBitmap(), mSatelliteMatrix, mSatellitePaint);		
	}
		
	/**
	 * Uses the same gap formula as updateArrows and centres the row of chevrons in the gap. For
	 * example, centres 300 apart, radii 50, and arrow width and space 10 give a gap of 190, 9
	 * arrows, offset 5, and a first tip 75 from the source centre. Each chevron is two strokes
	 * running back from its tip by mArrowWidth along the axis and sideways by ±mArrowWidth, so it
	 * points toward the destination.
	 */
	private void drawArrows(Canvas canvas) {
		if(mNumArrows <= 0)
			return;
		
		// stroke width
		mOutlinePaint.setStrokeWidth(mArrowStrokeWidth);
		
		// space
		float space = mSourceCircle.getCenter().dis(mDestinationCircle.getCenter());
		space = space - mSourceCircle.getRadius() - mDestinationCircle.getRadius();
		space = space - mArrowSpace;
		float offset = (space - mNumArrows * (mArrowWidth + mArrowSpace)) / 2;
		
		// vector
		Vector2D newX = new Vector2D();
		newX.set(mDestinationCircle.getCenter());
		newX.sub(mSourceCircle.getCenter());
		newX.normalize();

		Vector2D newY = new Vector2D(-newX.y, newX.x);
		
		// arrow params
		float tip;
		float[] pointA = new float[2];
		float[] pointB = new float[2];
		float[] pointC = new float[2];
		
		// draw each arrow
		tip = 0;
		tip += mSourceCircle.getRadius() + offset;
		for(int i=0; i<mNumArrows; i++) {
			tip += mArrowSpace + mArrowWidth;
			pointA[0] = mSourceCircle.getCenter().x + newX.x * tip;
			pointA[1] = mSourceCircle.getCenter().y + newX.y * tip;
			pointB[0] = pointA[0] - newX.x * mArrowWidth + newY.x * mArrowWidth;
			pointB[1] = pointA[1] - newX.y * mArrowWidth + newY.y * mArrowWidth;
			pointC[0] = pointA[0] - newX.x * mArrowWidth - newY.x * mArrowWidth;
			pointC[1] = pointA[1] - newX.y * mArrowWidth - newY.y * mArrowWidth;
			
			if(i == mArrowIndex)
				mOutlinePaint.setColor(AppKeys.getContext().getResources().getColor(R.color.background_cyan));
			else
				mOutlinePaint.setColor(Color.WHITE);

			canvas.drawLine(pointA[0], pointA[1], pointB[0], pointB[1], mOutlinePaint);
			canvas.drawLine(pointA[0], pointA[1], pointC[0], pointC[1], mOutlinePaint);
		}
	}

	//
	// Implementation of View.OnTouchListener
	//
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Coordinates come from the first pointer. They are mapped into content units because the
		// circles and content bounds use that space.
		int numTouches = event.getPointerCount();
		int action = event.getActionMasked();
		float xView = event.getX();
		float yView = event.getY();
		
		float[] temp = { xView, yView };
		mDisplayInverse.mapPoints(temp);
		float xDrawable = temp[0];
		float yDrawable = temp[1];
		
		// process event... one finger yourself handle, and multiple finger pass to the transformation controller
		
		if (numTouches == 1) {
			// A down event inside the content claims the whole gesture, and it returns true even
			// if no handle is hit, so other handlers do not receive it.
			if (action == MotionEvent.ACTION_DOWN) {
				// don't accept the gesture if the down point is outside the image
				if ((xDrawable < 0) || (yDrawable < 0) || (xDrawable >= mContentWidth) || (yDrawable >= mContentHeight))
					mTransferTouch = true;
				else
					mTransferTouch = false;
			}
		} else {
			// A second finger, a cancel or an inactive drawable hands the gesture back, and any
			// gesture already held is cancelled without committing.
			mTransferTouch = true;	// multiple fingers... pass to the controller
		}
		if (action == MotionEvent.ACTION_CANCEL)
			mTransferTouch = true;	// gesture cancelled... pass to the controller
				
		// if not activated, it is useless to get the commands... pass to the transformation controller
		if (!mActivated) {
			mTransferTouch = true;
		}
		
		// pass the events to the controller or handle them
		boolean handled = false;
		
		// if transferred, cancel the gesture... interrupted by second finger
		if (mTransferTouch) {
			// cancel the current gesture, if necessary
			if (mTouchAcquired)
				onTouchCancel();
		} else {
			handled = true;
			
			// handle the gesture
			switch (action) {
			case MotionEvent.ACTION_DOWN:		onTouchDown(xView, yView, xDrawable, yDrawable);		break;
			case MotionEvent.ACTION_UP:			onTouchUp();										break;
			case MotionEvent.ACTION_MOVE:		onTouchMove(xView, yView, xDrawable, yDrawable);		break;
			}
		}
		
		return handled;
	}
	
	/**
	 * Hit tests run in priority order: source satellite, destination circle, source circle,
	 * destination satellite. Where handles overlap, the first match wins. Satellites are tested
	 * with the inverse display scale.
	 */
	void onTouchDown(float xView, float yView, float xDrawable, float yDrawable) {
		if(mTouchFocus == TouchFocus.NONE) {
			if(mSourceCircle.satellite.hitTest(xDrawable, yDrawable, MatrixUtils.getScaleX(mDisplayInverse))) {
				mTouchFocus = TouchFocus.SRC_SATELLITE;
				mTouchAcquired = true;
			}
		}
		if(mTouchFocus == TouchFocus.NONE) {
			if(mDestinationCircle.hitTest(xDrawable, yDrawable)) {
				mTouchFocus = TouchFocus.DST_CIRCLE;
				mTouchAcquired = true;
			}
		}
		if(mTouchFocus == TouchFocus.NONE) {
			if(mSourceCircle.hitTest(xDrawable, yDrawable)) {
				mTouchFocus = TouchFocus.SRC_CIRCLE;
				mTouchAcquired = true;
			}
		}
		if(mTouchFocus == TouchFocus.NONE) {
			if(mDestinationCircle.satellite.hitTest(xDrawable, yDrawable, MatrixUtils.getScaleX(mDisplayInverse))) {
				mTouchFocus = TouchFocus.DST_SATELLITE;
				mTouchAcquired = true;
			}
		}
		
		if(mTouchAcquired) {
			mFirstPoint.set(xDrawable, yDrawable);
			mLastPoint.set(mFirstPoint);
		}
	}

	/**
	 * Deltas are measured from the last applied point, not from the previous event.
	 */
	void onTouchMove(float xView, float yView, float xDrawable, float yDrawable) {
		if(!mTouchAcquired)
			return;
		
		float dxDrawable = xDrawable - mLastPoint.x;
		float dyDrawable = yDrawable - mLastPoint.y;		
		float dDrawable2 = dxDrawable * dxDrawable + dyDrawable * dyDrawable;
		
		boolean invalidate = false;
		
		switch(mTouchFocus) {
			case SRC_CIRCLE: {
				if(dDrawable2 >= TOUCH_MOVE_TOLERANCE) {
					mSourceCircle.moveBy(dxDrawable, dyDrawable, 0, mContentWidth, 0, mContentHeight);
					invalidate = true;
				}
			} break;
			// Projects the drag onto the unit vector from the source centre to its satellite, so
			// only motion along that direction resizes. For a satellite straight to the right, a
			// drag of (5, 4) gives projDelta 5, and both radii grow by 5 before each circle is
			// kept inside the content.
			case SRC_SATELLITE: {
				if(dDrawable2 >= TOUCH_MOVE_TOLERANCE) {
					Vector2D normalVector = new Vector2D();
					normalVector.set(mSourceCircle.satellite.getCenter());
					normalVector.sub(mSourceCircle.getCenter());
					normalVector.normalize();
					
					float projDelta = normalVector.x * dxDrawable + normalVector.y * dyDrawable;
					
					mSourceCircle.increaseRadiusBy(projDelta);
					mDestinationCircle.increaseRadiusBy(projDelta);
					
					mSourceCircle.fitWithinBound(0, mContentWidth, 0, mContentHeight);
					mDestinationCircle.fitWithinBound(0, mContentWidth, 0, mContentHeight);

					invalidate = true;
				}
			} break;
			case DST_CIRCLE: {
				if(dDrawable2 >= TOUCH_MOVE_TOLERANCE) {
					mDestinationCircle.moveBy(dxDrawable, dyDrawable, 0, mContentWidth, 0, mContentHeight);
					invalidate = true;
				}
			} break;
			// This handle does not move anything. Tracking the last point lets onTouchUp measure
			// whether the release was a tap.
			case DST_SATELLITE: mLastPoint.set(xDrawable, yDrawable); break;
		}
		
		// Satellites, effect translation and arrows all depend on the circle centres and radii, so
		// all three are recomputed after any change.
		if(invalidate) {
			mLastPoint.set(xDrawable, yDrawable);
			updateSatellites();
			updateEffectMatrix();
			updateArrows();
			invalidateSelf();
		}
	}
	
	/**
	 * A release counts as a commit only on the destination satellite, outside processing, and with
	 * screen travel within CLICK_TOLERANCE. mapVectors ignores the display translation, so only
	 * scale and rotation affect the travel. Whatever happens, the touch state is cleared at the
	 * end.
	 */
	void onTouchUp() {
		if(!mTouchAcquired)
			return;
		
		if(!mProcessing) {
			// check if destination satellite is clicked
			if(mTouchFocus.equals(TouchFocus.DST_SATELLITE)) {
				float[] temp = { mFirstPoint.x - mLastPoint.x, mFirstPoint.y - mLastPoint.y };
				mDisplayMatrix.mapVectors(temp);	// we compute displacement on screen
				float delta = temp[0] * temp[0] + temp[1] * temp[1];
				if(delta <= CLICK_TOLERANCE) {
					// When granted, the clones pending so far are drawn into the bitmap, saved and
					// cleared. The clone recorded just below is only previewed until a later
					// granted save or a reset that draws into the bitmap.
					boolean granted = mUndoManager.requestSave();
					if(granted) {
						drawEffectOnBitmap();
						mUndoManager.save(mModelData.getWorkingBitmap());
						mCloneManager.reset();
						if(delegate != null)
							delegate.onEffectDrawn(this);
					}
					
					// When no save is granted, clones keep piling up. The eleventh tap finds every
					// slot used and only asks the delegate to notify the user.
					boolean draw = mCloneManager.next();
					if(draw) {
						float cx = mDestinationCircle.getCenter().x;
						float cy = mDestinationCircle.getCenter().y;
						float radius = mDestinationCircle.getRadius();
						
						float blur = Math.max(1, 0.5f * radius);	// half
						radius -= blur;
						
						Clone clone = mCloneManager.getCurrentClone();
						clone.center.set(cx, cy);
						clone.radius = radius;
						clone.blur = blur;
						clone.effectMatrix.set(mEffectMatrix);
					} else {
						if(delegate != null)
							delegate.notifyUserToWait(this);
					}
					
					// activate processing and use timer to deactivate it later
					mProcessing = true;
					mProcessingTimer.start();
					invalidateSelf();
				}
			}
		}
		
		mTouchAcquired = false;
		mTouchFocus = TouchFocus.NONE;
		mFirstPoint.set(0, 0);
		mLastPoint.set(0, 0);
	}
	
	/**
	 * Clears the gesture exactly like onTouchUp but never commits.
	 */
	void onTouchCancel() {
		if(!mTouchAcquired)
			return;

		mTouchAcquired = false;
		mTouchFocus = TouchFocus.NONE;
		mFirstPoint.set(0, 0);
		mLastPoint.set(0, 0);
	}
	
	/**
	 * Satellites are recomputed here because their offsets depend on the inverse scale.
	 */
	public void updateDisplayMatrix(Matrix matrix) {
		mDisplayMatrix.set(matrix);
		matrix.invert(mDisplayInverse);
		updateSatellites();
	}
	
	/**
	 * Translates the shader by destination minus source. With the source at (100, 100) and the
	 * destination at (250, 120), the shift is (150, 20), so the effect pixel at (100, 100) appears
	 * at (250, 120).
	 */
	private void updateEffectMatrix() {
		float dx = mDestinationCircle.getCenter().x - mSourceCircle.getCenter().x;
		float dy = mDestinationCircle.getCenter().y - mSourceCircle.getCenter().y;
		
		mEffectMatrix.setTranslate(dx, dy);
	}
	
	/**
	 * The bitmap must match the content size set by setContentSize. CLAMP repeats edge pixels
	 * wherever the translated shader reaches past the bitmap.
	 */
	public void updateEffectPaint(Bitmap effectBitmap) {
		AssertUtils.assertOn(effectBitmap.getWidth() == mContentWidth && effectBitmap.getHeight() == mContentHeight,
			"effectBitmap must be same size as content " + effectBitmap.getWidth() + " " + effectBitmap.getHeight() + " | " + mContentWidth + " " + mContentHeight);
		mEffectPaint.setShader(new BitmapShader(effectBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}
	
	/**
	 * Offsets are updated from the scale before the centres, which are computed from each circle's
	 * own centre and radius and the other circle's centre.
	 */
	public void updateSatellites() {
		float scale = MatrixUtils.getScaleX(mDisplayInverse);
		mSourceCircle.satellite.updateOffset(scale);
		mDestinationCircle.satellite.updateOffset(scale);
		
		mSourceCircle.satellite.updateCenter(mSourceCircle.getCenter(), mDestinationCircle.getCenter(), mSourceCircle.getRadius());
		mDestinationCircle.satellite.updateCenter(mDestinationCircle.getCenter(), mSourceCircle.getCenter(), mDestinationCircle.getRadius());
	}
	
	/**
	 * The count is the floor of the gap over arrow width plus spacing, with negative gaps treated
	 * as zero arrows.
	 */
	public void updateArrows() {
		float space = mSourceCircle.getCenter().dis(mDestinationCircle.getCenter());
		space = space - mSourceCircle.getRadius() - mDestinationCircle.getRadius();
		space = space - mArrowSpace;
		mNumArrows = (int)(space / (mArrowWidth + mArrowSpace));	// floor value
		if(mNumArrows < 0) {
			mNumArrows = 0;
		}
		mArrowIndex = (mNumArrows == 0) ? -1 : 0;
		mArrowTimer.start();
	}

	public void setActivate(boolean activate) {
		mActivated = activate;
		invalidateSelf();
	}
	
	public void setModel(ModelData data) {
		mModelData = data;
	}
	
	public void setDelegate(Delegate del) {
		delegate = del;
	}
	
	public void setUndoManager(UndoManager m) {
		mUndoManager = m;
	}
	
	public void setViewSize(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
	}
	
	/**
	 * For 1000×800 content, the circle stroke is 4, the arrow stroke 2, and the arrow width and
	 * spacing 16 each.
	 */
	public void setContentSize(int width, int height) {
		mContentWidth = width;
		mContentHeight = height;
		mCircleStrokeWidth = Math.min(mContentWidth, mContentHeight) * 0.005f;
		mArrowStrokeWidth = mCircleStrokeWidth / 2;
		mArrowWidth = Math.min(mContentWidth, mContentHeight) * 0.02f;
		mArrowSpace = mArrowWidth;
	}
	
	public void setShowBefore(boolean show) {
		mShowingBefore = show;
		invalidateSelf();
	}
	
	/**
	 * The radius is 12.5% of the shorter view side converted into content units, then clamped
	 * between 20% and 100% of maxRadius, which is 15% of the shorter content side. The circles are
	 * centred at a quarter and three quarters of the view width at mid height, mapped into content
	 * and kept inside it.
	 */
	public void resetCircles() {
		float maxRadius = Math.min(mContentWidth, mContentHeight) * 0.15f;
		float minRadius = maxRadius * 0.2f;
		float radius = Math.min(mViewWidth, mViewHeight) * 0.125f;
		radius = NumberUtils.clamp(radius * MatrixUtils.getScaleX(mDisplayInverse), maxRadius, minRadius);
		
		//initialize source circle
		float temp[] = { mViewWidth * 0.25f, mViewHeight * 0.5f };
		mDisplayInverse.mapPoints(temp);
		
		mSourceCircle.setRadiusRange(maxRadius, minRadius);
		mSourceCircle.setRadius(radius);
		mSourceCircle.setCenter(temp[0], temp[1]);
		mSourceCircle.fitWithinBound(0, mContentWidth, 0, mContentHeight);
		
		//initialize destination circle
		temp[0] = mViewWidth * 0.75f;
		temp[1] = mViewHeight * 0.5f;
		mDisplayInverse.mapPoints(temp);
		
		mDestinationCircle.setRadiusRange(maxRadius, minRadius);
		mDestinationCircle.setRadius(radius);
		mDestinationCircle.setCenter(temp[0], temp[1]);
		mDestinationCircle.fitWithinBound(0, mContentWidth, 0, mContentHeight);
		
		//update satellites
		updateSatellites();
		updateEffectMatrix();
		updateArrows();
	}
	
	/**
	 * Drops the model, shader and pending clones without drawing them into any bitmap.
	 */
	public void resetForNewPhoto() {
		mModelData = null;
		mEffectPaint.setShader(null);
		mCloneManager.reset();
	}
	
	/**
	 * Draws into the bitmap before clearing the shader, because drawEffectOnBitmap does nothing
	 * once the shader is null.
	 */
	public void resetForNewTool() {
		drawEffectOnBitmap();
		mEffectPaint.setShader(null);
		mCloneManager.reset();
	}
	
	public void resetForClearPhoto() {
		mEffectPaint.setShader(null);
		mCloneManager.reset();		
	}
	
	/**
	 * Keeps the shader, so the live preview continues after pending clones are drawn into the
	 * bitmap.
	 */
	public void resetForSavePhoto() {
		drawEffectOnBitmap();
		mCloneManager.reset();		
	}
	
	/**
	 * Only discards pending clones. Restoring the bitmap is left to whoever called undo.
	 */
	public void undo() {
		mCloneManager.reset();
		invalidateSelf();
	}
	
	/**
	 * True during a gesture and for PROCESSING_TIME after a commit tap.
	 */
	public boolean isBusy() {
		return mProcessing || mTouchAcquired;
	}

	//
	// Ignored
	//

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		// The drawable reports no fixed opacity.
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public int getIntrinsicWidth() {
		// -1 before setContentSize, which Drawable treats as having no intrinsic size.
		return mContentWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mContentHeight;
	}
}
