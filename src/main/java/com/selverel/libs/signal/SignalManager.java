/*
 * Lets an owner object broadcast named events to listeners grouped by name. Names must be
 * registered with registerSignalName before registerAll can attach listeners to them, because
 * registerAll only reaches names that already exist when it is called.
 */
package com.selverel.libs.signal;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Named signals: each registered name keeps its listeners, and signal() calls them in order. */
public class SignalManager {

	public interface SignalListener {
		void onSignal(Object sender, Comparable<?> signalName, Object[] args);
	}

	private final Object owner;
	/**
	 * Insertion-ordered, so registerAll walks names in registration order. Calling registerAll
	 * twice with one listener adds it twice, and it is then signalled twice.
	 */
	private final LinkedHashMap<Comparable<?>, ArrayList<SignalListener>> listeners = new LinkedHashMap<Comparable<?>, ArrayList<SignalListener>>();

	/** @param owner passed to listeners as the sender of every signal */
	public SignalManager(Object owner) {
		this.owner = owner;
	}

	public void registerSignalName(Comparable<?> name) {
		// Registering a name again keeps its existing listeners.
		if (!listeners.containsKey(name))
			listeners.put(name, new ArrayList<SignalListener>());
	}

	/** subscribe the listener to every registered signal name */
	public void registerAll(SignalListener listener) {
		for (ArrayList<SignalListener> list : listeners.values())
			list.add(listener);
	}

	/**
	 * For a name that was never registered, get returns null and copying it throws
	 * NullPointerException.
	 */
	public void signal(Comparable<?> name, Object[] args) {
		// a copy, since a listener may register others while it is being signalled
		for (SignalListener listener : new ArrayList<SignalListener>(listeners.get(name)))
			listener.onSignal(owner, name, args);
	}

	/** unboxes a number passed in signal args */
	public static int toInt(Object value) {
		// Throws ClassCastException for a non-Number and NullPointerException for null.
		return ((Number) value).intValue();
	}
}
