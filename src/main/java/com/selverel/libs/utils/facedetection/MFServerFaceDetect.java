/*
 * Turns a bitmap into FacePoints by sending it, optionally cropped, to the shared MFClient feature
 * detector. It runs either synchronously through detect or as an AsyncTask whose result goes to
 * the Delegate. detect records the full bitmap size, crops, maps the returned coordinates back and
 * passes the int array to getFacePoints, which fills the eyes and lips from it and uses defaults
 * for the brows and irises.
 */
package com.selverel.libs.utils.facedetection;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.net.MFClient;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.MFRect;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;

import java.util.Locale;

public class MFServerFaceDetect extends AsyncTask<Bitmap, Void, FacePoints>{
  private final String TAG = "MFServerFaceDetect";
    
  public interface Delegate {
    public void onFacePointsDetected(MFServerFaceDetect fd, FacePoints fps);
  }
  Delegate delegate;
  
  public MFServerFaceDetect()
  {
  }
  
  public MFServerFaceDetect(Rect cropRect_)
  {
	  this.cropRect = cropRect_;
  }
  
  public MFServerFaceDetect(Delegate del)
  {
	  setDelegate(del);
  }
  
  
  public MFServerFaceDetect(Delegate del, Rect cropRect_)
  {
	  setDelegate(del);
	  this.cropRect = cropRect_;
  }
  
  public void setDelegate(Delegate del)
  {
	  delegate = del;
  }
  
  /**
   * Needs no server: eyes, brows, irises and lips on both sides are placed from the face box by
   * FacePoints defaults, with the mouth closed.
   */
  static public FacePoints detectFacePointsOffline(MFRect faceboxMF)
  {
	    FacePoints fps = new FacePoints();

		fps.setDefaultEye(faceboxMF, true);
		fps.setDefaultBrow(true);
		fps.setDefaultIris(true);
		
		fps.setDefaultEye(faceboxMF, false);
		fps.setDefaultBrow(false);
		fps.setDefaultIris(false);
		fps.setDefaultOuterLip(faceboxMF);
		fps.setDefaultInnerLip();
	    fps.setIsMouthOpen(false);

	    
	    return fps;
  }
  
	/**
	 * Returns null unless at least 32 ints arrive; slices from index 4 and 12 become the left and
	 * right eye, from 20 the outer lip, and from 32 the inner lip only when 40 or more ints
	 * arrive. Clamping uses bitmapWidth and bitmapHeight, which only detect sets.
	 */
	public FacePoints getFacePoints(int[] points) {
		FacePoints fps = null;
		if (points != null && points.length >= 32) {
			fps = new FacePoints();
			final int stride=8;
			Vector2D[] xpts = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 4, stride));
			fps.setFacePoints(xpts, FacePoints.LEFT_EYE, 4);
			xpts = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 12, stride));

			fps.setFacePoints(xpts, FacePoints.RIGHT_EYE, 4);
			fps.setDefaultBrow(true);
			fps.setDefaultBrow(false);
			fps.setDefaultIris(true);
			fps.setDefaultIris(false);
			xpts = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 20, 12));
			Vector2D center = xpts[0];
			// Stretch the outer lip horizontally by 5% around its first point
			for (int i = 1; i < xpts.length; i++)
				xpts[i].x = center.x + 1.05f * (xpts[i].x - center.x);
			MFRect lipRect = new MFRect(xpts);

			// The last outer-lip point becomes a copy of the one before it, and the two are pushed
			// apart by an eighth of the lip width; e.g. width 80 gives tilt 10, so a point at x
			// 100 becomes 110 and its copy 90.
			float tilt = lipRect.width / 8;
			fps.setFacePoints(xpts, FacePoints.OUTER_LIP, 6);
			xpts = fps.getOuterLip();
			xpts[xpts.length - 1].set(xpts[xpts.length - 2]);
			xpts[xpts.length - 1].x -= tilt;
			xpts[xpts.length - 2].x += tilt;

			fps.setFacePoints(xpts, FacePoints.OUTER_LIP, 7);
			fps.clampPoints(bitmapWidth, bitmapHeight);

			if (points.length >= 40) {
				xpts = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 32, stride));

				fps.setFacePoints(xpts, FacePoints.INNER_LIP, 4);
			}
			// A separation under 2.0 counts as a closed mouth, and the inner lip falls back to its
			// defaults.
			float sep = FacePoints.calculateSeparation(xpts, 0, xpts.length);
			if (sep < 2.0) {
				fps.setDefaultInnerLip();
			}
			fps.setIsMouthOpen(sep >= 2.0);

		}
		return fps;
	}
  
  /**
   * Null sends the whole bitmap.
   */
  Rect cropRect = null;
  
  int bitmapWidth, bitmapHeight;
  
  public FacePoints detect(Bitmap bmp)
  {
	  FacePoints fps = null;
	  // Taken before cropping, so getFacePoints clamps to the full bitmap.
	  bitmapWidth = bmp.getWidth();
	  bitmapHeight = bmp.getHeight();
	  
	  // Crop Rect
	  if(cropRect != null)
	  {
		  bmp = BitmapUtils.crop(cropRect, bmp, Bitmap.Config.RGB_565);
	  }
	  
	  int points[] = MFClient.getShared().featureDetect(bmp, 500);
	  if (points != null && points.length >= 32) {
		  if(cropRect != null)
		  {
			  // Shift points back into the coordinates of the uncropped bitmap
			  for(int i = 0; i < points.length;i+=2)
			  {
				  // Points come as x,y pairs; e.g. with left 50 and top 30 the pair 10,20 becomes
				  // 60,50.
				  points[i] += cropRect.left;
				  points[i+1] += cropRect.top;
				  Log.d(TAG, String.format(Locale.US, "%d, %d", points[i], points[i+1]));
			  }
			  // Only the bitmap returned by the crop is recycled, on both paths; without a crop
			  // the caller's bitmap is left alone.
			  bmp.recycle();
			  bmp = null;
		  }
		fps = getFacePoints(points);
	} else if (cropRect != null) {
		bmp.recycle();
	}
	return fps;
  }
  
  //Offload to background thread.
  @Override
  protected FacePoints doInBackground(Bitmap... params) {
    return detect(params[0]);
  }
  
  @Override
  protected void onPostExecute(FacePoints fps) {
	  if(delegate != null)
	  {
		  delegate.onFacePointsDetected(this, fps);
	  }
  }
  
  /**
   * Cancellation still notifies the delegate, with null.
   */
  protected void onCancelled(FacePoints result) {
      Log.d(TAG, "Task has been canceled.");
	  if(delegate != null)
	  {
		  delegate.onFacePointsDetected(this, null);
	  }
  }

}
