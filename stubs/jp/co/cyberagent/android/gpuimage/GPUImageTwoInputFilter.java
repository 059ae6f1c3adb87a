// Stand-in for GPUImage for Android 1.x GPUImageTwoInputFilter: no OpenGL on this host. It keeps the
// second input bitmap; nothing is uploaded.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
	private Bitmap mBitmap;

	public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
		super(vertexShader, fragmentShader);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void recycleBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	// No texture coordinates to hand to a program.
	public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
	}
}
