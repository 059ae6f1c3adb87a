/*
 * Checks that MemoryManager's multiplier carries over from one MainActivity launch to the next,
 * drops by a tenth after each out-of-memory, and scales the photo budgets. The photo pixel budget
 * follows the square of the multiplier and the thumbnail budget follows it linearly. Launch uses
 * only onCreate, which reloads the multiplier.
 */
package com.selverel.photofinish.base.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.selverel.photofinish.base.MainActivity;

/** The memory multiplier outlives a launch, drops after an out-of-memory, and budgets follow it. */
@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {

	/** a launch: MainActivity's onCreate loads the multiplier */
	static double launch() {
		// Only create runs, which is enough for onCreate to load the multiplier.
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
		// At 0.9 the photo budget is 0.9 * 0.9 = 0.81 of its value at 1.0, within one pixel of
		// rounding.
		assertEquals(photo * 0.81, MemoryManager.getPixelCountForPhoto(), 1);
		assertEquals(thumb * 0.9, MemoryManager.getPixelCountForPhotoThumb(), 1);

		// the next launch starts halfway between the last start and the lowered end; one with no
		// out-of-memory is followed by a launch halfway back up to the max
		assertEquals(0.95, launch(), 1e-9);
		assertEquals(0.975, launch(), 1e-9);

		// never below 0.4
		for (int i = 0; i < 20; i++)
			MemoryManager.reduceForLowMemory();
		assertEquals(0.4, MemoryManager.getMemoryMultiplier(), 1e-9);
	}
}
