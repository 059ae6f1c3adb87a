/*
 * Checks GPUImageThreeInputFilter's third texture and its bitmap slots through GPUImage. The
 * texture id stays -1 until GPUImage draws with the filter, is uploaded once and kept while it
 * exists, is dropped when another filter replaces it, and is uploaded anew when the filter
 * returns. setBitmaps accepts only slots 0 and 1 and ignores recycled bitmaps, and recycleBitmap
 * empties both slots so later queued uploads are skipped.
 */
package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;

/** A three-input filter set up and drawn by GPUImage on the GPU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GPUImageThreeInputFilterTest {

	/**
	 * The shader outputs only the third input, so the drawn result depends on that upload.
	 */
	static final String SHADER = "varying highp vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture, inputImageTexture2, inputImageTexture3;\n"
			+ "void main() { gl_FragColor = texture2D(inputImageTexture3, textureCoordinate); }";

	static Bitmap bitmap() {
		return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void thirdInputIsUploadedOnDrawAndAfterReinit() {
		GPUImageThreeInputFilter filter = new GPUImageThreeInputFilter(SHADER);
		Bitmap second = bitmap(), third = bitmap();
		filter.setBitmaps(0, second);
		filter.setBitmaps(1, third);
		// -1 marks no texture yet: setting bitmaps uploads nothing before the filter is set up.
		assertEquals(-1, filter.mFilterSourceTexture3);

		GPUImage image = new GPUImage();
		image.setFilter(filter);
		// Drawing through GPUImage sets up the filter and runs the queued uploads.
		image.getBitmapWithFilterApplied(bitmap());
		assertTrue(filter.isInitialized());
		int texture = filter.mFilterSourceTexture3;
		assertNotEquals(-1, texture);
		assertSame(second, filter.getBitmap(0));
		assertSame(third, filter.getBitmap(1));

		// another bitmap is not uploaded while the texture exists
		filter.setBitmaps(1, bitmap());
		image.getBitmapWithFilterApplied(bitmap());
		assertEquals(texture, filter.mFilterSourceTexture3);

		// removed from the chain the texture goes; set again, it is uploaded afresh
		image.setFilter(new GPUImageFilter());
		assertEquals(-1, filter.mFilterSourceTexture3);
		image.setFilter(filter);
		image.getBitmapWithFilterApplied(bitmap());
		assertNotEquals(-1, filter.mFilterSourceTexture3);
		// A fresh upload gets a new texture id.
		assertNotEquals(texture, filter.mFilterSourceTexture3);
	}

	@Test
	public void bitmapsByIndexAndRecycling() {
		GPUImageThreeInputFilter filter = new GPUImageThreeInputFilter(SHADER);
		Bitmap second = bitmap(), third = bitmap(), recycled = bitmap();
		recycled.recycle();
		filter.setBitmaps(0, second);
		filter.setBitmaps(1, third);
		// Index 2 has no slot and is ignored, so getBitmap(2) stays null.
		filter.setBitmaps(2, bitmap());
		// A recycled bitmap is ignored, so slot 1 keeps the third bitmap.
		filter.setBitmaps(1, recycled);
		assertSame(third, filter.getBitmap(1));
		assertNull(filter.getBitmap(2));

		filter.recycleBitmap();
		assertTrue(second.isRecycled() && third.isRecycled());
		assertNull(filter.getBitmap(0));
		assertNull(filter.getBitmap(1));

		// the uploads queued for them are skipped once they are recycled
		GPUImage image = new GPUImage();
		image.setFilter(filter);
		image.getBitmapWithFilterApplied(bitmap());
		assertEquals(-1, filter.mFilterSourceTexture3);
	}
}
