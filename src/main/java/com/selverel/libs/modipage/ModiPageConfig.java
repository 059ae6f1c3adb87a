/*
 * Plain public fields that ModiPage reads when it is built and, for delegate and
 * premiumPackageName, again on each tap.
 */
package com.selverel.libs.modipage;

/** Settings for the ModiPage side panel built by SmartDrawerLayout.basicSetup. */
public class ModiPageConfig {
	public String appName;
	public ModiPage.Delegate delegate;
	/** text colour of the entries */
	public int highlightColor;
	/** store package of the premium app; null leaves the premium entry out */
	public String premiumPackageName;
}
