/*
 * Holds this build's app-wide settings in a singleton that is made on first use, plus the
 * Application that initACRA stores in a static field. getContext, getApplication, getAssetManager
 * and getAppDetailsWebsite all read that field, so initACRA must run before any of them; otherwise
 * they return null or throw. The chosen AppStore supplies the prefixes that gotoAppStore and
 * getAppDetailsWebsite put in front of a package name.
 */
package com.selverel.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;

import org.acra.ACRA;

/** App-wide keys of this store build, plus the application context set up by initACRA. */
public class AppKeys {

	/**
	 * Each constant pairs a link that the store's own app opens with the matching web page. Both
	 * prefixes end exactly where the package name or id is appended.
	 */
	public enum AppStore {
		GooglePlay("market://details?id=", "https://play.google.com/store/apps/details?id="),
		Samsung("samsungapps://ProductDetail/", "https://apps.samsung.com/appquery/appDetail.as?appId="),
		SlideME("sam://details?id=", "https://slideme.org/app/");

		/** prefixes of the store's app page for a package name: in the store app, on the web */
		final String market, web;

		AppStore(String market, String web) {
			this.market = market;
			this.web = web;
		}
	}

	private static AppKeys shared;
	private static Application application;

	// placeholder ids: no ad or analytics account belongs to this build
	public String admobId = "ca-app-pub-0000000000000000/0000000000";
	public String amazonAppId = "00000000000000000000000000000000";
	public String chartboostAppId = "000000000000000000000000";
	public String chartboostAppSignature = "0000000000000000000000000000000000000000";
	public String flurryApiKey = "00000000000000000000";
	public AppStore appStore = AppStore.GooglePlay;

	/**
	 * The same instance is returned on every later call. Its keys are public mutable fields, so a
	 * change made through it is seen by every later caller.
	 */
	public static AppKeys getShared() {
		if (shared == null)
			shared = new AppKeys();
		return shared;
	}

	public static Context getContext() {
		return application;
	}

	public static Application getApplication() {
		return application;
	}

	public static AssetManager getAssetManager() {
		return application.getAssets();
	}

	public static String getAppDetailsWebsite() {
		// The store's web prefix is joined to this app's package name with nothing in between.
		return getShared().appStore.web + application.getPackageName();
	}

	public static void gotoAppStore(Context context, String packageName) {
		AppStore store = getShared().appStore;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(store.market + packageName));
		// NEW_TASK lets a context that is not an activity, such as the Application, start the
		// store activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Called first in Application.onCreate: keeps the application and starts crash reporting. */
	public static void initACRA(Application app) {
		application = app;
		ACRA.init(app);
	}
}
