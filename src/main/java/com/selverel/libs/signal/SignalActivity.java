/*
 * Forwards each lifecycle callback to its SignalManager as a named signal, passing the callback's
 * arguments in an Object array, or null when there are none. The names are registered in the
 * constructor, so they exist before onCreate sends the first signal. Pause and destroy each send a
 * "-pre" signal before the superclass call and the plain signal after it. A back-press listener
 * can write a non-zero value into the shared backHandled array to stop the default back behaviour,
 * and input events are dropped while the activity is finishing.
 */
package com.selverel.libs.signal;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.selverel.utils.DeviceInfo;

/** Activity that fires its lifecycle events as signals through a SignalManager. */
public class SignalActivity extends FragmentActivity {
	
	/** signal manager receiving the activity's lifecycle signals */
	private SignalManager signals = new SignalManager(this);

	/** set to non-zero by an onBackPressed listener to consume the back press */
	Integer[] backHandled = new Integer[1];
	
	public SignalActivity() {
		ActivitySignals.registerNames(signals);
	}
	
	public SignalManager getSignals() {
		return signals;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		signals.signal(ActivitySignals.onCreate, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		signals.signal(ActivitySignals.onResume, null);
	}

	@Override
	protected void onPause() {
		// Listeners to the pre signal run before the superclass pause work, and listeners to the
		// plain signal run after it.
		signals.signal(ActivitySignals.onPausePre, null);
		super.onPause();
		
		signals.signal(ActivitySignals.onPause, null);
	}

	@Override
	protected void onDestroy() {
		signals.signal(ActivitySignals.onDestroyPre, null);
		
		super.onDestroy();
		
		signals.signal(ActivitySignals.onDestroy, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		signals.signal(ActivitySignals.onStop, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		signals.signal(ActivitySignals.onStart, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass hands results of a fragment's request to that fragment.
		super.onActivityResult(requestCode, resultCode, data);
		// The two ints are autoboxed, so listeners receive requestCode, resultCode and data as
		// elements 0, 1 and 2.
		Object[] params = new Object[] {requestCode, resultCode, data};
		signals.signal(ActivitySignals.onActivityResult, params);		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Object[] params = new Object[] {outState};
		signals.signal(ActivitySignals.onSaveInstanceState, params);		
	}
	
	@Override
	public void onBackPressed() {
		// The flag is reset on every press so a value left from an earlier press cannot swallow
		// this one; if a listener sets it to 1, super.onBackPressed is skipped.
		backHandled[0] = 0;
		signals.signal(ActivitySignals.onBackPressed, backHandled);
		if (backHandled[0] == 0) {
			super.onBackPressed();
		}
	}
	
	public void forcePortrait() {
		// Sensor portrait needs API 9, so older devices fall back to fixed portrait.
		if(DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD)
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent pEvent)
	{
		// Once the activity is finishing, the event is not dispatched and false reports it as
		// unhandled.
		if (!isFinishing())
			return super.dispatchTouchEvent(pEvent);
		else
			return false;
	}
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		if (!isFinishing())
			return super.dispatchTrackballEvent(ev);
		else
			return false;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if (!isFinishing())
			return super.dispatchGenericMotionEvent(ev);
		else
			return false;
	}
	
}
