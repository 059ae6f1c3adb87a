/*
 * Launches the app through AppRunner and prints where saveScreen wrote a picture of its first
 * screen; it asserts nothing, so it passes whenever start and saving finish without throwing.
 */
package com.selverel.photofinish.base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start on the Robolectric host: launches it and saves what the screen shows to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppRunner.start();
		System.out.println("Screen saved to " + AppRunner.saveScreen(activity, "target/screen.png"));
	}
}
