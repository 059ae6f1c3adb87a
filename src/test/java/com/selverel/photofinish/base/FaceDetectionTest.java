package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selverel.libs.net.MFClient;
import com.selverel.libs.widget.BitmapView;
import com.selverel.math.MFRect;
import com.selverel.stubs.FaceFeatureServer;
import com.selverel.utils.FaceDetectorUtils;

/** J10: a new photo's face points, with and without the face-feature server, and the face chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionTest {

	Object defaultFinder;

	@Before
	public void keepFinder() throws Exception {
		defaultFinder = finderField().get(null);
	}

	@After
	public void tearDown() throws Exception {
		finderField().set(null, defaultFinder);
		FaceFeatureServer.stop();
		System.clearProperty(MFClient.SERVER_PROPERTY);
	}

	static Field finderField() throws Exception {
		Field f = FaceDetectorUtils.class.getDeclaredField("finder");
		f.setAccessible(true);
		return f;
	}

	static void useServer(int port) {
		System.setProperty(MFClient.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/features");
	}

	static void findFaces(final MFRect... boxes) {
		FaceDetectorUtils.setFaceFinder(new FaceDetectorUtils.FaceFinder() {
			public MFRect[] findFaces(Bitmap bmp, int maxFaces) {
				return boxes;
			}
		});
	}

	/** Starts the app and picks the 400x500 test photo (skin from 100,100 to 300,380) from the gallery. */
	static MainActivity pickPhoto() throws Exception {
		MainActivity a = AppRunner.start();
		NewPhotoTest.addApp(a, Intent.ACTION_GET_CONTENT, "image/*");
		NewPhotoTest.choose(a, "Gallery");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(NewPhotoTest.photo(a, "face.jpg"))));
		return a;
	}

	static RectF leftEye(MainActivity a) {
		RectF eye = new RectF();
		a.mCurrentModel.getFacePoints().getEyeBox(eye, true);
		return eye;
	}

	static void assertNear(float expected, float actual) {
		assertEquals(expected, actual, 3);
	}

	@Test
	public void serverPointsReplaceTheOfflineOnes() throws Exception {
		useServer(FaceFeatureServer.start(0));
		// the face box is off, the server finds the face in the crop around it
		findFaces(new MFRect(140, 160, 120, 160));
		MainActivity a = pickPhoto();
		assertEquals("Finding the face…", ((TextView) a.findViewById(R.id.loading_text)).getText().toString());
		assertNear(140 + 120 * 0.275f, leftEye(a).centerX()); // offline points meanwhile

		AppRunner.waitForAdjust(a);
		assertNear(100 + 200 * 0.275f, leftEye(a).centerX());
		assertNear(100 + 280 * 0.4f, leftEye(a).centerY());
		RectF lip = new RectF();
		a.mCurrentModel.getFacePoints().getOuterLipBox(lip);
		assertNear(100 + 280 * 0.75f, lip.centerY());
		assertFalse(a.mLoadingView.isLoading());
	}

	@Test
	public void withoutServerOrFaceTheOfflineGuessStands() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		useServer(closed.getLocalPort());
		findFaces(); // none found: a centred box a third of the photo's size
		MainActivity a = pickPhoto();
		AppRunner.waitForAdjust(a);
		float boxW = 400 / 3, boxH = 500 / 3;
		assertNear((400 - boxW) / 2 + boxW * 0.275f, leftEye(a).centerX());
		assertNear((500 - boxH) / 2 + boxH * 0.4f, leftEye(a).centerY());
		assertFalse(a.mLoadingView.isLoading());
	}

	@Test
	public void severalFacesAreChosenByTap() throws Exception {
		useServer(FaceFeatureServer.start(0));
		MFRect first = new MFRect(20, 20, 60, 80), second = new MFRect(110, 110, 180, 260);
		findFaces(first, second);
		MainActivity a = pickPhoto();
		final BitmapView photo = (BitmapView) a.mFaceDetectView.findViewById(R.id.vm_bv_facedetect_photo);
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return photo.getWidth() > 0;
			}
		});
		assertFalse(a.mAdjustView.isShown());

		Matrix m = AppRunner.matrix(photo);
		// the boxes are outlined over the photo
		float[] edge = { second.x, second.centery(), second.centerx(), second.centery() };
		m.mapPoints(edge);
		Bitmap screen = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(screen));
		assertEquals(0xff33ccff, screen.getPixel(Math.round(edge[0]), Math.round(edge[1])));

		tap(photo, 5, 5); // outside every box: still choosing
		assertEquals(View.VISIBLE, a.mFaceDetectView.getVisibility());
		tap(photo, edge[2], edge[3]);
		assertEquals(View.GONE, a.mFaceDetectView.getVisibility());
		AppRunner.waitForAdjust(a);
		assertNear(100 + 200 * 0.275f, leftEye(a).centerX());
	}

	@Test
	public void backCancelsTheServerRequest() throws Exception {
		// a server that takes the photo and never answers
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Socket[] held = new Socket[1];
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					held[0] = silent.accept();
				} catch (Exception e) {
				}
			}
		});
		accept.start();
		useServer(silent.getLocalPort());
		findFaces(new MFRect(140, 160, 120, 160));
		try {
			MainActivity a = pickPhoto();
			AppRunner.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return held[0] != null;
				}
			});
			assertTrue(a.mLoadingView.isLoading());
			assertFalse(a.mAdjustView.isShown());

			a.onBackPressed();
			assertTrue(a.mAdjustView.isShown());
			assertFalse(a.mLoadingView.isLoading());
			assertNear(140 + 120 * 0.275f, leftEye(a).centerX());
			assertEquals(400, a.mCurrentModel.getOriginalBitmap().getWidth());
		} finally {
			silent.close();
			if (held[0] != null)
				held[0].close();
		}
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
