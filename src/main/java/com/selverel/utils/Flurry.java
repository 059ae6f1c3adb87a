/*
 * Ties a Flurry analytics session to an activity's life. The constructor casts the activity to
 * SignalActivity and subscribes to all of its signals. onSignal then starts the session on
 * onStart, ends it on onStop, and ignores every other signal.
 */
package com.selverel.utils;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.signal.ActivitySignals;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;

/** Flurry analytics session of an activity: it runs from the activity's start to its stop. */
public class Flurry implements SignalManager.SignalListener {
	final Activity activity;

	public Flurry(Activity activity) {
		this.activity = activity;
		((SignalActivity) activity).getSignals().registerAll(this);
	}

	@Override
	public void onSignal(Object sender, Comparable<?> signalName, Object[] args) {
		if (signalName.equals(ActivitySignals.onStart))
			FlurryAgent.onStartSession(activity);
		else if (signalName.equals(ActivitySignals.onStop))
			FlurryAgent.onEndSession(activity);
	}
}
