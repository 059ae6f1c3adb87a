/*
 * Returns a GPUMFAcneFilter sized to the original image, with a scan radius scaled from the
 * estimated face width, or null when face points or the image are missing.
 */
package com.selverel.photofinish.base.tools;

import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.libs.utils.facedetection.FacePoints;
import com.selverel.photofinish.base.data.ModelData;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Filters getter for perfect skin tool
 */
public class PerfectTool extends DrawingTool {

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
				// The radius is 2.5% of the face width, at least 8. For example, 400 gives 10, and
				// 200 gives 5, which is raised to 8.
				float scanRadius = Math.max(8, facewidth * 0.025f);

				// Filter
				GPUMFAcneFilter specialFilter = new GPUMFAcneFilter();
				specialFilter.setImageSize(image.getWidth(), image.getHeight());
				specialFilter.setScanRadius(scanRadius);
				filter = specialFilter;
			}
		}

		return filter;
	}

}
