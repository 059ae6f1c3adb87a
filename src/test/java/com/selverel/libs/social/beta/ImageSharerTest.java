/*
 * Drives one ImageSharer over a Robolectric activity and checks saving, sharing, e-mailing and
 * their failures. setUp gives the sharer two solid-colour bitmaps and a delegate that reads the
 * test's fields on every call, so a test steers it by reassigning bitmaps or doGoal between calls.
 * Each action is checked three ways: through the intent it starts, which nextShared unwraps from
 * the chooser; through the files the delegate is handed; and through the sharer's goal, which
 * returns to null once an action finishes or is dropped. Saving runs off the main thread, so tests
 * idle the looper until the goal clears before reading the written file.
 */
package com.selverel.libs.social.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.selverel.photofinish.base.AppRunner;
import com.selverel.utils.FilePaths;

/** A caller saves, shares and e-mails several images through the beta ImageSharer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSharerTest {

	Activity activity;
	/**
	 * Read by the delegate at each call, so setting it to null or removing an entry changes what
	 * the next action sees.
	 */
	List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * The last list the delegate was given, copied so the test compares it as it was at that call.
	 */
	List<File> goalFiles;
	/**
	 * What the delegate answers; false vetoes the action after its files are saved.
	 */
	boolean doGoal = true;
	ImageSharer sharer;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Makes an e-mail app resolvable, which email() needs before it starts anything; one test
		// removes it again to reach the dialog.
		AppRunner.installEmailApp();
		// Opaque red, then opaque blue, so each cached file can be matched to its bitmap by
		// colour.
		bitmaps.add(solid(0xffff0000));
		bitmaps.add(solid(0xff0000ff));
		sharer = new ImageSharer("Caller", activity, new ImageSharer.Delegate() {
			@Override
			public List<Bitmap> getShareBitmaps(ImageSharer me) {
				return bitmaps;
			}

			@Override
			public boolean shouldDoGoal(ImageSharer me, List<File> savedFiles) {
				goalFiles = new ArrayList<File>(savedFiles);
				return doGoal;
			}
		});
	}

	/**
	 * 40x30, so that centre() reads the middle pixel at (20,15).
	 */
	static Bitmap solid(int color) {
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	static int centre(File file) {
		// Keeps full alpha and the top three bits of each colour channel, so small error from
		// lossy encoding still compares equal: a red decoded as 0xfffe0102, for example, masks to
		// 0xffe00000.
		return BitmapFactory.decodeFile(file.getPath()).getPixel(20, 15) & 0xffe0e0e0;
	}

	/**
	 * Consumes the next started activity, which must be a chooser, and returns the intent it
	 * wraps.
	 */
	Intent nextShared() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void callerEmailsSharesAndSavesSeveralImages() throws Exception {
		sharer.email("Subject", "<b>Body</b>");
		Intent email = nextShared();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body is turned into text, so EXTRA_TEXT reads Body without its tags.
		assertEquals("Body", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		ArrayList<Uri> uris = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		File first = new File(uris.get(0).getPath()), second = new File(uris.get(1).getPath());
		// E-mailed files go to the shared cache folder, one per bitmap in the delegate's order.
		assertEquals(FilePaths.getCacheDir(), first.getParentFile());
		assertEquals(0xffe00000, centre(first));
		assertEquals(0xff0000e0, centre(second));

		// share reuses the files cached for the e-mail and hands the first on
		sharer.share("Look");
		assertEquals(Arrays.asList(first, second), goalFiles);
		Intent share = nextShared();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));

		// save writes the first image to the pictures folder; again says it is already saved
		final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Caller1.jpg");
		// Saving writes in the background and the goal is cleared when the write reports back, so
		// the loop waits on that.
		sharer.save();
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sharer.getGoal() == null;
			}
		});
		assertEquals(0xffe00000, centre(saved));
		// A second save of the same images writes nothing and keeps no goal; it only shows a
		// toast.
		sharer.save();
		assertEquals("Already saved", ShadowToast.getTextOfLatestToast());
		assertNull(sharer.getGoal());
		assertFalse(new File(saved.getParentFile(), "Caller2.jpg").exists());
	}

	@Test
	public void vetoChecksAndIntentSetup() throws Exception {
		// the delegate vetoes the share: nothing starts, the goal is done
		doGoal = false;
		// The files are still written and handed to the delegate before its veto takes effect.
		sharer.share();
		assertEquals(2, goalFiles.size());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(sharer.getGoal());

		// setupIntent: several files as a list, one file with its type
		Intent multi = new Intent();
		sharer.setupIntent(multi);
		assertEquals(2, multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// Leaves one bitmap; resetSaves drops the cached files so the next share writes anew and
		// setupIntent takes its single-file path.
		bitmaps.remove(1);
		sharer.resetSaves();
		doGoal = true;
		Intent template = new Intent().putExtra("from", "caller");
		// A template given here supplies the extras of the next share only, as the last check of
		// this block shows.
		sharer.setShareIntent(template);
		sharer.share();
		Intent share = nextShared();
		assertEquals("caller", share.getStringExtra("from"));
		Intent single = new Intent();
		sharer.setupIntent(single);
		assertEquals("image/jpeg", single.getType());
		assertEquals(goalFiles.get(0), new File(((Uri) single.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		// the caller's intent served one share only
		sharer.share();
		assertNotEquals("caller", nextShared().getStringExtra("from"));

		// no e-mail app, then no internet: a dialog says so and nothing starts
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(AppRunner.MAILTO, "mail.app");
		// Without a resolvable e-mail app the sharer shows a dialog instead of starting anything.
		sharer.email("s", "b");
		assertEquals("No e-mail app is set up on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network is reported; with both missing, the latest dialog is the internet one.
		shadowOf(cm).setActiveNetworkInfo(null);
		sharer.email("s", "b");
		assertEquals("Please connect to the internet and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(sharer.getGoal());
		// The failed e-mails leave the files cached by the earlier share in place.
		assertTrue(goalFiles.get(0).exists());
	}

	@Test
	public void failuresLeaveNoGoalForALaterSave() throws Exception {
		// a save report with no save waiting is ignored
		sharer.onSaveComplete(new File(activity.getCacheDir(), "late.jpg"));
		assertNull(sharer.getGoal());

		// no bitmaps: share, e-mail and Facebook do nothing and their goals are done
		List<Bitmap> kept = bitmaps;
		// The delegate now returns null, the case of having no images to share.
		bitmaps = null;
		sharer.share();
		sharer.email("s", "b");
		sharer.facebook("m");
		assertNull(sharer.getGoal());

		// so a later save finishes without starting the share that failed
		bitmaps = kept;
		// Had the failed actions left a goal waiting, this save's completion would have carried it
		// out and started an activity.
		sharer.save();
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sharer.getGoal() == null;
			}
		});
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
