/*
 * Follows the centroid of the current pointers and reports how it moves between events. It is fed
 * TouchEvent snapshots: the first non-empty one after idle calls onStarted, later ones with the
 * same finger count call onUpdated with the centroid's change, and an empty one returns to idle.
 * Both listeners must be set before events arrive.
 */
package com.selverel.libs.utils.events;

import com.selverel.math.Vector2D;

/** Drag by the average position of all pointers. */
public class TouchMoveAllGesture {
	public interface OnStartedListener {
		void onStarted(TouchMoveAllGesture gesture);
	}

	public interface OnUpdatedListener {
		/** offset: movement since the previous update */
		void onUpdated(TouchMoveAllGesture gesture, Vector2D offset);
	}

	OnStartedListener startedListener;
	OnUpdatedListener updatedListener;
	boolean idle = true;
	int lastCount;
	/**
	 * offset is one reused object handed to onUpdated, so a listener must copy it to keep it.
	 */
	final Vector2D last = new Vector2D(), cur = new Vector2D(), offset = new Vector2D();

	public void onTouchEvent(TouchEvent ev) {
		int n = ev.getPointerCount();
		if (n == 0) {
			idle = true;
			return;
		}
		float sx = 0, sy = 0;
		for (int i = 0; i < n; i++) {
			sx += ev.getX(i);
			sy += ev.getY(i);
		}
		// Fingers at (100,200) and (300,400) give a centroid of (200,300).
		cur.set(sx / n, sy / n);
		// A start reports no offset. It only records the centroid, so the first update measures
		// from there.
		if (idle) {
			idle = false;
			startedListener.onStarted(this);
		} else if (n == lastCount) {
			offset.set(cur);
			offset.sub(last);
			// An unchanged centroid sends no update.
			if (offset.x != 0 || offset.y != 0)
				updatedListener.onUpdated(this, offset);
		}
		// A finger added or lifted moves the average without any drag, so it only rebases.
		last.set(cur);
		// Recording the count lets the next event tell whether fingers were added or lifted.
		lastCount = n;
	}

	public boolean isIdle() {
		return idle;
	}

	public void setOnStartedListener(OnStartedListener l) {
		startedListener = l;
	}

	public void setOnUpdatedListener(OnUpdatedListener l) {
		updatedListener = l;
	}
}
