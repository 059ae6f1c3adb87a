/*
 * Puts a FloatingLayout into an activity whose content is a ScrollView holding one anchor view. It
 * checks that the layout sits centred under the anchor and inside the window after layout changes,
 * scrolling, resizing, touch drags and removal. attach places it in the anchor's window decor view
 * and positionAround starts the tracking. awaitUnderAnchor runs the main looper until the layout
 * settles, then keeps running to show it stays. touch feeds multi-finger events through the decor
 * view as a real gesture would arrive.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selverel.photofinish.base.AppRunner;

/** A FloatingLayout attached to a window follows a tracked view and is moved by touch. */
@RunWith(RobolectricTestRunner.class)
public class FloatingLayoutTest {

	Activity activity;
	ScrollView scroll;
	View anchor;
	FloatingLayout floating;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		scroll = new ScrollView(activity);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		anchor = new View(activity);
		// A 100x40 anchor at x 150, y 100; the 2000 bottom margin makes the column taller than the
		// window, so the scroll view can scroll.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(100, 40);
		p.setMargins(150, 100, 0, 2000);
		column.addView(anchor, p);
		scroll.addView(column);
		activity.setContentView(scroll);
		floating = new FloatingLayout(activity);
		// A width of 120 puts the expected left edge at the anchor's centre less 60.
		floating.setSize(120, 30);
		floating.attach(anchor);
	}

	int[] inWindow(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return loc;
	}

	boolean underAnchor(int w) {
		int[] a = inWindow(anchor), f = inWindow(floating);
		// The anchor's centre (a[0] + 50) less half the width, clamped between 0 and the window
		// width less w; for w 120 that is ten pixels left of the anchor's left edge unless a
		// window edge is reached.
		int left = Math.min(Math.max(a[0] + 50 - w / 2, 0), floating.getRootView().getWidth() - w);
		// The top must be the anchor's bottom edge, a[1] + 40.
		return floating.getWidth() == w && f[0] == left && f[1] == a[1] + 40;
	}

	/** Waits until the floating layout sits centred under the anchor (kept inside the window) and stays there. */
	void awaitUnderAnchor(final int w) throws Exception {
		// A short idle first lets posted layout work start before polling.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return underAnchor(w);
			}
		});
		// Running on after the condition holds catches a later pass that would move the layout off
		// again.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(underAnchor(w));
	}

	/** A touch with a finger at each x,y pair, then the main looper runs for 50 ms. */
	void touch(int action, float... xy) {
		AppRunner.touch(activity.getWindow().getDecorView(), SystemClock.uptimeMillis(), action, xy);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	@Test
	public void followsTrackedViewThroughLayoutScrollAndResize() throws Exception {
		// attach adds it to the anchor's window decor view, not to the anchor's own parent.
		assertSame(activity.getWindow().getDecorView(), floating.getParent());

		floating.positionAround(anchor);
		awaitUnderAnchor(120);

		// the anchor moves by a layout change, then by scrolling
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) anchor.getLayoutParams();
		p.topMargin = 160;
		anchor.setLayoutParams(p);
		awaitUnderAnchor(120);
		scroll.scrollTo(0, 50);
		// the host draws no frames, so it tells the window's listeners of the scroll as a frame would
		Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		dispatch.setAccessible(true);
		dispatch.invoke(scroll.getViewTreeObserver());
		awaitUnderAnchor(120);

		// wider than the room right of the anchor: kept inside the window's right edge
		floating.setSize(250, 30);
		awaitUnderAnchor(250);
		// Centred under the anchor, a width of 250 would pass the right edge, so the layout is
		// pulled back to end there.
		assertEquals(floating.getRootView().getWidth(), inWindow(floating)[0] + 250);

		// attached again elsewhere, it leaves its old parent
		floating.attach(scroll);
		// Attaching in the same window leaves it in the same decor view.
		assertSame(activity.getWindow().getDecorView(), floating.getParent());
	}

	@Test
	public void dragByTouchThenReleaseReturnsToTrackedView() throws Exception {
		floating.positionAround(anchor);
		awaitUnderAnchor(120);
		int[] start = inWindow(floating);
		// A point 10 pixels inside its top-left corner, so the touch lands on it.
		float x = start[0] + 10, y = start[1] + 10;

		touch(MotionEvent.ACTION_DOWN, x, y);
		// One finger moves 30,40, and the layout moves with it.
		touch(MotionEvent.ACTION_MOVE, x + 30, y + 40);
		// a second finger moves the fingers' average but not the layout; then both drag it
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x + 30, y + 40, x + 90, y + 45);
		// Only moves after the second finger lands count: both fingers move 10,10, so the layout
		// ends 40,50 from its start.
		touch(MotionEvent.ACTION_MOVE, x + 40, y + 50, x + 100, y + 55);
		// while held, layout passes do not pull it back
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		int[] held = inWindow(floating);
		// It stays held through the 200 ms idle instead of going back to the anchor.
		assertEquals(start[0] + 40, held[0]);
		assertEquals(start[1] + 50, held[1]);

		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x + 40, y + 50, x + 100, y + 55);
		touch(MotionEvent.ACTION_MOVE, x + 50, y + 50);
		// With one finger left at x+40, moving it to x+50 shifts the layout 10 more, with no jump
		// when the average changed.
		assertEquals(start[0] + 50, inWindow(floating)[0]);

		touch(MotionEvent.ACTION_UP, x + 50, y + 50);
		// Lifting the last finger sends it back under the anchor.
		awaitUnderAnchor(120);
	}

	@Test
	public void removedWhileTrackingThenAttachedAgainFollowsOnceMore() throws Exception {
		floating.positionAround(anchor);
		awaitUnderAnchor(120);

		// removed, it hears nothing of the anchor's layout changes
		((ViewGroup) floating.getParent()).removeView(floating);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) anchor.getLayoutParams();
		p.topMargin = 160;
		anchor.setLayoutParams(p);
		// Gives the anchor's relayout time to finish while the layout is off the window.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		// attached again, it follows the anchor
		floating.attach(anchor);
		// Attached again, it catches up with the anchor's new place.
		awaitUnderAnchor(120);
	}
}
