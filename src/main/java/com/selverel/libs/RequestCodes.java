/*
 * A single static, synchronized table turns a list of keys into a name and the name into a code. A
 * new code is assigned the first time a name is seen.
 */
package com.selverel.libs;

import android.app.Activity;

import java.util.HashMap;

/**
 * Hands out onActivityResult request codes: equal keys always get the same code. An object key
 * counts by its class, and the code comes from the keys' names, so a result that reaches a new
 * activity or manager after a restart (even in a new process) still finds its request.
 */
public class RequestCodes {
	private static final HashMap<String, Integer> codes = new HashMap<String, Integer>();

	public static synchronized int nextCode(Object... keys) {
		StringBuilder name = new StringBuilder();
		for (Object k : keys) {
			// A Class or a Number stands for itself. Any other object is replaced by its class, so
			// two instances of one class share a code. Keys must not be null.
			Object part = k instanceof Class || k instanceof Number ? k : k.getClass();
			name.append(part instanceof Class ? ((Class<?>) part).getName() : String.valueOf(part)).append('|');
		}
		String key = name.toString();
		Integer code = codes.get(key);
		if (code == null) {
			// 1..0xffff: FragmentActivity accepts request codes in the lower 16 bits only
			int c = (key.hashCode() & 0x7fffffff) % 0xffff + 1;
			// If the code is already taken, it steps to the next value and wraps 65535 back to 1.
			while (codes.containsValue(c))
				c = c % 0xffff + 1;
			code = c;
			codes.put(key, code);
		}
		return code;
	}

	/** Nothing to bind: the codes hold no activity, so they stay valid for the new one. */
	public static void registerWith(Activity activity) {
	}
}
