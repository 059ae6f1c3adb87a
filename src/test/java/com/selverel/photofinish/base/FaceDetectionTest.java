/*
 * Robolectric tests that draw synthetic faces into a photo, deliver it to MainActivity through a
 * faked gallery pick, and check where the face points land. The default points, placed in the
 * detected face box, come first; the points from FaceFeatureServer replace them later, or the
 * default points stand when no answer comes. Each test points MFClient at a server through a
 * JVM-wide system property. tearDown clears that property and stops the stub server, so no test
 * inherits another's server. The helpers read the eye and outer-lip boxes from the current model's
 * face points and compare positions to within 3 pixels.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selverel.libs.net.MFClient;
import com.selverel.libs.widget.BitmapView;
import com.selverel.stubs.FaceFeatureServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A new photo's faces found, their points with and without the face-feature server, the face chooser, Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionTest {

	/**
	 * Runs after every test, including failed ones, so the next test never sees a leftover stub
	 * server or server URL; the test with its own HttpServer stops that one in its own finally
	 * block.
	 */
	@After
	public void tearDown() throws Exception {
		FaceFeatureServer.stop();
		System.clearProperty(MFClient.SERVER_PROPERTY);
	}

	static void useServer(int port) {
		System.setProperty(MFClient.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/features");
	}

	/** Starts the app and picks from the gallery a w x h photo with a skin-toned oval face, eyes and mouth in each box. */
	static MainActivity pickPhoto(int w, int h, RectF... faces) throws Exception {
		MainActivity a = AppRunner.start();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A dark blue background gives detection a clear contrast with the skin-toned ovals.
		b.eraseColor(Color.rgb(30, 60, 120));
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Example for the box (100,80,300,400): the eyes are at x=160 and x=240 on y=208 with
		// radius about 14, and the mouth spans x 167 to 233 between y 310 and 330.
		for (RectF f : faces) {
			p.setColor(NewPhotoTest.SKIN);
			c.drawOval(f, p);
			p.setColor(Color.rgb(60, 40, 30));
			c.drawCircle(f.left + f.width() * 0.3f, f.top + f.height() * 0.4f, f.width() / 14, p);
			c.drawCircle(f.left + f.width() * 0.7f, f.top + f.height() * 0.4f, f.width() / 14, p);
			c.drawOval(f.centerX() - f.width() / 6, f.top + f.height() * 0.72f, f.centerX() + f.width() / 6,
					f.top + f.height() * 0.78f, p);
		}
		// PNG is lossless, so the drawn colours reach the decoder unchanged.
		File file = new File(a.getCacheDir(), "faces.png");
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A gallery app must be registered first, or choosing Gallery starts no activity and there
		// is no intent to answer.
		NewPhotoTest.addApp(a, Intent.ACTION_GET_CONTENT, "image/*");
		NewPhotoTest.choose(a, "Gallery");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		return a;
	}

	/**
	 * Reads into a fresh box on each call, so every result reflects the model's points at that
	 * moment.
	 */
	static RectF leftEye(MainActivity a) {
		RectF eye = new RectF();
		a.mCurrentModel.getFacePoints().getEyeBox(eye, true);
		return eye;
	}

	/**
	 * A tolerance of 3 pixels absorbs anti-aliased edges and the rounding in the box sizes.
	 */
	static void assertNear(float expected, float actual) {
		assertEquals(expected, actual, 3);
	}

	static RectF lip(MainActivity a) {
		RectF lip = new RectF();
		a.mCurrentModel.getFacePoints().getOuterLipBox(lip);
		return lip;
	}

	@Test
	public void oneFaceGetsDefaultThenServerPoints() throws Exception {
		useServer(FaceFeatureServer.start(0));
		// a face 200 wide and 320 high: its box is 3:4 (267 high) around the eye line 128 down
		MainActivity a = pickPhoto(400, 500, new RectF(100, 80, 300, 400));
		assertEquals("Finding the face…", ((TextView) a.findViewById(R.id.loading_text)).getText().toString());
		assertNear(100 + 200 * 0.275f, leftEye(a).centerX()); // default points in the box meanwhile
		assertNear(80 + 320 * 0.4f, leftEye(a).centerY());
		// The default lip centre lies 0.35 of the box height below the eye line: 208 + 267 * 0.35
		// ≈ 301.
		assertNear(80 + 320 * 0.4f + 267 * 0.35f, lip(a).centerY());

		// Once the server has answered, the lip moves to 80 + 320 * 0.75 = 320, while the eye
		// stays where the default put it.
		AppRunner.waitForAdjust(a);
		assertNear(80 + 320 * 0.75f, lip(a).centerY()); // the server's mouth, on the face's own height
		assertNear(100 + 200 * 0.275f, leftEye(a).centerX());
		assertFalse(a.mLoadingView.isLoading());
	}

	@Test
	public void withoutServerOrFaceTheOfflineGuessStands() throws Exception {
		// Binding to port 0 and closing at once leaves a port that, most likely, nothing listens
		// on, so the request fails and the offline guess is kept.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		useServer(closed.getLocalPort());
		MainActivity a = pickPhoto(400, 500); // no face: a centred box a third of the photo's size
		AppRunner.waitForAdjust(a);
		// Integer division gives 133 and 166 here, which differ from the exact thirds by under a
		// pixel, well within the tolerance. The eye lands at 133.5 + 36.6 ≈ 170 across and 167 +
		// 66.4 ≈ 233 down.
		float boxW = 400 / 3, boxH = 500 / 3;
		assertNear((400 - boxW) / 2 + boxW * 0.275f, leftEye(a).centerX());
		assertNear((500 - boxH) / 2 + boxH * 0.4f, leftEye(a).centerY());
		assertFalse(a.mLoadingView.isLoading());
	}

	@Test
	public void severalFacesAreChosenByTap() throws Exception {
		useServer(FaceFeatureServer.start(0));
		RectF first = new RectF(40, 80, 200, 300), second = new RectF(340, 60, 540, 340);
		MainActivity a = pickPhoto(600, 400, first, second);
		final BitmapView photo = (BitmapView) a.mFaceDetectView.findViewById(R.id.vm_bv_facedetect_photo);
		// Mapping points and drawing the view need its laid-out size, so the test waits for a
		// width before either.
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return photo.getWidth() > 0;
			}
		});
		// While the user chooses a face, the adjust screen stays hidden.
		assertFalse(a.mAdjustView.isShown());

		// both faces are outlined over the photo: each box's left side on its eye line
		float[] at = { first.left, first.top + first.height() * 0.4f, second.left, second.top + second.height() * 0.4f,
				second.centerX(), second.centerY() };
		// The view's matrix turns photo coordinates into view pixels, because the photo is scaled
		// to fit the view.
		AppRunner.matrix(photo).mapPoints(at);
		Bitmap screen = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(screen));
		// The outline is opaque light blue, so an exact colour match at the box edge proves the
		// box is drawn there.
		assertEquals(0xff33ccff, screen.getPixel(Math.round(at[0]), Math.round(at[1])));
		assertEquals(0xff33ccff, screen.getPixel(Math.round(at[2]), Math.round(at[3])));

		tap(photo, 5, 5); // outside every box: still choosing
		assertEquals(View.VISIBLE, a.mFaceDetectView.getVisibility());
		// Tapping inside the second box chooses it and closes the chooser at once, before its
		// points have arrived.
		tap(photo, at[4], at[5]);
		assertEquals(View.GONE, a.mFaceDetectView.getVisibility());
		AppRunner.waitForAdjust(a);
		// The points come from the second box: 340 + 55 = 395 across and 60 + 280 * 0.4 = 172
		// down.
		assertNear(340 + 200 * 0.275f, leftEye(a).centerX());
		assertNear(60 + 280 * 0.4f, leftEye(a).centerY());
	}

	@Test
	public void backDuringDetectionReportsOnce() throws Exception {
		// a server that answers (with no points) only when the test lets it
		final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer late = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		late.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// The body is read in full before the handler blocks, so the client finishes
				// sending and is left waiting for the reply.
				ex.getRequestBody().readAllBytes();
				asked.countDown();
				try {
					// If the wait is interrupted, the handler replies at once.
					answer.await();
				} catch (InterruptedException e) {
				}
				// A length of -1 sends a 200 with no body, that is, no points.
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		late.start();
		useServer(late.getAddress().getPort());
		try {
			final MainActivity a = pickPhoto(400, 500, new RectF(100, 80, 300, 400));
			// Waiting until the request has arrived ensures detection is in flight when Back is
			// pressed.
			AppRunner.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return asked.getCount() == 0;
				}
			});
			assertTrue(a.mLoadingView.isLoading());
			assertFalse(a.mAdjustView.isShown());

			a.onBackPressed(); // the default points stand
			assertTrue(a.mAdjustView.isShown());
			assertFalse(a.mLoadingView.isLoading());
			assertNear(100 + 200 * 0.275f, leftEye(a).centerX());
			a.onBackPressed(); // to the editor
			assertFalse(a.mAdjustView.isShown());

			// The running task is fetched by reflection, so the test can wait until its late
			// answer has been handled.
			final AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(a.mFaceDetectView, "mFaceDetectTask");
			answer.countDown();
			AppRunner.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return task.getStatus() == AsyncTask.Status.FINISHED;
				}
			});
			// The late empty answer must not reopen the adjust screen once the user has left it.
			assertFalse(a.mAdjustView.isShown());
		} finally {
			// Releasing the latch again in finally lets a handler still blocked by a failed
			// assertion finish; stop(0) then closes the server without delay.
			answer.countDown();
			late.stop(0);
		}
	}

	/**
	 * A down and an up at the same point, 50 ms apart and sharing one down time, make up a single
	 * tap.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
