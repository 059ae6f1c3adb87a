/*
 * basicSetup wraps content the activity already has, so it belongs after setContentView. It keeps
 * the ModiPage in mPage, which the open, close and query methods act on. A layout made with the
 * plain constructor has mPage null.
 */
package com.selverel.libs.modipage;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** DrawerLayout around the activity's content with a ModiPage as its start drawer. */
public class SmartDrawerLayout extends DrawerLayout {

	ModiPage mPage;

	public SmartDrawerLayout(Context context) {
		super(context);
	}

	/**
	 * Moves the current children of android.R.id.content into a new drawer layout, adds the
	 * ModiPage built from config as the start drawer and puts the drawer layout into the content.
	 */
	public static SmartDrawerLayout basicSetup(Activity activity, ModiPageConfig config) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		FrameLayout main = new FrameLayout(activity);
		// Index 0 is taken each time after the removal, so every child moves across in its
		// original order.
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			main.addView(child);
		}
		SmartDrawerLayout drawer = new SmartDrawerLayout(activity);
		// The content frame is added first, as DrawerLayout expects the main content before its
		// drawers.
		drawer.addView(main, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		drawer.mPage = new ModiPage(activity, config);
		// 280dp, at most 80 % of the screen width
		float density = activity.getResources().getDisplayMetrics().density;
		// Example: at density 2 on a 720 px wide screen, min(560, 576) gives 560 px.
		int width = (int) Math.min(280 * density,
				activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
		// START puts the panel on the left in left-to-right layouts and on the right in
		// right-to-left ones.
		drawer.addView(drawer.mPage, new LayoutParams(width, LayoutParams.MATCH_PARENT,
				GravityCompat.START));
		content.addView(drawer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return drawer;
	}

	public void openDrawer() {
		openDrawer(mPage);
	}

	public void closeDrawer() {
		closeDrawer(mPage);
	}

	public boolean isDrawerOpen() {
		return isDrawerOpen(mPage);
	}
}
