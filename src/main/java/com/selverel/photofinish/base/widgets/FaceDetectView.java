package com.selverel.photofinish.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.utils.facedetection.FacePoints;
import com.selverel.libs.utils.facedetection.MFServerFaceDetect;
import com.selverel.libs.widget.BitmapView;
import com.selverel.math.MFRect;
import com.selverel.math.MatrixUtils;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;
import com.selverel.photofinish.base.R;
import com.selverel.photofinish.base.drawable.MultiRectDrawable;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.FaceDetectorUtils;

import java.lang.ref.WeakReference;

/**
 * This view fills in face points in a {@link com.selverel.libs.utils.facedetection.FacePoints} instance,
 * letting the user choose a face when several are found.
 * 
 */
public class FaceDetectView extends RelativeLayout implements MFServerFaceDetect.Delegate {
	static final String TAG = FaceDetectView.class.getSimpleName();

	public static interface Delegate {
		void onFaceDetectionStarted(FaceDetectView caller);
		void onFacePointsDetected(FaceDetectView caller);
	}

	public FaceDetectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Sets a delegate.
	 * @param del
	 */
	public void setDelegate(Delegate del){
		delegate = del;
	}
	
	/**
	 * Detects face points, usually in a background thread. If 0 or 1 faces detected,
	 * detection starts immediately; otherwise the view prompts the user to choose from
	 * a square.
	 * 
	 * @param bmp
	 * @param fps
	 */
	public void detect(Bitmap bmp, FacePoints fps) {
		// Only a weak reference is kept, so the caller must keep the FacePoints alive until
		// detection ends; otherwise getFacePoints() throws.
		mFacePointsRef = new WeakReference<FacePoints>(fps);

		MFRect[] faces = FaceDetectorUtils.findFaceBoxes(bmp, mMaxNumFaces);

		// With no face boxes, a centered guessed box is used offline and the whole bitmap goes to
		// the server.
		if (faces == null) {
			detectFacePoints(bmp, null);
		} else {
			// Exactly one box starts detection at once; any other length, including an empty
			// array, shows the chooser.
			if (faces.length == 1) {
				detectFacePoints(bmp, faces[0]);
			} else {
				showMultipleFaces(bmp, faces);
			}
		}
	}

	/**
	 * Cancels any pending operation.
	 * @return Returns true if an async task is cancelled.
	 */
	public boolean cancel() {
		boolean cancelled = false;

		if(mFaceDetectTask==null){
			cancelled = false;
		}else{
			// On a successful cancel the delegate is still told detection finished, so the offline
			// default points already filled in become the result.
			cancelled = mFaceDetectTask.cancel(true);
			
			if(cancelled){
				if(delegate!=null)
					delegate.onFacePointsDetected(this);
			}
		}

		return cancelled;
	}

	public void setZoomRange(float min, float max) {
		mBitmapView.setMinZoom(min);
		mBitmapView.setMaxZoom(max);
	}
	
	//=============================================
	//					Privates
	//=============================================
	static final float JITTER_TOLERANCE = DeviceInfo.dpToPixels(10)*DeviceInfo.dpToPixels(10);
	
	Delegate delegate;
	
	/**
	 * Max number of faces to detect. Defaulted to 10.
	 */
	public int mMaxNumFaces;

	private WeakReference<FacePoints> mFacePointsRef;
	private MFServerFaceDetect mFaceDetectTask;
	private BitmapView mBitmapView;
	private Bitmap mBitmap;
	private MFRect[] mFaceboxMFs;
	
	private boolean mHandleTouchUp;
	private Matrix mTempMatrix;
	private Matrix mInvMatrix;
	private Vector2D mPoint;

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_face_detect, this);

		mMaxNumFaces = 10;
		mBitmap = null;
		mFacePointsRef = null;
		mFaceboxMFs = null;
		mFaceDetectTask = null;
		mHandleTouchUp = false;
		mTempMatrix = new Matrix();
		mInvMatrix = new Matrix();
		mPoint = new Vector2D();
		
		formatViews();

		mBitmapView = (BitmapView) findViewById(R.id.vm_bv_facedetect_photo);
		mBitmapView.autoFitMethod = BitmapView.FIT_SCALE | BitmapView.FIT_CENTER;
		mBitmapView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				
				float x = event.getX();
				float y = event.getY();
				
				// The down position is recorded in view coordinates; it is the reference for the
				// jitter check while moving.
				if(action == MotionEvent.ACTION_DOWN){
					mHandleTouchUp = true; // just saved it, the user can start scrolling.
					mPoint.set(x,y);
				}else if(action == MotionEvent.ACTION_MOVE){
					if(mHandleTouchUp){
						if(touchMoved(x,y)){ // ahh, jitter
							mHandleTouchUp = false;
						}
					}
				}else if(action == MotionEvent.ACTION_POINTER_DOWN){
					mHandleTouchUp = false; // additional finger, cancelled
				}else if (action == MotionEvent.ACTION_CANCEL){
					mHandleTouchUp = false;
				}else if (action == MotionEvent.ACTION_UP) {
					if(mHandleTouchUp){ // no move nor multitouch, great!
						mPoint.set(x,y);
						BitmapView bv = (BitmapView) v;
						// Face boxes are in bitmap coordinates, so the tap is mapped back through
						// the inverse of the view's inner transform before hit testing.
						bv.getInnerTransformMatrix(mTempMatrix);
						mTempMatrix.invert(mInvMatrix);
						MatrixUtils.mapPoint(mInvMatrix,mPoint);
						mHandleTouchUp = false;
						
						int faceIndex = hitTest(mPoint);
						
						onFaceSelected(faceIndex);
					}
				}
				// Returning false leaves the event to BitmapView, so panning and zooming still
				// work.
				return false;
			}
		});

		// Hidden until showMultipleFaces() needs the user to pick a face.
		setVisibility(GONE);
	}

	private void formatViews() {
		int screenH = DeviceInfo.getScreenHeight();
		double ppc = DeviceInfo.ppc();

		{ // Format title
			int tvH = (int) NumberUtils.clamp(screenH * 0.1, 1.0 * ppc, 0.5 * ppc);
			// The text fills half the title height, e.g. a 80 px title gives 40 px text.
			float tvTextSize = tvH * 0.5f;

			TextView tv = (TextView) findViewById(R.id.vm_tv_facedetect_title);
			tv.getLayoutParams().height = tvH;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
		}
	}

	private FacePoints getFacePoints() {
		FacePoints fps = null;
		
		if(mFacePointsRef!=null)
			fps = mFacePointsRef.get();

		if (fps == null) {
			// Thrown when detect() was never called or the FacePoints was already collected.
			throw new NullPointerException("FacePoints cannot be found...");
		}

		return fps;
	}

	/**
	 * Finds the face box containing the point whose center is closest to it.
	 * 
	 * @param point
	 *            Must be in bitmap coordinates.
	 * @return Face index, or index=-1 if no face is hit.
	 */
	private int hitTest(Vector2D point) {
		int rectIndex = -1;

		if (mFaceboxMFs != null && mFaceboxMFs.length != 0) {
			float dist;
			float closestDist = Float.MAX_VALUE;

			for (int i = 0; i < mFaceboxMFs.length; i++) {
				final MFRect face = mFaceboxMFs[i];

				// Only boxes containing the point count; with overlapping boxes the nearest center
				// wins. Squared distances keep the comparison without a square root.
				if (face.contains(point)) {
					float cx = face.centerx();
					float cy = face.centery();

					dist = ((point.x - cx) * (point.x - cx) + (point.y - cy) * (point.y - cy));

					if (dist < closestDist) {
						closestDist = dist;
						rectIndex = i;
					}
				}
			}
		}

		return rectIndex;
	}

	/**
	 * Compares squared distances, so JITTER_TOLERANCE is the square of a 10 dp radius.
	 */
	private boolean touchMoved(float x, float y){
		boolean touchMoved = false;
		
		if(mPoint!=null){
			float dx = x - mPoint.x;
			float dy = y - mPoint.y;
			float dist2 = (dx*dx + dy*dy);
			
			if(dist2>JITTER_TOLERANCE){
				touchMoved = true;
			}
		}
		
		return touchMoved;
	}
	
	/**
	 * Guesses a face box when none are detected: a box of a third of the bitmap's
	 * width and height, centered in the bitmap.
	 * @param bmp
	 * @return
	 */
	private MFRect guessFaceBox(Bitmap bmp){
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		
		MFRect roi = new MFRect();
		// E.g. a 900x600 bitmap gives a 300x200 box at (300, 200).
		roi.width = w/3;
		roi.height = h/3;
		roi.x = (w - roi.width)/2.0f;
		roi.y = (h - roi.height)/2.0f;

		return roi;
	}
	
	private void detectFacePoints(Bitmap bmp, MFRect faceboxMF) {
		// The delegate is called here without a null check, so it must be set before detect().
		delegate.onFaceDetectionStarted(this);
		
		// default mIsMouthOpen to false
		if(faceboxMF==null)
			detectFacePointsOffline(guessFaceBox(bmp));
		else
			detectFacePointsOffline(faceboxMF);
		
		// Default points are already filled in above, so a failed or cancelled server request
		// still leaves usable points.
		if(DeviceInfo.isInternetConnected()){
			// Here we send the bitmap through an Internet connection to the face
			// detection server. The face box is stretched so the cropped image
			// sent includes the area around the face.
			
			if(mFaceDetectTask!=null){
				// Only the newest request is kept in mFaceDetectTask.
				mFaceDetectTask.cancel(false);
			}

			if(faceboxMF==null){
				mFaceDetectTask = new MFServerFaceDetect(this);
				mFaceDetectTask.execute(bmp);
			}else{
				final float percentStretch = 0.5f;
				
				float maxW = bmp.getWidth();
				float maxH = bmp.getHeight();

				// This mutates the same box used for the offline points above and held in
				// mFaceboxMFs, so it must stay after detectFacePointsOffline(). maxW and maxH
				// bound it to the bitmap.
				faceboxMF.stretchBy(percentStretch,percentStretch,percentStretch,percentStretch,maxW,maxH);
				
				Rect cropRect = new Rect();
				faceboxMF.convertTo(cropRect);
				
				mFaceDetectTask = new MFServerFaceDetect(this,cropRect);
				mFaceDetectTask.execute(bmp);
			}
		}else{ // if no network
			// Offline, the default points are the final result.
			delegate.onFacePointsDetected(this);
		}
		
	}
	
	/**
	 * Fills in default face points derived from the face box.
	 * @param faceboxMF
	 */
	private void detectFacePointsOffline(MFRect faceboxMF){
		FacePoints fps = getFacePoints();

		// Left side first, then right; each side's eye is set from the box before its brow and
		// iris, which take no box.
		boolean isLeye = true;
		fps.setDefaultEye(faceboxMF, isLeye);
		fps.setDefaultBrow(isLeye);
		fps.setDefaultIris(isLeye);

		isLeye = false;
		fps.setDefaultEye(faceboxMF, isLeye);
		fps.setDefaultBrow(isLeye);
		fps.setDefaultIris(isLeye);

		fps.setDefaultOuterLip(faceboxMF);
		fps.setDefaultInnerLip();
		fps.setIsMouthOpen(false);
	}

	private void onFaceSelected(int faceIndex) {
		if (faceIndex >= 0) {
			setVisibility(GONE);

			// mBitmap and mFaceboxMFs are read here before being cleared below.
			detectFacePoints(mBitmap, mFaceboxMFs[faceIndex]);

			// Cleanup resources
			mBitmap = null;
			mFaceboxMFs = null;

			// Drops the layered drawable so the view no longer holds the bitmap.
			mBitmapView.setDrawable(null);
		}
	}

	private void showMultipleFaces(Bitmap bmp, MFRect[] faces) {

		// Kept for the tap handler; onFaceSelected() clears them once a face is picked.
		mBitmap = bmp; // Backup
		mFaceboxMFs = faces; // Backup

		// Layer order puts the face rectangles on top of the photo.
		Drawable[] drs = new Drawable[] {
			new BitmapDrawable(getResources(), bmp), new MultiRectDrawable(faces)};

		mBitmapView.setDrawable(new LayerDrawable(drs));
		// Content size in bitmap pixels, so the inner transform maps taps to the same space as the
		// face boxes.
		mBitmapView.setContentSize(bmp.getWidth(), bmp.getHeight());
		setVisibility(VISIBLE);
	}

	@Override
	public void onFacePointsDetected(MFServerFaceDetect caller, FacePoints points) {
		// A cancelled task reports nothing: cancel() has told the delegate, or a newer task will.
		// Otherwise null points leave the offline defaults in place; the delegate is notified either way.
		if(caller.isCancelled())
			return;
		if(points!=null){
			FacePoints fps = getFacePoints();
			fps.set(points);
		}

		if(delegate!=null)
			delegate.onFacePointsDetected(this);
	}
}
