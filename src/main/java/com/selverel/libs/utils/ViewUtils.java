/*
 * Adds a view at its anchor's index, pushing the anchor one later; a missing anchor gives index
 * -1, which appends.
 */
package com.selverel.libs.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
	/** Inserts toAdd at anchor's index, i.e. just behind it. */
	public static void addViewBefore(ViewGroup parent, View anchor, View toAdd) {
		parent.addView(toAdd, parent.indexOfChild(anchor));
	}
}
