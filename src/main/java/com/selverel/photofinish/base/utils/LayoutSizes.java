/*
 * Computes shared UI dimensions from the screen width. calculateSizes scales each value as a fixed
 * fraction of the width, clamps it between dp limits converted to pixels, and stores it in public
 * static fields that stay zero until it runs.
 */
package com.selverel.photofinish.base.utils;

import com.selverel.math.NumberUtils;
import com.selverel.utils.DeviceInfo;

public class LayoutSizes {

	public static int topTextHeight;
	public static float topTextSize;
	public static int appIconHeight;
	public static float appIconTextSize;
	public static int appIconPadding;
	public static int toolIconHeight;
	public static float toolIconTextSize;
	public static int toolIconPadding;
	public static float maxZoom;
	public static float minZoom;
	
	public static void calculateSizes(){
		DeviceInfo.printScreenInfo();
				
		double height = DeviceInfo.getScreenHeight();
		double width = DeviceInfo.getScreenWidth();
		topTextHeight = (int) NumberUtils.clamp(0.13055555555555556 * width , DeviceInfo.dpToPixels(31), DeviceInfo.dpToPixels(62));
		appIconHeight = (int) NumberUtils.clamp(0.08611111111111111 * width, DeviceInfo.dpToPixels(23), DeviceInfo.dpToPixels(39));
		toolIconHeight = (int) NumberUtils.clamp(0.21666666666666667 * width, DeviceInfo.dpToPixels(55), DeviceInfo.dpToPixels(117));
		// Both paddings are an eighth of the tool icon height after clamping, so a 120 px icon
		// gives 15 px of padding.
		appIconPadding = (int) (toolIconHeight * 0.125);
		toolIconPadding = (int) (toolIconHeight * 0.125);
		topTextSize = (float) NumberUtils.clamp(0.044444444444444446 * width, DeviceInfo.dpToPixels(12), DeviceInfo.dpToPixels(22));
		appIconTextSize = (float) NumberUtils.clamp(0.03333333333333333 * width, DeviceInfo.dpToPixels(9), DeviceInfo.dpToPixels(16));
		toolIconTextSize = (float) NumberUtils.clamp(0.027777777777777776 * width, DeviceInfo.dpToPixels(7), DeviceInfo.dpToPixels(14));
		// The zoom limits are constants and do not depend on the screen.
		maxZoom = 20f;
		minZoom = 0.4f;
		
	}
}
