// Stand-in for GPUImage for Android 1.x GPUImageTwoInputFilter: no OpenGL on this host. It keeps the
// second input bitmap, queues its "upload" (a texture id from OpenGlUtils) and the coordinate table.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class GPUImageTwoInputFilter extends GPUImageFilter {
	private int mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
	private float[] mTexture2Coordinates;
	private Bitmap mBitmap;

	public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
		super(vertexShader, fragmentShader);
		setRotation(Rotation.NORMAL, false, false);
	}

	@Override
	public void onInit() {
		super.onInit();
		// Re-queues the upload after a re-init, since onDestroy dropped the texture.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			setBitmap(mBitmap);
		}
	}

	public void setBitmap(final Bitmap bitmap) {
		if (bitmap != null && bitmap.isRecycled()) {
			return;
		}
		mBitmap = bitmap;
		if (mBitmap == null) {
			return;
		}
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				if (mFilterSourceTexture2 == OpenGlUtils.NO_TEXTURE && !bitmap.isRecycled()) {
					mFilterSourceTexture2 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
				}
			}
		});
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
	}

	public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		mTexture2Coordinates = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
	}
}
