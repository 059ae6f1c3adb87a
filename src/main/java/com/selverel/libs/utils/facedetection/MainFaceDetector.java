/*
 * Finds a face box in a bitmap on a background thread, then asks MFServerFaceDetect for points
 * inside an enlarged crop around it. When the server gives none, it falls back to default points
 * built from the box. The result, possibly null, goes to the Delegate.
 */
package com.selverel.libs.utils.facedetection;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.math.MFRect;
import com.selverel.utils.FaceDetectorUtils;

public class MainFaceDetector extends AsyncTask<Bitmap, Void, FacePoints>{
    private static final String TAG = "MainFaceDetector";
    
  
  public interface Delegate {
    public void onFacePointsDetected(MainFaceDetector fd, FacePoints fps);
  }
  
  Delegate delegate;
  /**
   * When set, a missing face box yields default points for a centered guessed box instead of null.
   */
  boolean alwaysGiveResult = false;
  public void setAlwaysGiveResult(boolean yes)
  {
	  alwaysGiveResult=yes;
  }
  
  public MainFaceDetector(Delegate del, boolean alwaysGiveResult_)
  {
	  this.delegate = del;
	  this.alwaysGiveResult = alwaysGiveResult_;
  }
  
  
  public MainFaceDetector(Delegate del)
  {
	  this(del, false);
  }
  
  /**Offload to background thread.
   */
  @Override
  protected FacePoints doInBackground(Bitmap... params) {
    Bitmap bmp = params[0];
    FacePoints ret = null;
    MFRect faceboxMF =  FaceDetectorUtils.findFaceBox(bmp);
    if(faceboxMF == null)
    {
    	if(alwaysGiveResult)
    	{
    		// The guessed box is 70% of the bitmap width, with height 4/3 of that, shrunk to 70%
    		// of the height when too tall; e.g. 1000x800 gives 700x933, too tall, so 420x560
    		// placed at 290,120.
    		faceboxMF = new MFRect(0, 0, bmp.getWidth()*7/10f, 1);
    		faceboxMF.height = faceboxMF.width * 4/3f;
    		if(faceboxMF.height >= bmp.getHeight()-3)
    		{
    			faceboxMF.height = bmp.getHeight()*7/10f;
    			faceboxMF.width = faceboxMF.height *3/4;	
    		}
    		faceboxMF.x = (bmp.getWidth()-faceboxMF.width)/2f;
    		faceboxMF.y = (bmp.getHeight()-faceboxMF.height)/2f;
    		
    	    ret = MFServerFaceDetect.detectFacePointsOffline(faceboxMF);
    	}
    	else
    	{
    		ret = null;
    	}
    }
    else
    {
        //Enlarge
        Rect cropRect = new Rect();
		faceboxMF.convertTo(cropRect);
        // Negative insets grow the box by 75% of its size on each side, then it is clipped to the
        // bitmap; e.g. if the box converts to 200,200,300,320 it becomes 125,110,375,410.
        cropRect.inset((int)(-faceboxMF.width * 0.75), (int)(-faceboxMF.height * 0.75));
        if(cropRect.left <0) cropRect.left = 0;
        if(cropRect.right >=bmp.getWidth()) cropRect.right = bmp.getWidth()-1;
        if(cropRect.top <0) cropRect.top = 0;
        if(cropRect.bottom >=bmp.getHeight()) cropRect.bottom = bmp.getHeight()-1;

        MFServerFaceDetect fd = new MFServerFaceDetect(cropRect);
        ret = fd.detect(bmp);
        if(ret == null)
        {
    	    ret = MFServerFaceDetect.detectFacePointsOffline(faceboxMF);
        }
    }   
    return ret;
  }
  
  @Override
  protected void onPostExecute(FacePoints fps) {
	  if(delegate != null)
	  {
		  delegate.onFacePointsDetected(this, fps);
	  }
  }
  
  protected void onCancelled(FacePoints result) {
      Log.d(TAG, "Task has been canceled.");
	  if(delegate != null)
	  {
		  delegate.onFacePointsDetected(this, null);
	  }
  }

}
