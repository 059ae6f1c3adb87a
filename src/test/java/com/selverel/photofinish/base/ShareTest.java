/*
 * Drives the editor through its Share menu and checks what each choice produces: a file in the
 * public Pictures folder, or a chooser intent whose inner send intent carries a cached copy of the
 * working bitmap. The static helpers run in a fixed order per test: edit paints a stroke,
 * chooseShare opens the list and taps an entry, then awaitSave or nextShared collects the result
 * and meanDiff compares pixels. The save path runs in the background, so awaitSave must follow
 * every save before its file is read. The last test also covers the no-e-mail-app and no-network
 * dialogs, the other store's shorter list, repeat saves and a one-time caller intent.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.social.ImageSharer;
import com.selverel.photofinish.base.utils.DialogOptions;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

/** Share > Gallery, Email and Other from the start, after an edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	/** Paints one stroke with the current tool (Perfect at start). */
	static MainActivity edit(MainActivity activity) {
		View view = activity.mPhotoFinishView;
		// The stroke runs from 40 px left of the centre to 40 px right and 24 px down, so it
		// always crosses the middle of the view where the face sits.
		float x = view.getWidth() / 2f - 40, y = view.getHeight() / 2f;
		// Every event shares this down time, so the view sees them as one gesture.
		long down = SystemClock.uptimeMillis();
		AppRunner.touch(view, down, MotionEvent.ACTION_DOWN, x, y);
		// Eight moves in 10 px by 3 px steps; the final move at i = 8 lands on the same point as
		// the ACTION_UP.
		for (int i = 1; i <= 8; i++)
			AppRunner.touch(view, down, MotionEvent.ACTION_MOVE, x + i * 10, y + i * 3);
		AppRunner.touch(view, down, MotionEvent.ACTION_UP, x + 80, y + 24);
		return activity;
	}

	/** Waits until the save to pictures running now has reported its file. */
	static void awaitSave() throws Exception {
		// Because SERIAL_EXECUTOR runs tasks one at a time in order, this marker runs only after
		// every task queued ahead of it has finished.
		final AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.set(true);
			}
		});
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.get();
			}
		});
		// Runs the main-thread callbacks posted while the background work ran, so a result or
		// toast is delivered before the caller checks it.
		ShadowLooper.idleMainLooper();
	}

	/** Taps Share and picks the list entry with this label. */
	static void chooseShare(MainActivity activity, String label) {
		// Index 2 of the main menu is the Share entry.
		activity.mMenuMain.getChildAt(2).performClick();
		AppRunner.chooseItem(label);
	}

	static File picture(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}

	static Intent nextShared(MainActivity activity) {
		// Robolectric hands back started activities one per call in order, so each call consumes
		// one intent; the share itself is the EXTRA_INTENT wrapped in the chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Mean difference per channel between two bitmaps of one size. */
	static double meanDiff(Bitmap a, Bitmap b) {
		// The sum is a long because a large bitmap with big differences can overflow an int; b
		// must be at least as large as a.
		long sum = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++) {
				int p = a.getPixel(x, y), q = b.getPixel(x, y);
				// Shifts 0, 8 and 16 take the blue, green and red bytes, so alpha is ignored.
				for (int s = 0; s < 24; s += 8)
					sum += Math.abs(((p >> s) & 0xff) - ((q >> s) & 0xff));
			}
		// For example, a 1x1 pair that differs by 6 in red alone gives 6 / 3 = 2.
		return sum / (3.0 * a.getWidth() * a.getHeight());
	}

	/** The file a share intent carries, checked to hold the working bitmap. */
	static void sharedPhoto(MainActivity activity, Intent shared) throws Exception {
		// The stream Uri's path is read as a plain file path, and that file must sit directly in
		// the app's cache folder.
		File file = new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(FilePaths.getCacheDir(), file.getParentFile());
		// A mean under 3 per channel allows small pixel changes but fails for a wrong or blank
		// image.
		assertTrue(meanDiff(BitmapFactory.decodeFile(file.getPath()), activity.mCurrentModel.getWorkingBitmap()) < 3);
	}

	@Test
	public void galleryWritesEditedPhotoToPictures() throws Exception {
		MainActivity activity = edit(AppRunner.start());
		chooseShare(activity, DialogOptions.gallery());
		awaitSave();
		// The first save in a fresh run is named PhotoFinish1.jpg.
		Bitmap saved = BitmapFactory.decodeFile(picture("PhotoFinish1.jpg").getPath());
		Bitmap working = activity.mCurrentModel.getWorkingBitmap();
		assertEquals(working.getWidth(), saved.getWidth());
		assertEquals(working.getHeight(), saved.getHeight());
		assertTrue(meanDiff(saved, working) < 3);

		// the list clears earlier saves before each choice, so Gallery again writes a new file
		chooseShare(activity, DialogOptions.gallery());
		awaitSave();
		assertTrue(picture("PhotoFinish2.jpg").exists());
		// No toast here means the second Gallery choice did not report "Already saved".
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailAttachesPhotoWithStoreLink() throws Exception {
		MainActivity activity = edit(AppRunner.start());
		// Without an e-mail app the choice shows a dialog instead, as the last test checks.
		AppRunner.installEmailApp();
		chooseShare(activity, DialogOptions.email());
		Intent email = nextShared(activity);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("PhotoFinish", email.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned body = (Spanned) email.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body.toString().startsWith(activity.getString(R.string.email_body)));
		URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
		assertEquals(1, links.length);
		// The body carries exactly one link, the store page built from the package name.
		assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), links[0].getURL());
		sharedPhoto(activity, email);

		// a delegate that gives no photo: nothing is saved and no e-mail starts
		new ImageSharer("PhotoFinish", activity, new ImageSharer.Delegate() {
			@Override
			public Bitmap getShareBitmap(ImageSharer me) {
				return null;
			}

			@Override
			public ArrayList<Bitmap> getShareBitmaps(ImageSharer me) {
				return null;
			}
		}).email("PhotoFinish", "body");
		// Null means no activity was started at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void otherOpensShareChooserWithPhoto() throws Exception {
		MainActivity activity = edit(AppRunner.start());
		chooseShare(activity, DialogOptions.other());
		Intent share = nextShared(activity);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		sharedPhoto(activity, share);
	}

	@Test
	public void shareChecksStoresAndRepeats() throws Exception {
		MainActivity activity = AppRunner.start();

		// no e-mail app, then no internet: a dialog says so and no e-mail starts
		chooseShare(activity, DialogOptions.email());
		assertEquals("No e-mail app is set up on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AppRunner.installEmailApp();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		chooseShare(activity, DialogOptions.email());
		assertEquals("Please connect to the internet and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// the Samsung store's list has no Facebook; entries still act by their label
		AppKeys.getShared().appStore = AppKeys.AppStore.Samsung;
		try {
			activity.mMenuMain.getChildAt(2).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(4, dialog.getListView().getAdapter().getCount());
			shadowOf(dialog).clickOnItem(2);
			assertEquals("image/*", nextShared(activity).getType());
		} finally {
			// The store setting lives on a shared object, so it is put back even when an assert
			// fails and later tests see the default store.
			AppKeys.getShared().appStore = AppKeys.AppStore.GooglePlay;
		}

		// without resetSaves a second save says "already saved"; a deleted file is written again
		activity.mImageSharer.save();
		awaitSave();
		File saved = picture("PhotoFinish1.jpg");
		assertTrue(saved.exists());
		activity.mImageSharer.save();
		// A save of an unchanged, already saved image only shows this toast and writes nothing.
		assertEquals("Already saved", ShadowToast.getTextOfLatestToast());
		assertTrue(saved.delete());
		activity.mImageSharer.save();
		awaitSave();
		assertTrue(saved.exists());

		// a caller's intent serves the next share only
		activity.mImageSharer.setShareIntent(new Intent().setType("image/jpeg").putExtra("from", "caller"));
		activity.mImageSharer.share();
		Intent share = nextShared(activity);
		assertEquals("image/jpeg", share.getType());
		assertEquals("caller", share.getStringExtra("from"));
		activity.mImageSharer.share();
		assertEquals("image/*", nextShared(activity).getType());
	}
}
