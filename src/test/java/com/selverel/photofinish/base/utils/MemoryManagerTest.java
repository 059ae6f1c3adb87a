package com.selverel.photofinish.base.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.photofinish.base.MainActivity;

/** J24: the memory multiplier outlives a launch, drops after an out-of-memory, and budgets follow it. */
@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {

	/** a launch: MainActivity's onCreate loads the multiplier */
	static double launch() {
		Robolectric.buildActivity(MainActivity.class).create();
		return MemoryManager.getMemoryMultiplier();
	}

	@Test
	public void multiplierIsKeptAcrossLaunchesAndLoweredAfterOutOfMemory() {
		assertEquals(1.0, launch(), 1e-9);
		int photo = MemoryManager.getPixelCountForPhoto();
		int thumb = MemoryManager.getPixelCountForPhotoThumb();

		// an out-of-memory lowers it by a tenth; the photo budget follows its square
		MemoryManager.reduceForLowMemory();
		assertEquals(0.9, MemoryManager.getMemoryMultiplier(), 1e-9);
		assertEquals(photo * 0.81, MemoryManager.getPixelCountForPhoto(), 1);
		assertEquals(thumb * 0.9, MemoryManager.getPixelCountForPhotoThumb(), 1);

		// later launches start halfway between the last start and the lowered end
		assertEquals(0.95, launch(), 1e-9);
		assertEquals(0.925, launch(), 1e-9);

		// never below 0.4
		for (int i = 0; i < 20; i++)
			MemoryManager.reduceForLowMemory();
		assertEquals(0.4, MemoryManager.getMemoryMultiplier(), 1e-9);
	}

	@Test
	public void pixelCountsComeFromTheMemoryClass() {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryClass(64);
		// a tenth of 64 MB
		assertEquals(1677721, BitmapUtils.getPixelCountForPercentMemory(0.1, Bitmap.Config.ARGB_8888));
		assertEquals(3355443, BitmapUtils.getPixelCountForPercentMemory(0.1, Bitmap.Config.RGB_565));
		assertEquals(6710886, BitmapUtils.getPixelCountForPercentMemory(0.1, Bitmap.Config.ALPHA_8));
		// a square side, capped at a tenth of the memory class in ARGB_8888 pixels
		assertEquals(250000, BitmapUtils.getPixelCountForSize(500, 16));
		assertEquals(419430, BitmapUtils.getPixelCountForSize(1000, 16));
	}
}
