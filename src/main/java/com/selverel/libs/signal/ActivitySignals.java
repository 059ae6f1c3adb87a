package com.selverel.libs.signal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivitySignals {

	public final static String onCreate = "onCreate";
	public final static String onStart = "onStart";
	public final static String onPause = "onPause";
	/**
	 * The "-pre" signals fire before the superclass lifecycle method runs; the plain names fire
	 * after it.
	 */
	public final static String onPausePre = "onPause-pre";
	public final static String onResume = "onResume";
	public final static String onStop = "onStop";
	public final static String onDestroy = "onDestroy";
	public final static String onDestroyPre = "onDestroy-pre";
	public final static String onActivityResult = "onActivityResult";
	public final static String onSaveInstanceState = "onSaveInstanceState";
	public final static String onBackPressed = "onBackPressed";

	/** register all SignalListeners in the activity's content view tree with the activity's signal manager */
	public static void registerAllChildren(SignalActivity act) {
		// android.R.id.content holds the layout set with setContentView, so views outside it are
		// not searched.
		View view = act.findViewById(android.R.id.content);
		registerAllChildren(act, act.getSignals(), view);
	}


	/** register all SignalListeners in the activity's content view tree, for given signal manager 
	 * @param act activity whose content view is searched
	 * @param signals signal manager to register with */
	public static void registerAllChildren(Activity act, SignalManager signals) {
		View view = act.findViewById(android.R.id.content);
		registerAllChildren(act, signals, view);
	}

	/** register all SignalListeners in a view tree, for given signal manager 
	 * @param act activity containing the view tree
	 * @param rootId id of the root view of the tree
	 * @param signals signal manager to register with */
	public static void registerAllChildren(Activity act, int rootId, SignalManager signals) {
		View view = act.findViewById(rootId);
		registerAllChildren(act, signals, view);
	}

	/** register the view and all its descendants that are SignalListeners, passing along the activity to views with a public setActivity method */
	public static void registerAllChildren(Activity act, SignalManager signals, View view) {
		// Each view is handled before its children, so registration follows a depth-first,
		// parent-first order.
		if (view instanceof SignalManager.SignalListener)
			signals.registerAll((SignalManager.SignalListener)view);

		// check for a setActivity method so we can pass along the activity automaticly
		Method setAct = null;
		try {
			// getMethod finds only public methods, inherited ones included. A view without
			// setActivity throws NoSuchMethodException, which leaves setAct null and skips the
			// call.
			setAct = view.getClass().getMethod("setActivity", Activity.class);
		} catch (NoSuchMethodException e) {
		}
		
		if (setAct != null) {
			try {
				// An exception thrown inside setActivity is rethrown as IllegalStateException and
				// stops the walk, so later siblings and descendants are not registered.
				setAct.invoke(view, act);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Could not setActivity automaticly cause its not public", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("could not setActivity automaticly", e);
			}
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = vg.getChildAt(i);
				registerAllChildren(act, signals, child);
			}
		}

	}
	
	/** register signal names with a signal manager */
	public static void registerNames(SignalManager signals) {

		// SignalActivity calls this from its constructor, so every name exists before the first
		// lifecycle signal fires.
		signals.registerSignalName(onCreate);
	    signals.registerSignalName(onStart);
	    signals.registerSignalName(onPause);
	    signals.registerSignalName(onPausePre);
	    signals.registerSignalName(onResume);
	    signals.registerSignalName(onStop);
	    signals.registerSignalName(onDestroy);
	    signals.registerSignalName(onDestroyPre);
	    signals.registerSignalName(onActivityResult);
	    signals.registerSignalName(onSaveInstanceState);
	    signals.registerSignalName(onBackPressed);
	}

}
