package com.selverel.libs;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** Hands out onActivityResult request codes: equal keys always get the same code. */
public class RequestCodes {
	private static final HashMap<List<Object>, Integer> codes = new HashMap<List<Object>, Integer>();
	private static int last = 0;

	public static synchronized int nextCode(Object... keys) {
		List<Object> key = Arrays.asList(keys);
		Integer code = codes.get(key);
		if (code == null) {
			// 1..0xffff: FragmentActivity accepts request codes in the lower 16 bits only
			last = last % 0xffff + 1;
			code = last;
			codes.put(key, code);
		}
		return code;
	}

	/** Binds the codes to the current activity: keys naming an earlier activity are dropped, so they no longer hold it. */
	public static synchronized void registerWith(Activity activity) {
		Iterator<List<Object>> it = codes.keySet().iterator();
		while (it.hasNext()) {
			for (Object k : it.next()) {
				if (k instanceof Activity && k != activity) {
					it.remove();
					break;
				}
			}
		}
	}
}
