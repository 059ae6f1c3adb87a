/*
 * Checks AppRater's launch counting and its rate prompt through the SharedPreferences file
 * apprater. Real MainActivity launches update the stored count and first-launch time, while ask()
 * writes a chosen history before calling askRateApp, so each test can set the count and age
 * directly. Clicking a button or cancelling the dialog changes the stored count or stops later
 * prompts, which a following ask() call reveals.
 */
package com.selverel.libs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selverel.libs.signal.SignalActivity;
import com.selverel.photofinish.base.MainActivity;

/** The rate reminder counts the app's launches and asks once enough launches and days have passed. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * One day in milliseconds, for moving the stored first-launch time back.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	SignalActivity activity;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(SignalActivity.class).setup().get();
		// The file whose Rate_Launch_Count and Rate_First_Launch keys AppRater reads and writes.
		prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}

	/** one launch of the app, as a user's launch starts it */
	static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** the count and first launch a stored history leaves, then the prompt as askRateApp gives it */
	AlertDialog ask(long launches, long daysAgo) {
		// commit writes synchronously, so the AppRater built next reads these values.
		prefs.edit().putLong("Rate_Launch_Count", launches)
				.putLong("Rate_First_Launch", System.currentTimeMillis() - daysAgo * DAY).commit();
		// Cleared first so getLatestAlertDialog returns null unless this call showed a dialog.
		ShadowAlertDialog.reset();
		new AppRater(activity).askRateApp();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posts before the test reads prefs or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchesAreCountedAndTheReminderAsksAfterEnough() {
		// the first launch only notes its time; each later one counts once, a recreated activity too
		ActivityController<MainActivity> c = launch();
		long first = prefs.getLong("Rate_First_Launch", 0);
		assertTrue(first > 0);
		assertEquals(0, prefs.getLong("Rate_Launch_Count", 0));
		// A recreated activity counts as a launch, and so does the later fresh one.
		c.recreate();
		assertEquals(1, prefs.getLong("Rate_Launch_Count", -1));
		launch();
		assertEquals(2, prefs.getLong("Rate_Launch_Count", -1));
		assertEquals(first, prefs.getLong("Rate_First_Launch", 0));

		// 8 launches with the first one 6 days back is enough to ask.
		AlertDialog dialog = ask(8, 6);
		assertNotNull(dialog);
		assertEquals(activity.getString(com.selverel.utils.R.string.dialog_rate_title),
				shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(),
				store.getDataString());
		// rated: never asked again
		assertNull(ask(100, 100));
	}

	@Test
	public void askRateAppNeedsLaunchesDaysAndInternet() {
		// One launch short, or too few days, and no prompt appears; 8 launches at 6 days also
		// needs a network.
		assertNull(ask(7, 6));
		assertNull(ask(8, 4));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(ask(8, 6));
	}

	@Test
	public void laterAndCancelResetTheCountNeverStopsIt() {
		click(ask(8, 6), DialogInterface.BUTTON_NEUTRAL);
		// Later sets the count back to 4 rather than zero, so four more launches reach 8 again.
		assertEquals(4, prefs.getLong("Rate_Launch_Count", -1));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Cancelling acts as Later does: the 9 written here goes back to 4.
		ask(9, 6).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, prefs.getLong("Rate_Launch_Count", -1));

		// Never stops the prompt for good, even at 100 launches and 100 days, and opens no store
		// page.
		click(ask(9, 6), DialogInterface.BUTTON_NEGATIVE);
		assertNull(ask(100, 100));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
