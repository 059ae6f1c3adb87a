/*
 * Returns a two-stage smoothing filter: an intermediate pass sized to the original image with a
 * scan radius from the estimated face width, followed by a Gaussian blur. When face points or the
 * image are missing it logs and returns null.
 */
package com.selverel.photofinish.base.tools;

import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.libs.utils.facedetection.FacePoints;
import com.selverel.photofinish.base.data.ModelData;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;

/**
 * Filters getter for smoothing tool
 */
public class SmoothTool extends DrawingTool {

	static final String TAG = SmoothTool.class.getSimpleName();

	@Override
	GPUImageFilter getFilter(ModelData modelData) {
		GPUImageFilter filter = null;
		FacePoints fp = modelData.getFacePoints();
		if (fp == null) {
			Log.d(TAG, "Face point is null");
		} else {
			Bitmap image = modelData.getOriginalBitmap();
			if (image == null) {
				Log.d(TAG, "Image is null");
			} else {
				// Scan radius
				float facewidth = MaskEngine.getInstance().getEstimatedFaceBox(fp).width();
				// The radius is 2% of the face width, at least 5. For example, 400 gives 8, and
				// 150 gives 3, which is raised to 5.
				float scanRadius = Math.max(5.f, facewidth * 0.02f);

				// Intermediate filter
				GPUMFSmoothFilterIntermediate filterIm = new GPUMFSmoothFilterIntermediate();
				filterIm.setImageSize(image.getWidth(), image.getHeight());
				filterIm.setScanRadius(scanRadius);

				// Blur filter
				GPUImageGaussianBlurFilter filterBl = new GPUImageGaussianBlurFilter();

				// Filter group
				List<GPUImageFilter> filterList = new ArrayList<GPUImageFilter>();
				// The group applies filters in list order, so the intermediate pass feeds the
				// blur.
				filterList.add(filterIm);
				filterList.add(filterBl);
				filter = new GPUImageFilterGroup(filterList);
			}
		}
		return filter;
	}
}
