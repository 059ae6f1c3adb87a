/*
 * Exercises UndoManager with a two-state stack: three solid-colour saves leave two files on disk,
 * and loads return them newest first until canUndo turns false. The delegate counts completed
 * saves and loads and keeps the last result, and the test waits on those counters because saves
 * and loads finish in the background. While a save is running neither a second requestSave nor a
 * load is accepted, and a cancelled save completes with success false and adds nothing to undo.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.utils.FilePaths;

/** The undo stack: newest state first, at most its size kept on disk, withdrawn saves dropped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoManagerTest {
	/**
	 * Written only by the delegate callbacks; the test polls them to know a background save or
	 * load has finished.
	 */
	int saved, loaded;
	boolean lastSaveOk;
	Bitmap restored;

	final UndoManager.Delegate delegate = new UndoManager.Delegate() {
		public void onSaveStarted(UndoManager m) {
		}

		public void onSaveCompleted(UndoManager m, boolean success) {
			saved++;
			lastSaveOk = success;
		}

		public void onLoadStarted(UndoManager m) {
		}

		public void onLoadCompleted(UndoManager m, Bitmap bmp) {
			loaded++;
			restored = bmp;
		}
	};

	@Test
	public void keepsStackSizeStatesAndRestoresNewestFirst() throws Exception {
		UndoManager undo = new UndoManager(delegate, 2);
		// Clears states left on disk so the file count below starts from zero.
		undo.clearUndo();
		// Nothing saved: a load completes at once with nothing.
		assertTrue(undo.load());
		assertEquals(1, loaded);
		assertNull(restored);

		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < colours.length; i++) {
			// Each save is requested first, then given its bitmap.
			assertTrue(undo.requestSave());
			assertTrue(undo.save(solid(colours[i])));
			// Busy while writing: no second save, no load.
			assertFalse(undo.requestSave());
			assertFalse(undo.load());
			// A final copy of the expected count for the anonymous Callable.
			final int n = i + 1;
			AppRunner.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return saved == n;
				}
			});
			assertTrue(lastSaveOk);
		}
		// Three states saved but only two files kept, since the stack holds 2.
		assertEquals(2, new File(FilePaths.getDefaultSaveDirectory(), "undo").list().length);

		// Newest first: blue, then green; red was dropped when the third save pushed it out.
		assertEquals(Color.BLUE, loadNext(undo));
		assertTrue(undo.canUndo());
		assertEquals(Color.GREEN, loadNext(undo));
		assertFalse(undo.canUndo());

		// A save withdrawn at once (a touch that turned into a pinch) leaves nothing to undo.
		undo.save(solid(Color.RED));
		undo.cancelSave();
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Four completions: the three saves above plus the cancelled one.
				return saved == 4;
			}
		});
		assertFalse(lastSaveOk);
		assertFalse(undo.canUndo());
	}

	int loadNext(UndoManager undo) throws Exception {
		// Reads the count before load starts, so the wait ends on this load's own callback.
		final int n = loaded + 1;
		assertTrue(undo.load());
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded == n;
			}
		});
		// Pixel (1, 1) lies inside the 4x4 solid bitmap, so it gives its colour.
		return restored.getPixel(1, 1);
	}

	static Bitmap solid(int colour) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}
}
