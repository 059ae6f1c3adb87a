/*
 * Shared helpers for the UI tests. start builds MainActivity and runs the main looper until the
 * editor is ready. idleUntil is the polling loop that every wait here and in the tests goes
 * through; idleDrawing adds a full window draw on each pass. The remaining helpers build
 * multi-finger touch events, pick dialog list entries by label, register an e-mail app, render the
 * window to a bitmap or PNG, and read a BitmapView's transform and zoom.
 */
package com.selverel.photofinish.base;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.selverel.libs.widget.BitmapView;
import com.selverel.math.MatrixUtils;
import com.selverel.photofinish.base.widgets.adjust.AdjustView;

/**
 * Starts MainActivity as a launch does and runs its main thread until the editor is ready; with the
 * user's touches, taps and waits that the tests share.
 */
public class AppRunner {
	/** How long a wait may take, on a slow machine too, before it fails. */
	static final long TIMEOUT_MS = 60000;

	/** The intent an e-mail app answers. */
	public static final Intent MAILTO = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

	/** Launches the app (the Application first, then MainActivity) and waits until the Perfect tool has rendered. */
	public static MainActivity start() throws Exception {
		// setup takes the activity through create, start, resume and visible before the wait
		// begins.
		return start(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/** Waits until the activity the controller has set up shows the editor with the Perfect tool rendered. */
	public static MainActivity start(ActivityController<MainActivity> controller) throws Exception {
		final MainActivity activity = controller.get();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// All three must hold: the ready flag is set, the loading view is not visible, and
				// the logo view has been removed from the hierarchy.
				return activity.mActivityReady && activity.mLoadingView.getVisibility() != View.VISIBLE
						&& activity.mLogoView.getParent() == null;
			}
		});
		return activity;
	}

	/** Runs the main looper, with time passing, until the condition holds; fails after TIMEOUT_MS. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline uses the wall clock, because looper time is advanced by this loop itself.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Each pass runs 50 ms of looper time; the short real sleep gives background threads
			// time to finish and post their results.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	/** As idleUntil, drawing the window each step as a screen does (the host draws none), so animations move on. */
	public static void idleDrawing(final Activity activity, final Callable<Boolean> condition) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Drawing the window on every pass before testing the condition.
				screen(activity);
				return condition.call();
			}
		});
	}

	/** Waits until the adjust screen shows. */
	public static AdjustView waitForAdjust(final MainActivity activity) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.mAdjustView != null && activity.mAdjustView.isShown();
			}
		});
		return activity.mAdjustView;
	}

	/** What the activity's window shows, as one frame of the display would draw it. */
	public static Bitmap screen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Width and height come from the laid-out decor view; Bitmap.createBitmap throws
		// IllegalArgumentException if either is zero, so the window must be laid out.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	/** Draws what the activity's window shows into a PNG file. */
	public static File saveScreen(MainActivity activity, String path) throws IOException {
		Bitmap bmp = screen(activity);
		File file = new File(path);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100; PNG ignores the quality value.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** One touch event for the target, a finger at each x,y pair given (the pointer index is in the action). */
	public static void touch(View target, long downTime, int action, float... xy) {
		// Values are read in x,y pairs, e.g. 4 values give 2 fingers; an odd trailing value is
		// ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, so pointer 1 is the one a POINTER_DOWN with index 1
			// adds.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Event time is now; downTime must be the same for every event of one gesture. Meta state,
		// buttons, device, edge flags, source and flags are all 0, and both precisions are 1.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		target.dispatchTouchEvent(e);
		// Returns the event to the pool once the view has handled it.
		e.recycle();
	}

	/** Taps the entry with this label in the latest dialog's list. */
	public static void chooseItem(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// Matches on each item's toString and clicks the first exact match; no match throws
		// AssertionError.
		for (int i = 0; i < items.getCount(); i++)
			if (label.equals(items.getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		throw new AssertionError("no " + label + " in the list");
	}

	/** Installs an app that answers MAILTO. */
	public static void installEmailApp() {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail.app";
		mail.activityInfo.name = "mail.app.Compose";
		// Makes package manager queries for MAILTO resolve to this one activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(MAILTO, mail);
	}

	/** The matrix from a bitmap view's content to its own coordinates. */
	public static Matrix matrix(BitmapView v) {
		Matrix m = new Matrix();
		v.getInnerTransformMatrix(m);
		return m;
	}

	/** The bitmap view's zoom. */
	public static float scale(BitmapView v) {
		// The x scale of the content-to-view matrix.
		return MatrixUtils.getScaleX(matrix(v));
	}
}
