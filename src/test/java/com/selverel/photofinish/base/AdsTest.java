/*
 * Robolectric tests for the banner wrappers. Recording subclasses of both ad views append each
 * load, pause, resume and destroy call to the shared calls list. Each test clears that list and
 * compares it against the exact sequence it expects. waitSeconds moves the paused main looper's
 * clock forward so that refreshAd's minimum wait is passed before a load is expected. lastRefresh
 * reads the wrapper's private refresh time so a test can tell whether a refresh happened.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.utils.AdmobUtils;
import com.selverel.libs.utils.AmazonAdUtils;

/** The banner is built in container_admob, refreshed on the logo fade and follows the activity. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Shared by both recording classes and all three tests in one JVM, so each test clears it
	 * first; entries keep call order, which is what the assertions compare.
	 */
	static final List<String> calls = new ArrayList<String>();

	/**
	 * Overrides the request and lifecycle calls so nothing reaches the network; each override only
	 * records its name.
	 */
	static class RecordingAdView extends AdView {
		RecordingAdView(Context context) {
			super(context);
		}

		@Override
		public void loadAd(AdRequest request) {
			calls.add("load");
		}

		@Override
		public void pause() {
			calls.add("pause");
		}

		@Override
		public void resume() {
			calls.add("resume");
		}

		@Override
		public void destroy() {
			calls.add("destroy");
		}
	}

	/**
	 * Only loadAd and destroy are overridden, so activity pause and resume never show up for this
	 * banner, unlike the AdMob one.
	 */
	static class RecordingAdLayout extends AdLayout {
		RecordingAdLayout(Activity activity) {
			super(activity, AdSize.SIZE_AUTO);
		}

		@Override
		public boolean loadAd(AdTargetingOptions options) {
			calls.add("load");
			// Reports the request as accepted to the wrapper.
			return true;
		}

		@Override
		public void destroy() {
			calls.add("destroy");
		}
	}

	/**
	 * Reflection on a private field: a rename makes getDeclaredField throw NoSuchFieldException; a
	 * value above zero means a refresh was stamped.
	 */
	static long lastRefresh(AdmobUtils.AdViewWrapper ad) throws Exception {
		Field f = AdmobUtils.AdViewWrapper.class.getDeclaredField("mLastRefreshTime");
		f.setAccessible(true);
		return f.getLong(ad);
	}

	/**
	 * Runs every task due within the next s seconds of looper time, e.g. 11 seconds passes any
	 * delay up to that.
	 */
	static void waitSeconds(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	@Test
	public void bannerIsInContainerAndRefreshedOnLogoFade() throws Exception {
		// a device's uptime is past the banner's minimum wait
		waitSeconds(11);
		// start returns only after the logo has left the layout, so its fade's refresh has already
		// run.
		MainActivity a = AppRunner.start();
		ViewGroup container = (ViewGroup) a.findViewById(R.id.container_admob);
		assertEquals(1, container.getChildCount());
		assertSame(a.mAdmobView.getAdView(), container.getChildAt(0));
		// the logo's fade asked for the first ad
		assertTrue(lastRefresh(a.mAdmobView) > 0);

		// without an ad unit id no banner is made
		FrameLayout other = new FrameLayout(a);
		// An empty ad unit id yields null and leaves the given container without children.
		assertNull(AdmobUtils.createAd(a, other, ""));
		assertEquals(0, other.getChildCount());
	}

	@Test
	public void admobBannerFollowsPauseResumeAndDestroy() {
		calls.clear();
		ActivityController<SignalActivity> c = Robolectric.buildActivity(SignalActivity.class).create();
		// Built after create(), so the wrapper sees only the start/resume and later lifecycle
		// steps.
		AdmobUtils.AdViewWrapper ad = new AdmobUtils.AdViewWrapper(c.get(), new RecordingAdView(c.get()),
				AdmobUtils.getDefaultRequest());
		waitSeconds(11);
		ad.refreshAd();
		// An immediate second refresh is inside the minimum wait, so it adds no second "load".
		ad.refreshAd();
		// Gives resume, pause, resume in the list; start itself records nothing.
		c.start().resume().pause().resume();
		waitSeconds(11);
		ad.refreshAd();
		c.pause().stop().destroy();
		// Trace: load (first refresh), resume, pause, resume, load (after the second 11-second
		// wait), pause, destroy; stop adds nothing.
		assertEquals("[load, resume, pause, resume, load, pause, destroy]", calls.toString());
	}

	@Test
	public void amazonBannerIsBuiltAndRefreshedTheSameWay() {
		calls.clear();
		ActivityController<SignalActivity> c = Robolectric.buildActivity(SignalActivity.class).setup();
		FrameLayout container = new FrameLayout(c.get());
		// setupAds puts the built banner as the container's only child.
		AmazonAdUtils.AdViewWrapper banner = AmazonAdUtils.setupAds(c.get(), container);
		assertEquals(1, container.getChildCount());
		assertSame(banner.getAdView(), container.getChildAt(0));

		AmazonAdUtils.AdViewWrapper ad = new AmazonAdUtils.AdViewWrapper(c.get(), new RecordingAdLayout(c.get()), "ad");
		waitSeconds(11);
		ad.refreshAd();
		ad.refreshAd();
		waitSeconds(11);
		ad.refreshAd();
		c.pause().stop().destroy();
		// First refresh loads, the immediate second is skipped, the one after 11 more seconds
		// loads again; destroy comes from the activity's destroy.
		assertEquals("[load, load, destroy]", calls.toString());
	}
}
