/*
 * Measures wall time since start with elapsedRealtime, which keeps counting during device sleep;
 * the constructor starts it.
 */
package com.selverel.utils;

import android.os.SystemClock;

public class Timer {
	private long startTime;

	public Timer() {
		start();
	}

	public void start() {
		startTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Puts the start t seconds ahead, e.g. start(1.5) makes wentBy -1500 at once.
	 */
	public void start(double t) {
		long dt = Math.round(1000.0*t);
		startTime = SystemClock.elapsedRealtime()+dt;
	}

	public long wentBy() {
		long endTime = SystemClock.elapsedRealtime();
		return endTime - startTime;
	}

	public double seconds() {
		return wentBy()/1000.0;
	}
}
