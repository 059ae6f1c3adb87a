/*
 * Turns an Android MotionEvent into a plain list of active pointer positions that gesture code
 * such as TouchMoveAllGesture reads by index.
 */
package com.selverel.libs.utils.events;

import android.view.MotionEvent;

/** Snapshot of the pointers currently down, in screen coordinates. */
public class TouchEvent {
	int count;
	float[] xs = new float[0], ys = new float[0];

	public void onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked(), n = ev.getPointerCount();
		count = 0;
		// Up and cancel leave count at 0, which TouchMoveAllGesture treats as the end of a
		// gesture.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			return;
		// The arrays only grow, so they are reused across events.
		if (xs.length < n) {
			xs = new float[n];
			ys = new float[n];
		}
		// Screen coordinates, so a view moved by the drag does not shift its own touch points.
		float dx = ev.getRawX() - ev.getX(), dy = ev.getRawY() - ev.getY();
		// On ACTION_POINTER_UP the lifting pointer is still in the event. With 3 pointers and
		// index 1 lifting, pointers 0 and 2 go to slots 0 and 1.
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		for (int i = 0; i < n; i++) {
			if (i != lifted) {
				xs[count] = ev.getX(i) + dx;
				ys[count++] = ev.getY(i) + dy;
			}
		}
	}

	public int getPointerCount() {
		return count;
	}

	public float getX(int i) {
		return xs[i];
	}

	public float getY(int i) {
		return ys[i];
	}
}
