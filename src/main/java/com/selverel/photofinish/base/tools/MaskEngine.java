/*
 * Builds an alpha-only mask bitmap the size of an enlarged face box and paints blurred shapes over
 * the eyes, brows, mouth and nose onto it. generateUserFaceMaskFromFacePoints sizes the bitmap
 * from getEstimatedFaceBox, then calls the draw methods in a set order. The eyes go first because
 * their averaged width sets the brow stroke width. Every draw method reuses the one Paint, Path
 * and Matrix held by the lazily created shared instance. Each one refills the path and rebuilds
 * the matrix before drawing, and shifts its shape by the face box's top-left corner into the
 * mask's local coordinates.
 */
package com.selverel.photofinish.base.tools;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.facedetection.FacePoints;
import com.selverel.photofinish.base.utils.GeneralUtility;

import java.io.IOException;

/**
 * Utility class for generating masks from face points
 */
public class MaskEngine {

	static final String TAG = MaskEngine.class.getSimpleName();

	/**
	 * The shared instance is created on the first getInstance call and returned on every later
	 * call.
	 */
	private static MaskEngine self = null;

	/**
	 * This paint is shared by every draw method, and each one sets the style and mask filter it
	 * needs before drawing.
	 */
	Paint mBlurPaint;
	/**
	 * Each draw method refills this path from the face points before transforming it, so no shape
	 * carries over between features.
	 */
	Path mTempPath;
	Matrix mOffsetMatrix;

	/**
	 * Private constructor to restrict instantiation to this class
	 */
	private MaskEngine() {
		// Init the masking paint
		mBlurPaint = new Paint();
		mBlurPaint.setAntiAlias(true);
		mBlurPaint.setFilterBitmap(true);
		// An ALPHA_8 target keeps only alpha, so this opaque color puts full coverage wherever a
		// shape is drawn.
		mBlurPaint.setColor(Color.RED);

		// Init other tools
		mTempPath = new Path();
		mOffsetMatrix = new Matrix();

	}

	/**
	 * Get instance of the mask engine
	 */
	public static MaskEngine getInstance() {
		if (self == null) {
			self = new MaskEngine();
		}
		return self;
	}

	/**
	 * Generate mask for the face from the face points
	 */
	public Bitmap generateUserFaceMaskFromFacePoints(FacePoints facePoints, int imageWidth,
	        int imageHeight) {

		// Get user's face box
		RectF facebox = getEstimatedFaceBox(facePoints);
		Log.d(TAG, "facebox " + facebox.left + " " + facebox.top + " " + facebox.width() + " "
		        + facebox.height());

		Bitmap mask = null;
		// The height is truncated to an int, and the face box's fractional edge is dropped.
		int finalMaskWidth = GeneralUtility.getNextMultiple(4, (int) facebox.width());
		int finalMaskHeight = (int) facebox.height();
		// Catching OutOfMemoryError turns an allocation failure into a null return instead of a
		// crash.
		try {
			mask = BitmapUtils.createBitmap(finalMaskWidth, finalMaskHeight,
			        Bitmap.Config.ALPHA_8);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (mask == null) {

			Log.d(TAG, "Failed to generate face mask");

		} else {
			Canvas canvas = new Canvas(mask);
			// Starting from alpha 0 means only the drawn features end up covered.
			canvas.drawColor(Color.TRANSPARENT); // Make the bitmap transparent first

			// Draw eyes
			float eyeWidth = drawEyeMask(canvas, facePoints, facebox, true);
			// Both eye widths are summed and then halved. For example, 40 and 44 give 42, so each
			// brow is stroked 21 wide.
			eyeWidth += drawEyeMask(canvas, facePoints, facebox, false);
			eyeWidth /= 2.f; // Average the eye width

			// Draw eyebrow
			drawBrowMask(canvas, facePoints, facebox, eyeWidth / 2.f, true);
			drawBrowMask(canvas, facePoints, facebox, eyeWidth / 2.f, false);

			// Draw mouth
			drawMouthMask(canvas, facePoints, facebox);

			// Draw nose
			drawNoseMask(canvas, facePoints, facebox);

			Log.d(TAG, "facebox " + facebox.left + " " + facebox.top + " " + facebox.width() + " "
			        + facebox.height());
		}

		// Return
		return mask;
	}

	/**
	 * Stroked with round caps, browHeight wide, blurred by a quarter of that (at least 1);
	 * dilation 1 leaves the shape unscaled.
	 */
	private void drawBrowMask(Canvas canvas, FacePoints fps, RectF faceBox, float browHeight,
	        boolean left) {

		float eyebrowDilationX = 1.f;
		float eyebrowDilationY = 1.f;
		RectF eyebrowRect = new RectF();
		fps.getBrowBox(eyebrowRect, left);
		fps.getBrowPath(mTempPath, left);

		// The matrix moves the brow center to the origin, scales, moves it back, and then shifts
		// it into face-box space. With dilation 1 only the final shift has an effect.
		mOffsetMatrix.reset();
		mOffsetMatrix.postTranslate(-eyebrowRect.centerX(), -eyebrowRect.centerY());
		mOffsetMatrix.postScale(eyebrowDilationX, eyebrowDilationY);
		mOffsetMatrix.postTranslate(eyebrowRect.centerX(), eyebrowRect.centerY());
		mOffsetMatrix.postTranslate(-faceBox.left, -faceBox.top);

		mTempPath.transform(mOffsetMatrix);

		float eyebrowBlurRadius = Math.max(1.f, browHeight / 4.f);
		mBlurPaint.setStyle(Style.STROKE);
		mBlurPaint.setStrokeCap(Cap.ROUND);
		mBlurPaint.setStrokeWidth(browHeight);
		mBlurPaint.setMaskFilter(new BlurMaskFilter(eyebrowBlurRadius, Blur.NORMAL));
		canvas.drawPath(mTempPath, mBlurPaint);
	}

	/**
	 * The eye path is dilated 1.4 times horizontally and 1.8 times vertically and filled with
	 * blur. The method returns the undilated eye box width, which the caller averages to size the
	 * brows.
	 */
	private float drawEyeMask(Canvas canvas, FacePoints fps, RectF faceBox, boolean left) {
		float eyeDilationX = 1.4f;
		float eyeDilationY = 1.8f;
		RectF eyeRect = new RectF();
		fps.getEyeBox(eyeRect, left);
		fps.getEyePath(mTempPath, left);

		float centerX = eyeRect.centerX();
		float centerY = eyeRect.centerY();
		// The scaling center moves a fifth of the eye width inward from the box center, to the
		// right for the left eye and to the left for the right eye. For example, a box 40 wide
		// shifts it by 8.
		float shift = eyeRect.width() / 5.f;

		if (left) {
			centerX += shift;
		} else {
			centerX -= shift;
		}

		mOffsetMatrix.reset();
		mOffsetMatrix.postTranslate(-centerX, -centerY);
		mOffsetMatrix.postScale(eyeDilationX, eyeDilationY);
		mOffsetMatrix.postTranslate(centerX, centerY);
		mOffsetMatrix.postTranslate(-faceBox.left, -faceBox.top);

		mTempPath.transform(mOffsetMatrix);

		// The blur is a sixth of the shorter eye-box side, at least 1. For example, 40x18 gives 3.
		float eyeBlurRadius = Math.max(1.f, Math.min(eyeRect.width(), eyeRect.height()) / 6.f);
		mBlurPaint.setStyle(Style.FILL);
		mBlurPaint.setMaskFilter(new BlurMaskFilter(eyeBlurRadius, Blur.NORMAL));
		canvas.drawPath(mTempPath, mBlurPaint);
		return eyeRect.width();
	}

	/**
	 * The asset is stretched over the whole mask, decode or memory failures only log, and any
	 * failure leaves the canvas untouched.
	 */
	private void drawFaceMask(Canvas canvas, int finalMaskWidth, int finalMaskHeight) {
		// Get the face mask image
		Bitmap faceImage = null;
		try {
			faceImage = BitmapUtils.decode("asset://libs/ColoringMask/facemask.png",
			        Bitmap.Config.ALPHA_8, false, -1);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (faceImage == null) {

			Log.d(TAG, "Give up drawing face mask");

		} else {

			mBlurPaint.setStyle(Style.FILL);
			// The blur left by an earlier feature is cleared so the asset is drawn sharp.
			mBlurPaint.setMaskFilter(null);
			Rect src = new Rect(0, 0, faceImage.getWidth(), faceImage.getHeight());
			Rect dst = new Rect(0, 0, finalMaskWidth, finalMaskHeight);
			canvas.drawBitmap(faceImage, src, dst, mBlurPaint);
		}
	}

	private void drawMouthMask(Canvas canvas, FacePoints fps, RectF faceBox) {
		float lipDilationX = 1.1f;
		float lipDilationY = 1.1f;
		RectF lipBox = new RectF();
		fps.getOuterLipBox(lipBox);
		fps.getOuterLipPath(mTempPath);

		mOffsetMatrix.reset();
		mOffsetMatrix.postTranslate(-lipBox.centerX(), -lipBox.centerY());
		mOffsetMatrix.postScale(lipDilationX, lipDilationY);
		mOffsetMatrix.postTranslate(lipBox.centerX(), lipBox.centerY());
		mOffsetMatrix.postTranslate(-faceBox.left, -faceBox.top);

		mTempPath.transform(mOffsetMatrix);

		// The blur is an eighth of the shorter lip-box side, at least 1. For example, 64x32 gives
		// 4.
		float lipBlurRadius = Math.max(1.f, Math.min(lipBox.width(), lipBox.height()) / 8.f);
		mBlurPaint.setStyle(Style.FILL);
		mBlurPaint.setMaskFilter(new BlurMaskFilter(lipBlurRadius, Blur.NORMAL));
		canvas.drawPath(mTempPath, mBlurPaint);
	}

	private void drawNoseMask(Canvas canvas, FacePoints fps, RectF faceBox) {
		// Load the nose mask
		Bitmap noseMask = null;
		try {
			noseMask = BitmapUtils.decode("asset://libs/ColoringMask/nosemask.png",
			        Bitmap.Config.ALPHA_8, false, -1);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (noseMask == null) {
			Log.d(TAG, "Give up drawing nose mask");
		} else {
			// The nose image is stretched into the nose box after the box is moved into face-box
			// space.
			Rect srcRect = new Rect(0, 0, noseMask.getWidth(), noseMask.getHeight());
			RectF dstRect = new RectF();
			fps.getNoseBox(dstRect);
			dstRect.offset(-faceBox.left, -faceBox.top);
			// Dividing by 100 keeps the blur at the floor of 1 unless both sides reach 100. For
			// example, 60x80 gives 0.6, which is raised to 1.
			float noseBlurRadius = Math.max(1.f, Math.min(dstRect.width(), dstRect.height()) / 100.f);
			mBlurPaint.setStyle(Style.FILL);
			mBlurPaint.setMaskFilter(new BlurMaskFilter(noseBlurRadius, Blur.NORMAL));
			canvas.drawBitmap(noseMask, srcRect, dstRect, mBlurPaint);
		}
	}

	/**
	 * The detected face box is enlarged through GeneralUtility.expandRectF with fixed factors. The
	 * result sizes the mask here and the scan radius in the filter tools.
	 */
	public RectF getEstimatedFaceBox(FacePoints facePoints) {
		RectF faceBox = new RectF();
		facePoints.getFaceBox(faceBox);
		GeneralUtility.expandRectF(faceBox, 1.25f, 1.75f, 1.25f, 1.5f);
		return faceBox;
	}
}
