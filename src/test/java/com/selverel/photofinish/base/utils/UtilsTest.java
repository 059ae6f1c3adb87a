/*
 * Draws a themed SeekBar into a bitmap and checks track, progress and thumb pixels, with the thumb
 * image and without readable assets; checks Timer against Robolectric's clock; and checks
 * GeneralUtility and LUri on asset folders, a temporary file folder, arithmetic helpers, RectF
 * helpers and strings through data streams. Each test stands alone; the file tests use the
 * TemporaryFolder rule, which makes and deletes a fresh folder per test.
 */
package com.selverel.photofinish.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.SeekBar;

import com.selverel.photofinish.base.Application;
import com.selverel.utils.Timer;

/** ViewUtility.applyThemeToSeekBar, Timer, GeneralUtility and LUri. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opaque ARGB colours for the track and its filled part.
	 */
	static final int BG = 0xFF202020, PROGRESS = 0xFFE04080;

	/** The app with assets it cannot read (only the system's). */
	public static class NoAssetsApp extends Application {
		@Override
		public AssetManager getAssets() {
			return Resources.getSystem().getAssets();
		}
	}

	/** Themes a 400x40 bar at 30 of 100 and draws it. */
	Bitmap themedBar() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SeekBar bar = new SeekBar(activity);
		bar.setProgress(30);
		ViewUtility.applyThemeToSeekBar(bar, 400, 40, BG, PROGRESS);
		// 1 << 30 is MeasureSpec.EXACTLY, so the bar is measured at exactly 400x40.
		bar.measure(400 | 1 << 30, 40 | 1 << 30);
		bar.layout(0, 0, 400, 40);
		Bitmap bmp = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bmp));
		return bmp;
	}

	@Test
	public void seekBarShowsProgressTrackAndThumbImage() {
		Bitmap bmp = themedBar();
		// track inset by 8, filled 30% from the left; thumb 30 px (the image's blue middle)
		// centred 30% along the 370 px it can travel
		assertEquals(PROGRESS, bmp.getPixel(60, 20));
		assertEquals(BG, bmp.getPixel(300, 20));
		// y = 4 is above the 8 px inset of the track, so it stays transparent.
		assertEquals(0, bmp.getPixel(300, 4));
		// The thumb is 30 px wide and can travel 400 - 30 = 370 px, so its centre sits at 15 + 0.3
		// * 370 = 126 and it spans 111 to 141; 105 lies left of it on the filled track and 147
		// right of it on the background.
		assertEquals(0xFF00A6D6, bmp.getPixel(126, 20));
		assertEquals(PROGRESS, bmp.getPixel(105, 20));
		assertEquals(BG, bmp.getPixel(147, 20));
	}

	@Test
	@Config(application = NoAssetsApp.class)
	public void seekBarThumbFallsBackToWhiteCircle() {
		Bitmap bmp = themedBar();
		// Same point as the thumb's middle above, now white.
		assertEquals(0xFFFFFFFF, bmp.getPixel(126, 20));
		assertEquals(PROGRESS, bmp.getPixel(60, 20));
	}

	@Test
	public void timerMeasuresFromItsStart() {
		Timer timer = new Timer();
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		// The timer counts from construction on the shadow clock, so 1500 ms advanced reads back
		// exactly.
		assertEquals(1500, timer.wentBy());
		assertEquals(1.5, timer.seconds(), 1e-9);
		// start(1.5) puts the start 1.5 s ahead, so elapsed time is negative until the clock
		// passes it: -1500 now, 0.5 s after 2000 ms more.
		timer.start(1.5);
		assertEquals(-1500, timer.wentBy());
		ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
		assertEquals(0.5, timer.seconds(), 1e-9);
	}

	@Test
	public void generalUtilityAndLUriDoAsDocumented() throws Exception {
		// asset folders through LUri, filtered by extension, as paths
		assertArrayEquals(new String[] { "asset://libs/Models/newModel.jpg" },
				GeneralUtility.loadFilepathsFromAssetFolder("asset://libs/Models", new String[] { "jpg" }));
		// The folder holds two files, only one of them a jpg.
		assertEquals(2, GeneralUtility.loadFilenamesFromAssetFolder("asset://libs/Models").length);
		assertNull(GeneralUtility.loadFilenamesFromAssetFolder("asset://libs/None"));
		// A folder with no match gives an empty array, while a missing folder gives null.
		assertEquals(0, GeneralUtility.loadFilenamesFromAssetFolder("asset://libs/Models", new String[] { "png" }).length);

		// file folders, plain or file://; extensions compared lowercased
		File dir = tmp.getRoot();
		// The fresh folder is empty at this point, and an empty folder lists as null.
		assertNull(new LUri("file://" + dir.getPath()).list());
		new File(dir, "A.PNG").createNewFile();
		// A file named just "png" passes the filter too, as the assert below shows.
		new File(dir, "png").createNewFile();
		new File(dir, "b.txt").createNewFile();
		String[] pngs = GeneralUtility.loadFilenamesFromAssetFolder("file://" + dir.getPath(), new String[] { "png" });
		Arrays.sort(pngs);
		assertArrayEquals(new String[] { "A.PNG", "png" }, pngs);
		// Without a filter all three files are listed.
		assertEquals(3, new LUri(dir.getPath()).list().length);

		// 5 is halfway from 0 to 10, so it maps halfway from 0 to 100; 15 is a quarter of the way
		// from 10 to 30, giving a quarter of 0 to -100.
		assertEquals(50, GeneralUtility.interpolate(5, 0, 0, 10, 100));
		assertEquals(-25, GeneralUtility.interpolate(15, 10, 0, 30, -100));
		// The smallest multiple of 5 not below 8 is 10; 12 is already a multiple of 4 and is
		// returned as is.
		assertEquals(10, GeneralUtility.getNextMultiple(5, 8));
		assertEquals(12, GeneralUtility.getNextMultiple(4, 12));
		// Index of the first match; the null entry at 0 is passed over.
		assertEquals(1, GeneralUtility.stringArrayContains(new String[] { null, "b", "b" }, "b"));
		assertEquals(-1, GeneralUtility.stringArrayContains(new String[] { "a" }, "b"));

		RectF r = new RectF(0, 0, 100, 40);
		// Scaled about its centre (50, 20): 100x40 becomes 200x80.
		GeneralUtility.expandRectF(r, 2);
		assertEquals(new RectF(-50, -20, 150, 60), r);
		// The result may be written into one of the inputs.
		GeneralUtility.getRectFUnion(r, new RectF(100, 50, 200, 80), r);
		assertEquals(new RectF(-50, -20, 200, 80), r);

		// strings through data streams: null reads back as null
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		GeneralUtility.writeStringToDataOutputStream(out, "abc");
		GeneralUtility.writeStringToDataOutputStream(out, null);
		// The byte count fixes the format both calls write, the null string included.
		assertEquals(14, bytes.size());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("abc", GeneralUtility.readStringFromDataInputStream(in));
		assertNull(GeneralUtility.readStringFromDataInputStream(in));

		// Neither a file that is not .fsh nor a missing .fsh gives shader text.
		assertNull(GeneralUtility.getShaderString("asset://libs/Tools/notes.txt"));
		assertNull(GeneralUtility.getShaderString("asset://libs/Tools/None.fsh"));
	}
}
