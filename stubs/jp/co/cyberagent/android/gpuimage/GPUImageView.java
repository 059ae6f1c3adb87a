// Stand-in for GPUImage for Android 1.x GPUImageView: no OpenGL on this host, so a plain View with no
// GL surface; it holds the GPUImage that renders off screen.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.view.View;

public class GPUImageView extends View {
	private final GPUImage mGPUImage = new GPUImage();

	public GPUImageView(Context context) {
		super(context);
	}

	public GPUImage getGPUImage() {
		return mGPUImage;
	}

	public void setFilter(GPUImageFilter filter) {
		mGPUImage.setFilter(filter);
	}

	// No GL thread to pause or resume.
	public void onPause() {
	}

	public void onResume() {
	}
}
