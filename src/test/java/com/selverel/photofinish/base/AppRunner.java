package com.selverel.photofinish.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Starts MainActivity as a launch does and runs its main thread until the editor is ready. */
public class AppRunner {

	/** Launches the app (the Application first, then MainActivity) and waits until the Perfect tool has rendered. */
	public static MainActivity start() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.mActivityReady && activity.mLoadingView.getVisibility() != View.VISIBLE
						&& activity.mLogoView.getParent() == null;
			}
		}, 20000);
		return activity;
	}

	/** Runs the main looper, with time passing, until the condition holds; fails after timeoutMs. */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	/** Draws what the activity's window shows into a PNG file. */
	public static File saveScreen(MainActivity activity, String path) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File file = new File(path);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
