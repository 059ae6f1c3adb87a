/*
 * Drives the Facebook features through MainActivity and FacebookHelper under Robolectric. The
 * Facebook data here is read from and written to facebook_store.json in the files folder: a JSON
 * object keyed by graph path. Tests write it to set up friends, albums and photos, or fill it with
 * invalid text to make uploads fail. freshProcess resets FacebookHelper's static and shared state
 * and records every goal status as goal:status in heard. openPicker and answerPicker then do the
 * system's part of startActivityForResult, handing each picker's result back to its caller.
 */
package com.selverel.libs.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selverel.libs.facebook.FacebookHelper.GoalsEnum;
import com.selverel.libs.facebook.FacebookHelper.StatusEnum;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.photofinish.base.AppRunner;
import com.selverel.photofinish.base.MainActivity;
import com.selverel.photofinish.base.R;
import com.selverel.photofinish.base.utils.DialogOptions;
import com.selverel.photofinish.base.widgets.adjust.AdjustView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Photo > Facebook and Share > Facebook from the start, the old picture and upload calls for a caller, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {

	/**
	 * Filled by the goal listener of freshProcess in arrival order; tests compare it as a whole
	 * list.
	 */
	final ArrayList<String> heard = new ArrayList<String>();
	/**
	 * The intent of the last opened picker, kept so answerPicker can return the result for that
	 * same request.
	 */
	Intent pickerIntent;

	@Before
	public void freshProcess() {
		// What a new process has: no session, and the shared helper has seen none.
		Session.setActiveSession(null);
		// With prevState CLOSED, the next OPENED is treated as a new sign-in.
		FacebookHelper.getShared().prevState = SessionState.CLOSED;
		FacebookHelper.curGoal = FacebookHelper.mainGoal = null;
		// Listeners from earlier tests on this shared helper are removed first, so only this
		// test's listener adds to heard.
		FacebookHelper.getShared().goalListeners.clear();
		FacebookHelper.getShared().addOnGoalStatusListener(new FacebookHelper.OnGoalStatusListener() {
			public void onGoalStatusChanged(GoalsEnum goal, StatusEnum status) {
				heard.add(goal + ":" + status);
			}
		});
	}

	/** Runs what the main thread has to do now and in the next second. */
	static void idle() {
		// Only work due within one second of looper time runs; anything scheduled later stays
		// queued.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	static void tapMenu(MainActivity main, int index) {
		((ViewGroup) main.findViewById(R.id.container_menu_main)).getChildAt(index).performClick();
	}

	static String waitForToast() throws Exception {
		AppRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		String text = ShadowToast.getTextOfLatestToast();
		// Clearing the latest toast makes the next wait see only a new one.
		ShadowToast.reset();
		return text;
	}

	/** The caller's next started activity, which must be the picker named; it runs as the system would and is returned once it finished or shows its list. */
	Activity openPicker(final Activity caller, Class<? extends Activity> expected) throws Exception {
		// The start may come after background work, so this waits until the caller has started an
		// activity for result.
		AppRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(caller).peekNextStartedActivityForResult() != null;
			}
		});
		// getNextStartedActivityForResult takes the intent off the shadow's queue, so the next
		// openPicker waits for a newer start.
		pickerIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), pickerIntent.getComponent().getClassName());
		// The picker is built from the intent the caller sent, so its extras reach it as they
		// would on a device.
		final Activity picker = Robolectric.buildActivity(expected, pickerIntent).setup().get();
		AppRunner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Either finishing on its own or showing a list ends the wait; answerPicker
				// handles both cases.
				return picker.isFinishing() || list(picker) != null;
			}
		});
		return picker;
	}

	static AbsListView list(Activity picker) {
		ViewGroup content = (ViewGroup) picker.findViewById(android.R.id.content);
		// Null until the content view's first child is a list.
		return content.getChildAt(0) instanceof AbsListView ? (AbsListView) content.getChildAt(0) : null;
	}

	/** The user taps the item at position in the picker (Back when -1, nothing if it finished by itself); main gets its result. */
	Intent answerPicker(MainActivity main, Activity picker, int position) {
		if (position < 0)
			picker.onBackPressed();
		else if (!picker.isFinishing())
			shadowOf(list(picker)).performItemClick(position);
		// Every path must leave the picker finishing, or there is no result to deliver.
		assertTrue(picker.isFinishing());
		Intent data = shadowOf(picker).getResultIntent();
		// Delivers the result to main as onActivityResult would, matched to the saved
		// pickerIntent.
		shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), data);
		return data;
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static byte[] jpeg(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	@Test
	public void photoFacebookPicksAFriendsWebPhoto() throws Exception {
		final MainActivity main = AppRunner.start();
		// The friend's photo is on the web (here 127.0.0.1): the model with its left half painted blue, and a blue thumbnail.
		Bitmap model = main.getShareBitmap(null);
		Bitmap photo = model.copy(Bitmap.Config.ARGB_8888, true);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(photo).drawRect(0, 0, photo.getWidth() / 2, photo.getHeight(), blue);
		// Both images are JPEG, so colours come back only near blue; the checks below use
		// thresholds, not exact values.
		final byte[] full = jpeg(photo), thumb = jpeg(Bitmap.createBitmap(new int[] { Color.BLUE }, 1, 1, Bitmap.Config.ARGB_8888));
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Any path other than /thumb serves the full photo.
				byte[] body = exchange.getRequestURI().getPath().equals("/thumb") ? thumb : full;
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		web.start();
		// The friend's albums come in two pages, the profile album on the second.
		String store = "{'me/friends': {'data': [{'id': '2000', 'name': 'Ann'}]},"
				+ "'2000/albums': {'data': [{'id': '2001', 'name': 'Trips', 'type': 'normal'}], 'paging': {'cursors': {'after': 'p2'}}},"
				+ "'2000/albums?after=p2': {'data': [{'id': '2002', 'name': 'Profile Pictures', 'type': 'profile'}]},"
				+ "'2002/photos': {'data': [{'id': '3', 'source': 'WEB/full', 'picture': 'WEB/thumb'}]}}";
		// Single quotes become double quotes to form JSON, and WEB becomes the local server's
		// address, so the photo and thumbnail links point at it.
		FileUtils.writeStringToFile(new File(main.getFilesDir(), "facebook_store.json"),
				store.replace('\'', '"').replace("WEB", "http://127.0.0.1:" + web.getAddress().getPort()), "UTF-8");

		// Photo menu, then the Facebook option: the friend picker comes first.
		tapMenu(main, 0);
		AppRunner.chooseItem(DialogOptions.facebook());
		answerPicker(main, openPicker(main, FriendPickerActivity.class), 0);
		assertEquals("Ann", FriendPickerActivity.userSelected.getName());
		// Picking a friend already reports one getPicture success, before any photo is chosen.
		assertEquals(Arrays.asList("getPicture:success"), heard);
		Activity picker = openPicker(main, PhotoPickerActivity.class);
		// Its thumbnail is on screen.
		View cell = list(picker).getChildAt(0);
		int[] at = new int[2];
		cell.getLocationInWindow(at);
		// Reads the rendered window at the cell's centre, so the thumbnail must actually be drawn
		// there, not just loaded.
		int thumbPixel = AppRunner.screen(picker).getPixel(at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2);
		assertTrue(Color.blue(thumbPixel) > 200 && Color.red(thumbPixel) < 50);
		answerPicker(main, picker, 0);
		// Like a gallery photo: the face is looked for and the adjust screen opens on the photo.
		AdjustView adjust = AppRunner.waitForAdjust(main);
		Bitmap working = main.getShareBitmap(null);
		// The same width means the full photo was used, not the 1x1 thumbnail.
		assertEquals(photo.getWidth(), working.getWidth());
		int h = photo.getHeight() / 2, left = working.getPixel(photo.getWidth() / 4, h);
		assertTrue(Color.blue(left) > 200 && Color.red(left) < 50);
		// The right half must keep the model's red within 8, allowing for JPEG loss.
		assertEquals(Color.red(model.getPixel(photo.getWidth() * 3 / 4, h)), Color.red(working.getPixel(photo.getWidth() * 3 / 4, h)), 8);

		// Back in the photo picker starts picking again at the friend picker.
		main.onBackPressed();
		// Back closes the adjust screen before picking starts again.
		assertFalse(adjust.isShown());
		tapMenu(main, 0);
		AppRunner.chooseItem(DialogOptions.facebook());
		answerPicker(main, openPicker(main, FriendPickerActivity.class), 0);
		// -1 presses Back in the photo picker.
		answerPicker(main, openPicker(main, PhotoPickerActivity.class), -1);
		// The friend picker opening again is the check itself; openPicker fails on any other
		// class.
		openPicker(main, FriendPickerActivity.class);
		web.stop(0);
	}

	@Test
	public void shareFacebookUploadsWithProgressAndMessage() throws Exception {
		final MainActivity main = AppRunner.start();
		tapMenu(main, 2);
		AppRunner.chooseItem(DialogOptions.facebook());
		// The upload ends with this toast, and only after it are the dialog and heard checked.
		assertEquals(main.getString(R.string.image_posted_to_facebook), waitForToast());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.loading), shadowOf(progress).getMessage());
		// The loading dialog was shown during the upload and must be closed by now.
		assertFalse(progress.isShowing());
		assertEquals(Arrays.asList("uploadPicture:success"), heard);

		// The upload is now the one photo of the user's album: Photo > Facebook offers it.
		tapMenu(main, 0);
		AppRunner.chooseItem(DialogOptions.facebook());
		answerPicker(main, openPicker(main, FriendPickerActivity.class), 0);
		Activity picker = openPicker(main, PhotoPickerActivity.class);
		// Exactly one photo: the one just uploaded.
		assertEquals(1, list(picker).getCount());
		Intent chosen = answerPicker(main, picker, 0);
		// The chosen photo returns as the result's data string and is decoded straight from it.
		Bitmap uploaded = BitmapUtils.decode(chosen.getDataString(), Bitmap.Config.ARGB_8888, false, 0);
		Bitmap shared = main.getShareBitmap(null);
		assertEquals(shared.getWidth(), uploaded.getWidth());
		assertEquals(shared.getHeight(), uploaded.getHeight());
		AppRunner.waitForAdjust(main);
	}

	@Test
	public void oldPictureAndUploadCallsForACaller() throws Exception {
		// A plain Activity as the caller shows that the old calls need nothing from MainActivity.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// No session: signs in, then asks for publish_stream, then uploads.
		FacebookHelper.uploadPhotoOld(caller, bmp, "hello");
		assertEquals(caller.getString(R.string.image_posted_to_facebook), waitForToast());
		// The photo is in the user's profile album with its caption.
		JSONObject store = new JSONObject(FileUtils.readFileToString(new File(caller.getFilesDir(), "facebook_store.json"), "UTF-8"));
		// The caption is stored as name on the first photo under 1001/photos.
		assertEquals("hello", store.getJSONObject("1001/photos").getJSONArray("data").getJSONObject(0).getString("name"));
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
		// The open session gets user_photos and friends_photos, and the friend picker opens.
		FacebookHelper.getPictureOld(caller);
		openPicker(caller, FriendPickerActivity.class);
		// getPictureOld added the friend-photo permissions to the session opened by the upload.
		assertTrue(FacebookHelper.isPermissionAcquired("FRIENDS_PHOTOS"));
		assertEquals(Arrays.asList("uploadPicture:success", "getPicture:success"), heard);
		// With every permission at hand, both go straight on.
		FacebookHelper.getPictureOld(caller);
		openPicker(caller, FriendPickerActivity.class);
		FacebookHelper.uploadPhotoOld(caller, bmp);
		assertEquals(caller.getString(R.string.image_posted_to_facebook), waitForToast());
	}

	@Test
	public void sessionCallbackDecidesWhatGoalListenersHear() throws Exception {
		FacebookHelper helper = FacebookHelper.getShared();
		final ArrayList<String> ran = new ArrayList<String>();
		Runnable retry = new Runnable() {
			public void run() {
				ran.add("retry");
				// Makes curGoal equal mainGoal, which the session callback treats as the goal
				// reached.
				FacebookHelper.curGoal = FacebookHelper.mainGoal;
			}
		};
		FacebookHelper.mainGoal = GoalsEnum.getPicture;
		FacebookHelper.curGoal = GoalsEnum.getPermissions;
		// The first OPENED is a success: the queued retry runs and makes the goals match.
		helper.addTokenUpdated(retry);
		helper.call(null, SessionState.OPENED, null);
		// Lets the callback's posted work run before heard and ran are read.
		idle();
		assertEquals(Arrays.asList("retry"), ran);
		assertEquals(Arrays.asList("getPicture:success"), heard);
		// OPENED again changed nothing: a failure, and the queued retry is dropped.
		helper.addTokenUpdated(retry);
		helper.call(null, SessionState.OPENED, null);
		idle();
		assertEquals(1, ran.size());
		assertEquals(Arrays.asList("getPicture:success", "getPicture:failed"), heard);
		// A failed plain login reports nothing.
		FacebookHelper.curGoal = GoalsEnum.login;
		helper.call(null, SessionState.OPENED, null);
		idle();
		assertEquals(2, heard.size());
		// A token update is a success once the goals match; without a match nothing is heard.
		FacebookHelper.mainGoal = GoalsEnum.uploadPicture;
		helper.call(null, SessionState.OPENED_TOKEN_UPDATED, null);
		idle();
		assertEquals(2, heard.size());
		FacebookHelper.curGoal = GoalsEnum.uploadPicture;
		helper.call(null, SessionState.OPENED_TOKEN_UPDATED, null);
		idle();
		assertEquals("uploadPicture:success", heard.get(2));
		// CLOSED drops the queued retries and the session, and the next OPENED counts as new.
		Session.openActiveSession(Robolectric.buildActivity(Activity.class).get(), true, (Session.StatusCallback) null);
		helper.addTokenUpdated(retry);
		helper.call(null, SessionState.CLOSED, null);
		assertNull(Session.getActiveSession());
		// Both goals are still uploadPicture, so this OPENED is a success, and the retry dropped
		// by CLOSED does not run.
		helper.call(null, SessionState.OPENED, null);
		idle();
		assertEquals(1, ran.size());
		assertEquals("uploadPicture:success", heard.get(3));
	}

	@Test
	public void offlineEmptyAlbumCancelsAndFailedUpload() throws Exception {
		final MainActivity main = AppRunner.start();
		Bitmap before = main.getShareBitmap(null);
		// Offline: both entries say so and nothing starts.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network info the app sees itself as offline; the saved info is restored
		// afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapMenu(main, 0);
		AppRunner.chooseItem(DialogOptions.facebook());
		assertEquals(main.getString(R.string.dialogok_nointernet_message), dialogMessage());
		tapMenu(main, 2);
		AppRunner.chooseItem(DialogOptions.facebook());
		assertEquals(main.getString(R.string.dialogok_nointernet_message), dialogMessage());
		idle();
		// Neither entry started a picker or opened a session.
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		assertNull(Session.getActiveSession());
		shadowOf(cm).setActiveNetworkInfo(online);

		// Back in the friend picker ends picking; the photo stays.
		tapMenu(main, 0);
		AppRunner.chooseItem(DialogOptions.facebook());
		answerPicker(main, openPicker(main, FriendPickerActivity.class), -1);
		idle();
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		// sameAs compares pixels, so the working picture is unchanged.
		assertTrue(before.sameAs(main.getShareBitmap(null)));

		// An empty album says so and picking starts again.
		tapMenu(main, 0);
		AppRunner.chooseItem(DialogOptions.facebook());
		answerPicker(main, openPicker(main, FriendPickerActivity.class), 0);
		// With no photos the picker may finish on its own; answerPicker then only delivers its
		// result.
		answerPicker(main, openPicker(main, PhotoPickerActivity.class), 0);
		assertEquals(main.getString(R.string.no_profile_pics), waitForToast());
		openPicker(main, FriendPickerActivity.class);

		// An upload the service refuses says so.
		FileUtils.writeStringToFile(new File(main.getFilesDir(), "facebook_store.json"), "broken", "UTF-8");
		tapMenu(main, 2);
		AppRunner.chooseItem(DialogOptions.facebook());
		assertEquals(main.getString(R.string.facebook_upload_fail), waitForToast());
	}
}
