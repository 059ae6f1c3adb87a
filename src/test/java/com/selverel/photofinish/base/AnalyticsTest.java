/*
 * Checks what reaches analytics and crash reporting. A Robolectric shadow of FlurryAgent records
 * session starts, session ends and events into the flurry list. Events are then handed to the
 * library's own logEvent, so lastStatus shows whether the library accepted them.
 * instrumentedPackages is needed for the shadow to take over the library's classes. The first test
 * drives menus and dialog choices and checks the logged order. The second test registers an ACRA
 * report sender, feeds the gallery pick a file that is no image, and waits for a silent report.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.selverel.photofinish.base.utils.DialogOptions;
import com.selverel.photofinish.base.utils.MemoryManager;
import com.selverel.photofinish.base.widgets.ToolImageButton;

/**
 * Events and the session go to the served Flurry package (its agent's calls are recorded here;
 * events then go on to it), and handled errors are reported through ACRA.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.ShadowFlurryAgent.class, instrumentedPackages = "com.flurry.android")
public class AnalyticsTest {
	/**
	 * Entries are "start X" and "end X" with the context's simple class name, or an event name
	 * followed by its params map's toString.
	 */
	static final List<String> flurry = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Result of the library's own logEvent for the most recent event.
	 */
	static FlurryEventRecordStatus lastStatus;

	@ForType(FlurryAgent.class)
	interface FlurryAgentReflector {
		@Static
		@Direct
		FlurryEventRecordStatus logEvent(String event, Map<String, String> params);
	}

	@Implements(FlurryAgent.class)
	public static class ShadowFlurryAgent {
		@Implementation
		protected static void onStartSession(Context context) {
			// E.g. a MainActivity context records "start MainActivity".
			flurry.add("start " + context.getClass().getSimpleName());
		}

		@Implementation
		protected static void onEndSession(Context context) {
			flurry.add("end " + context.getClass().getSimpleName());
		}

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String event, Map<String, String> params) {
			flurry.add(event + " " + params);
			// Forwards to the real implementation after recording.
			lastStatus = reflector(FlurryAgentReflector.class).logEvent(event, params);
			return lastStatus;
		}
	}

	void choose(int item) {
		// Clicks the list entry at that index in the newest dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idles so the work the click posts runs before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choicesAreLoggedWithinTheActivitysSession() throws Exception {
		flurry.clear();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// setup has already run create, start and resume; start then only waits for the editor,
		// and the session has begun exactly once.
		MainActivity a = AppRunner.start(c);
		assertEquals("[start MainActivity]", flurry.toString());

		((ToolImageButton) a.mMenuTool.getChildAt(MainActivity.Tool.SMOOTH.ordinal())).getImageButton().performClick();
		// The library itself accepted the tool event.
		assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, lastStatus);
		a.mMenuMain.getChildAt(0).performClick();
		// Index 5 of the Photo dialog; the expected log shows it logs as the cancel option.
		choose(5);
		a.mMenuMain.getChildAt(2).performClick();
		choose(4);
		// Stopping the activity ends the session, the last entry.
		c.pause().stop();
		assertEquals("[start MainActivity, menu_selected {tool=Smooth}, menu_selected {main=Photo}, "
				+ "new_photo_option_selected {option=" + DialogOptions.cancel() + "}, menu_selected {main=Share}, "
				+ "share_option_selected {option=" + DialogOptions.cancel() + "}, end MainActivity]", flurry.toString());

		// the other events: out of memory, and a banner's listener with tracking on
		flurry.clear();
		MemoryManager.onOutOfMemoryDetected(true);
		// Tracking is off unless enabled, so without this the banner's listener would log nothing.
		a.mAdmobView.setEnableFlurry(true);
		// Moves the looper past the refresh's minimum wait so refreshAd requests an ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		a.mAdmobView.refreshAd();
		// Lets the failed load's listener callback run before counting events.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, flurry.size());
		assertTrue(flurry.get(0).startsWith("device_out_of_memory {") && flurry.get(0).contains("class=16"));
		assertEquals("admob_listener {no_name_ad=load_failed_3}", flurry.get(1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void handledErrorsAreReportedSilentlyThroughAcra() throws Exception {
		final List<CrashReportData> reports = Collections.synchronizedList(new ArrayList<CrashReportData>());
		ReportSender sender = new ReportSender() {
			@Override
			public void send(CrashReportData report) {
				reports.add(report);
			}
		};
		// Added for this test only; the finally block removes it so later tests do not collect
		// reports.
		ACRA.getErrorReporter().addReportSender(sender);
		try {
			// Photo > Gallery, and the picked file is no image
			MainActivity a = AppRunner.start();
			// Registers an app for GET_CONTENT of images so the Gallery entry can be chosen.
			NewPhotoTest.addApp(a, Intent.ACTION_GET_CONTENT, "image/*");
			NewPhotoTest.choose(a, "Gallery");
			File bad = new File(a.getCacheDir(), "bad.jpg");
			// Plain text under a .jpg name, so decoding fails with an IOException.
			FileUtils.writeStringToFile(bad, "no image", "UTF-8");
			// Answers the pick request with OK and the bad file's URI, as the gallery app would.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(bad)));
			// Decoding and reporting finish asynchronously, so the looper is run until a report
			// arrives.
			AppRunner.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !reports.isEmpty();
				}
			});
		} finally {
			ACRA.getErrorReporter().removeReportSender(sender);
		}
		CrashReportData report = reports.get(0);
		// The handled decode failure is what was reported.
		assertTrue(report.getProperty(ReportField.STACK_TRACE).startsWith("java.io.IOException: could not decode"));
		assertEquals("true", report.getProperty(ReportField.IS_SILENT));
		// The "handled" custom data key is not left set on the reporter after the report.
		assertNull(ACRA.getErrorReporter().getCustomData("handled"));
		// the user sees the app's bad-photo dialog, none from ACRA
		assertEquals("Photo", NewPhotoTest.latestDialogTitle());
	}
}
