/*
 * Base for face tools: activate sets a subclass-chosen GPU filter on the GPUImageView and starts
 * an AsyncTask that renders the working bitmap through it. The task then copies the unfiltered
 * picture back over the filtered one inside the face mask, placed at the estimated face box, so
 * the face keeps its original pixels where the mask is opaque. The result, or null when a step
 * fails, the task is cancelled or memory runs out, is handed to the delegate on the UI thread.
 * startRendering, onRenderFinished and stopRendering assert the UI thread, and a new render first
 * cancels the previous one.
 */
package com.selverel.photofinish.base.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.utils.facedetection.FacePoints;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.photofinish.base.utils.MemoryManager;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class DrawingTool {
    static final String TAG = DrawingTool.class.getSimpleName();

    public interface Delegate {
        public void onRenderFinished(DrawingTool tool, Bitmap effectBitmap);
    }

    /**
     * Receives every render outcome, including null for failures and cancellations; may be null,
     * in which case results are dropped.
     */
    protected Delegate delegate;
    /**
     * Most recent task; it is not cleared after finishing or cancelling.
     */
    private RenderTask mRenderTask = null;
    /**
     * Shared with the background task, which changes its xfermode, so renders rely on one task
     * drawing at a time.
     */
    Paint mPaint = new Paint();


    public DrawingTool() {
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }

    public DrawingTool(Delegate del) {
        this();
        delegate = del;
    }

    public void setDelegate(Delegate del){
        delegate = del;
    }

    /**
     * Returns true only when a filter was produced, set on the view and a render started; null
     * arguments or a null filter log an error and return false.
     */
    public boolean activate(GPUImageView gpuView, ModelData modelData){
        boolean ok = false;

        if(gpuView == null){
            Log.e(TAG, "gpu view is null");
        }else if(modelData == null){
            Log.e(TAG, "model data is null");
        }else{
            GPUImageFilter gpuFilter = getFilter(modelData);
            if( gpuFilter == null){
                Log.e(TAG, "Could not generate filter");
            }else{
                // set tool filter
                gpuView.setFilter(gpuFilter);

                // start rendering
                startRendering(gpuView, modelData);

                ok = true;
            }
        }

        return ok;
    }

    // To override
    GPUImageFilter getFilter(ModelData modelData){
        // Default is the library's base filter; subclasses return their own.
        return new GPUImageFilter();
    }

    /*  RenderTask:
    * Params - (gpuView, modelData)
    * doInBackground - generate image for faded effect
    */

    protected void startRendering(GPUImageView gpuView, ModelData modelData){
        ThreadUtils.assertOnUIThread();

        // The cancelled task still reports null to the delegate through onCancelled.
        stopRendering();

        mRenderTask = new RenderTask();
        // Argument order must match the casts in doInBackground: view first, then model.
        mRenderTask.execute(gpuView, modelData);
    }

    protected void onRenderFinished(Bitmap effectBitmap){
        ThreadUtils.assertOnUIThread();

        // Tell delegate it's ready
        if(delegate != null){
            delegate.onRenderFinished(this, effectBitmap);
        }
    }

    public void stopRendering(){
        ThreadUtils.assertOnUIThread();

        if(mRenderTask != null) {
            // cancel(true) may interrupt the worker; the task also checks isCancelled between
            // steps.
            mRenderTask.cancel(true);
        }
    }

    private class RenderTask extends AsyncTask<Object, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap effectBitmap = null;

            // Parameters arrive in the order given to execute.
            GPUImageView gpuView = (GPUImageView)params[0];
            ModelData modelData = (ModelData)params[1];

            if (isCancelled()) {
                return null;
            }

            // handling out of memory exception
            try {
                Bitmap displayBitmap = modelData.getWorkingBitmap();
                if (displayBitmap == null) {
                    return null;
                }

                // Get modified bitmap & mask
                effectBitmap = gpuView.getGPUImage().getBitmapWithFilterApplied(displayBitmap);
                if (effectBitmap == null) {
                    return null;
                }

                if (isCancelled()) {
                    return null;
                }

                // Get face mask bitmap
                final Bitmap maskBitmap = modelData.getFaceMaskBitmap();
                if (maskBitmap == null) {
                    return null;
                }

                // Face points are already in cropped image's coord. 
                // No need to scale by input image
                FacePoints facePoints = modelData.getFacePoints();
                if (facePoints == null) {
                    return null;
                }

                // The mask bitmap is drawn with its top-left at this box's corner.
                RectF faceRect = MaskEngine.getInstance().getEstimatedFaceBox(facePoints);

                if (isCancelled()) {
                    return null;
                }

                // Create a canvas to crop out only face area                    
                Canvas canvas = new Canvas(effectBitmap);
                // Layer limited to the face box, so masking work and compositing stay inside it.
                int layer_id = canvas.saveLayer(faceRect, null, Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                canvas.drawColor(Color.TRANSPARENT);

                // Append face mask
                mPaint.setColor(Color.WHITE);
                // SRC writes the mask's pixels, alpha included, into the layer unchanged.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                canvas.drawBitmap(maskBitmap, faceRect.left, faceRect.top, mPaint);

                // Append source bitmap
                mPaint.setColor(Color.WHITE);
                // SRC_IN keeps the unfiltered picture only where the mask is opaque, scaled by the
                // mask's alpha.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(displayBitmap, 0, 0, mPaint);

                // Restoring composites the masked original over the filtered bitmap, so the filter
                // remains only outside the mask.
                canvas.restoreToCount(layer_id);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Report the OOM error and give up on this render
                MemoryManager.onOutOfMemoryDetected(false);
                effectBitmap = null;
            }

            // Checked again so a render cancelled during the last steps returns nothing.
            if (isCancelled()) {
                effectBitmap = null;
            }

            return effectBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, passing the result, possibly null, to onRenderFinished.
            DrawingTool.this.onRenderFinished(result);

        }

        @Override
        protected void onCancelled(Bitmap result) {
            // Cancellation is reported as a null effect so the delegate always hears back.
            DrawingTool.this.onRenderFinished(null);
        }
    }

}
