/*
 * Walks MainActivity's Adjust screen step by step. openAdjust starts the app, opens Adjust and
 * waits for the zoom onto the left eye; drag turns DotView content points into screen touches
 * through the view's matrix. Next and Back move between steps and keep moved dots. Leaving the
 * last step writes the dots into the current model's face points and a new face mask, then starts
 * a fresh render. A touch on a dot moves it, and a touch away from the dots pans every layer
 * together.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.math.Vector2D;

/** Photo > Adjust, step by step; dragged dots become the face points and the mask. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustTest {

	MainActivity a;
	/**
	 * The adjust dots; getPoints(i) holds one feature's points as x,y pairs in photo coordinates.
	 */
	DotView dots;

	/** Starts the app, opens Photo > Adjust and waits for the zoom to the left eye. */
	void openAdjust() throws Exception {
		a = AppRunner.start();
		NewPhotoTest.choose(a, "Adjust");
		dots = (DotView) a.findViewById(R.id.adjust_dot_view);
		final RectF eye = new RectF();
		// The left eye and brow box in photo coordinates, which the wait below maps through the
		// dots' matrix.
		a.mCurrentModel.getFacePoints().getEyeAndBrowBox(eye, true);
		// zoomed so the eye and brow box sits in the middle of the view
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				float[] c = { eye.centerX(), eye.centerY() };
				AppRunner.matrix(dots).mapPoints(c);
				// Within one pixel of the view's centre on both axes.
				return Math.abs(c[0] - dots.getWidth() / 2f) < 1 && Math.abs(c[1] - dots.getHeight() / 2f) < 1;
			}
		});
	}

	String step() {
		return ((TextView) a.findViewById(R.id.adjust_step_label)).getText().toString();
	}

	/** Back is child 0 of the menu bar, Next child 2. */
	View button(int child) {
		return ((ViewGroup) a.mAdjustView.findViewById(R.id.adjust_menu_container)).getChildAt(child);
	}

	void click(int child) {
		button(child).performClick();
	}

	/** One finger from a content point of the dot view, moved by dx,dy screen pixels. */
	void drag(float x, float y, float dx, float dy) {
		float[] p = { x, y };
		// Content to view coordinates; adding the view's window offset then gives the point the
		// decor view receives.
		AppRunner.matrix(dots).mapPoints(p);
		int[] at = new int[2];
		dots.getLocationInWindow(at);
		float sx = p[0] + at[0], sy = p[1] + at[1];
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Sent to the decor view so the event passes through the hierarchy as a real touch does.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		// Four moves of a quarter each, 10 ms apart, then the lift at the full offset after 50 ms.
		for (int i = 1; i <= 4; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, sx + dx * i / 4, sy + dy * i / 4, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx + dx, sy + dy, 0));
	}

	@Test
	public void stepsMoveDotsIntoFacePointsAndMask() throws Exception {
		openAdjust();
		Bitmap oldMask = a.mCurrentModel.getFaceMaskBitmap();
		Vector2D corner = a.mCurrentModel.getFacePoints().getLeftEye()[0];
		assertEquals("Place the dots on the left eye and brow", step());
		assertEquals(View.INVISIBLE, button(0).getVisibility()); // no step before the first

		// Screen pixels per content unit, so a 30 pixel drag moves the dot 30/s in the photo; at s
		// = 2 that is 15.
		float s = AppRunner.scale(dots);
		drag(corner.x, corner.y, -30, 0);
		float movedX = corner.x - 30 / s;
		assertEquals(movedX, dots.getPoints(0)[0], 0.5f);

		click(2);
		assertEquals("Place the dots on the right eye and brow", step()); // the iris step is skipped
		click(0);
		assertEquals("Place the dots on the left eye and brow", step());
		// Going back shows the moved dot where it was left.
		assertEquals(movedX, dots.getPoints(0)[0], 0.5f);
		click(2);
		click(2);
		assertEquals("Place the dots around the lips", step());
		click(2); // the inner lip is skipped: this was the last step
		assertFalse(a.mAdjustView.isShown());

		// The model now carries the moved corner.
		assertEquals(movedX, a.mCurrentModel.getFacePoints().getLeftEye()[0].x, 0.5f);
		Bitmap mask = a.mCurrentModel.getFaceMaskBitmap();
		// A new mask bitmap with different pixels, built from the moved points.
		assertNotSame(oldMask, mask);
		assertFalse(oldMask.sameAs(mask));
		assertTrue(a.mLoadingView.isLoading()); // Perfect renders again
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !a.mLoadingView.isLoading();
			}
		});
	}

	@Test
	public void browEndTurnsTheBrowAndOffDotDragPansAllLayers() throws Exception {
		openAdjust();
		// The brow as three x,y pairs; indices 4 and 5 are its right end.
		float[] brow = dots.getPoints(1);
		float s = AppRunner.scale(dots);
		// dragging the brow's right end down turns the brow about its left end
		drag(brow[4], brow[5], 0, 20);
		float[] turned = dots.getPoints(1);
		assertEquals(brow[0], turned[0], 0.01f);
		assertEquals(brow[1], turned[1], 0.01f);
		// The right end drops by 20/s, and the middle point drops too.
		assertEquals(brow[5] + 20 / s, turned[5], 0.5f);
		assertTrue(turned[3] > brow[3]);

		// a finger away from the dots pans the photo, the dots and the circles together
		BitmapView photo = (BitmapView) a.findViewById(R.id.adjust_bitmap_view);
		BitmapView circles = (BitmapView) a.findViewById(R.id.adjust_circle_view);
		Matrix before = AppRunner.matrix(photo);
		float[] eye = dots.getPoints(0);
		// 60 screen pixels left of and below the eye corner, clear of the dots, then 25 pixels
		// right.
		drag(eye[0] - 60 / s, eye[1] + 60 / s, 25, 0);
		assertFalse(before.equals(AppRunner.matrix(photo)));
		// All three views share one matrix after the pan, so the layers stay aligned.
		assertEquals(AppRunner.matrix(photo), AppRunner.matrix(dots));
		assertEquals(AppRunner.matrix(photo), AppRunner.matrix(circles));
		// Panning changes only the view, not the dots' photo coordinates.
		assertEquals(eye[0], dots.getPoints(0)[0], 0.01f);
	}
}
