// Stand-in for GPUImage for Android 1.x GPUImage: no OpenGL on this host. Rendering runs the filter's
// hooks and queued tasks, but the filter's pixel effect is not computed: the result is a plain copy.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImage {
	private GPUImageFilter mFilter = new GPUImageFilter();

	public synchronized void setFilter(GPUImageFilter filter) {
		if (mFilter != filter && mFilter.isInitialized()) {
			mFilter.destroy();
		}
		mFilter = filter;
	}

	public synchronized Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		if (!mFilter.isInitialized()) {
			mFilter.init();
		}
		mFilter.draw();
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
}
