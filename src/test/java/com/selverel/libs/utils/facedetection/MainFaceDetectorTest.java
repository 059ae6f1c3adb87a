/*
 * Runs MainFaceDetector on drawn photos and checks where its points land. setUp points MFClient at
 * a FaceFeatureServer on a local port, so the detector's request for points goes there; a test
 * stops the server to reach the offline fallback. detect calls the detector's execute and idles
 * the looper until the delegate reports. The assert helpers compare box centres within 3 pixels.
 */
package com.selverel.libs.utils.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selverel.libs.net.MFClient;
import com.selverel.photofinish.base.AppRunner;
import com.selverel.stubs.FaceFeatureServer;

/** MainFaceDetector finds a face box (through the FaceDetector stand-in) and its points (through the face-feature server stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFaceDetectorTest {

	/**
	 * Set by the delegate; done is what detect waits on.
	 */
	FacePoints result;
	boolean done;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take a free port, and start returns the one it got.
		System.setProperty(MFClient.SERVER_PROPERTY, "http://127.0.0.1:" + FaceFeatureServer.start(0) + "/features");
	}

	@After
	public void tearDown() {
		FaceFeatureServer.stop();
		System.clearProperty(MFClient.SERVER_PROPERTY);
	}

	/** A grey photo, with a skin-toned face over (100,60)-(300,460) when face is set. */
	static Bitmap photo(int w, int h, boolean face) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(0xFF5A5A5A);
		Paint skin = new Paint();
		skin.setColor(0xFFE0AC8C);
		// Without the rectangle the photo is plain grey, which gives the no-face cases.
		if (face)
			c.drawRect(100, 60, 300, 460, skin);
		return bmp;
	}

	FacePoints detect(Bitmap bmp, boolean alwaysGiveResult) throws Exception {
		// Reset so a finished earlier run does not end the wait at once.
		done = false;
		new MainFaceDetector(new MainFaceDetector.Delegate() {
			@Override
			public void onFacePointsDetected(MainFaceDetector fd, FacePoints fps) {
				result = fps;
				done = true;
			}
		}, alwaysGiveResult).execute(bmp);
		// The detector reports from a background task, so the looper runs until the delegate has
		// been called.
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done;
			}
		});
		return result;
	}

	static void assertEyeAt(FacePoints fps, boolean left, float x, float y) {
		RectF eye = new RectF();
		fps.getEyeBox(eye, left);
		assertEquals(x, eye.centerX(), 3);
		assertEquals(y, eye.centerY(), 3);
	}

	static void assertLipAt(FacePoints fps, float y) {
		RectF lip = new RectF();
		fps.getOuterLipBox(lip);
		assertEquals(y, lip.centerY(), 3);
	}

	@Test
	public void pointsComeFromTheServerAroundTheFoundFace() throws Exception {
		// the face is found 200 wide with its eyes 160 down; the server puts the mouth at 3/4 of its 400 height
		FacePoints fps = detect(photo(400, 500, true), false);
		// The eye centres sit 90 apart, evenly about the face's middle at x 200.
		assertEyeAt(fps, true, 155, 220);
		assertEyeAt(fps, false, 245, 220);
		assertLipAt(fps, 60 + 400 * 0.75f);
	}

	@Test
	public void fallbacksWithoutFaceOrServer() throws Exception {
		// no face: null, or with alwaysGiveResult a centred 3:4 box of 70% width (420x560 at 90,120)
		assertNull(detect(photo(600, 800, false), false));
		// For 600x800, 70% of the width is 420, and a 420x560 box fits, centred at ((600-420)/2,
		// (800-560)/2) = (90,120); the left eye is 0.275 across and 0.4 down, about (205.5, 344).
		FacePoints fps = detect(photo(600, 800, false), true);
		assertEyeAt(fps, true, 90 + 0.275f * 420, 120 + 0.4f * 560);
		// too tall for that: 70% of the height instead (280x373 at 160,80)
		fps = detect(photo(600, 533, false), true);
		// For 600x533, a 420-wide box would need 560 rows, so 70% of 533, about 373, sets the
		// height and the width becomes 280; centred at (160,80), the eye is near (237, 229).
		assertEyeAt(fps, true, 160 + 0.275f * 280, 80 + 0.4f * 373);

		// a face but no server: default points in the found 3:4 box (200x267, the eyes 160 down)
		FaceFeatureServer.stop();
		fps = detect(photo(400, 500, true), false);
		assertEyeAt(fps, true, 155, 220);
		// The offline lips sit 0.35 of the 267 box height below the eyes: 220 + 93.45, about 313.
		assertLipAt(fps, 220 + 267 * 0.35f);
	}
}
