/*
 * Robolectric tests of getting a new photo from the Photo menu. They cover the default model,
 * saved user photos, gallery picks by file or content Uri, bad, empty and cancelled picks, camera
 * captures, a web address without a network, and a result that reaches a recreated activity. The
 * helpers register a fake picker app in the package manager, open the Photo dialog and click an
 * item by label, and write a 400x500 JPEG with a skin-coloured block. Because of that block, a
 * decoded result can be checked by its centre pixel alone. FaceDetectionTest reuses SKIN, addApp
 * and choose.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.selverel.activity.PhotoPickerActivity;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.GalleryUtils;

/** Photo > Model, Gallery and Camera, and a restart while picking, from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoTest {

	/**
	 * Shared with FaceDetectionTest, which paints its faces in this colour.
	 */
	static final int SKIN = Color.rgb(220, 170, 140);

	/** A 400x500 photo, skin-coloured in the middle, written as a JPEG. */
	static File photo(Context c, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(30, 60, 120));
		Paint skin = new Paint();
		skin.setColor(SKIN);
		// The block spans 100 to 300 across and 100 to 380 down, so it covers the centre pixel
		// (200, 250).
		new Canvas(b).drawRect(100, 100, 300, 380, skin);
		File f = new File(c.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 95 shifts colours slightly, which is why results are compared with near
		// rather than by equality.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f;
	}

	/** Installs an app that answers the action (and type), as a phone's gallery or camera does. */
	static void addApp(Activity a, String action, String type) throws Exception {
		// The component name is derived from the action, so a gallery app and a camera app can
		// both be registered without clashing.
		ComponentName cn = new ComponentName("app." + action, "app.Picker");
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents sent by startActivity match only filters that include CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null)
			filter.addDataType(type);
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(cn);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	/** Taps Photo and returns the labels listed; then taps the one given (if any). */
	static ArrayList<String> choose(MainActivity a, String label) {
		// The first child of the main menu is the Photo button.
		a.mMenuMain.getChildAt(0).performClick();
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i).toString());
		// With a null label the dialog is left open and only its items are listed.
		if (label != null)
			shadowOf(list).performItemClick(items.indexOf(label));
		return items;
	}

	static int center(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * The absolute differences of the three channels are summed and alpha is ignored; for example,
	 * (220,170,140) against (215,172,138) sums to 9, which counts as near.
	 */
	static boolean near(int c1, int c2) {
		return Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2))
				+ Math.abs(Color.blue(c1) - Color.blue(c2)) < 30;
	}

	static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void photoMenuListsOptionsAndModelReloadsDefault() throws Exception {
		MainActivity a = AppRunner.start();
		Bitmap model = BitmapUtils.decode("asset://libs/Models/newModel.jpg", Bitmap.Config.ARGB_8888, false, -1);
		// Blackening the working bitmap first makes the Model reload visible at its centre pixel.
		a.mCurrentModel.getWorkingBitmap().eraseColor(Color.BLACK);

		assertEquals(Arrays.asList("Model", "Gallery", "Camera", "Facebook", "Adjust", "Cancel"), choose(a, "Model"));
		assertEquals(center(model), center(a.mCurrentModel.getWorkingBitmap()));
		assertEquals(model.getWidth(), a.mCurrentModel.getWorkingBitmap().getWidth());
		assertTrue(a.mMenuTool.getChildAt(MainActivity.Tool.PERFECT.ordinal()).isSelected());

		// AppKeys is a shared object, so the store is restored in finally to keep the other tests
		// on GooglePlay.
		AppKeys.getShared().appStore = AppKeys.AppStore.Samsung;
		try {
			assertFalse(choose(a, null).contains("Facebook"));
		} finally {
			AppKeys.getShared().appStore = AppKeys.AppStore.GooglePlay;
		}

		// a saved user photo adds My Photo, which opens the picker on the saved photos
		File dir = NewPhotoManager.getSaveDirectory();
		// A photo placed in the save directory is what makes My Photo appear at the top of the
		// list.
		assertTrue(photo(a, "model1.jpg").renameTo(new File(dir, "model1.jpg")));
		assertEquals("My Photo", choose(a, "My Photo").get(0));
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		// The default of true means that reading false proves the extra was set to false.
		assertFalse(picker.getBooleanExtra("is_model_photos", true));
		assertEquals(dir.getPath(), picker.getStringExtra("input_directory"));
	}

	@Test
	public void galleryPickIsDecodedAndAdjusted() throws Exception {
		MainActivity a = AppRunner.start();
		addApp(a, Intent.ACTION_GET_CONTENT, "image/*");
		choose(a, "Gallery");
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals(GalleryUtils.getRequestCode(a, a.mNewPhotoManager), started.requestCode);
		// The support library's activities accept only request codes that fit in the lower 16
		// bits.
		assertEquals(0, started.requestCode & 0xffff0000);

		File f = photo(a, "pick.jpg");
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		AppRunner.waitForAdjust(a);
		Bitmap shown = a.mCurrentModel.getWorkingBitmap();
		assertEquals(400, shown.getWidth());
		assertTrue(near(SKIN, center(shown)));
	}

	/** A provider that answers only a photo's name and size, with no file-path column. */
	public static class NamedProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			cursor.addRow(new Object[] { "photo.jpg", 1 });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryContentUriAndBadPicks() throws Exception {
		final MainActivity a = AppRunner.start();
		addApp(a, Intent.ACTION_GET_CONTENT, "image/*");
		Bitmap model = a.mCurrentModel.getWorkingBitmap();

		// a content:// pick the MediaStore does not know is copied into the cache and decoded
		Uri content = Uri.parse("content://media.stand.in/images/7");
		byte[] jpeg = org.apache.commons.io.FileUtils.readFileToByteArray(photo(a, "c.jpg"));
		// The resolver serves these bytes for the Uri, so nothing is read from disk.
		shadowOf(a.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(jpeg));
		choose(a, "Gallery");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(content));
		AppRunner.waitForAdjust(a);
		assertTrue(near(SKIN, center(a.mCurrentModel.getWorkingBitmap())));
		// Back leaves the adjust screen, and the current bitmap becomes the baseline for the next
		// pick.
		a.onBackPressed();
		model = a.mCurrentModel.getWorkingBitmap();

		// a provider with no file-path column (as a FileProvider has): the stream is copied too
		Uri named = Uri.parse("content://named.stand.in/photos/8");
		// Queries to this authority now reach NamedProvider, which has no file-path column.
		Robolectric.setupContentProvider(NamedProvider.class, "named.stand.in");
		// A new stream is registered because the earlier one has already been read to its end.
		shadowOf(a.getContentResolver()).registerInputStream(named, new ByteArrayInputStream(jpeg));
		choose(a, "Gallery");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(named));
		AppRunner.waitForAdjust(a);
		// Checking identity proves a new bitmap was decoded rather than the last one kept.
		assertTrue(model != a.mCurrentModel.getWorkingBitmap());
		assertTrue(near(SKIN, center(a.mCurrentModel.getWorkingBitmap())));
		a.onBackPressed();
		model = a.mCurrentModel.getWorkingBitmap();

		// not an image: the bad-photo dialog, the photo stays
		File bad = new File(a.getCacheDir(), "bad.jpg");
		org.apache.commons.io.FileUtils.writeStringToFile(bad, "no image", "UTF-8");
		choose(a, "Gallery");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(bad)));
		assertEquals("Photo", latestDialogTitle());
		assertTrue(model == a.mCurrentModel.getWorkingBitmap());

		// an empty pick (no Uri) says so too; a cancelled one shows nothing
		choose(a, "Gallery");
		// Resetting first stops a dialog from an earlier step from satisfying the next assertion.
		ShadowAlertDialog.reset();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals("Photo", latestDialogTitle());
		choose(a, "Gallery");
		ShadowAlertDialog.reset();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A cancelled pick must also end the pending request, or the manager would stay waiting.
		assertFalse(a.mNewPhotoManager.isGettingPhoto());
		assertTrue(model == a.mCurrentModel.getWorkingBitmap());

		// a web photo needs the internet check to pass first
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the internet check fail.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The address is handed to the manager directly, bypassing the menu.
		a.mNewPhotoManager.OnFileObtained("http://127.0.0.1:9/photo.jpg");
		assertEquals("No internet", latestDialogTitle());
		assertTrue(model == a.mCurrentModel.getWorkingBitmap());
	}

	@Test
	public void cameraPhotoIsAdjustedAndFailedCaptureSaysSo() throws Exception {
		MainActivity a = AppRunner.start();
		choose(a, "Camera");
		// With no camera app installed, nothing starts and the manager is not left waiting for a
		// result.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertFalse(a.mNewPhotoManager.isGettingPhoto());

		addApp(a, MediaStore.ACTION_IMAGE_CAPTURE, null);
		choose(a, "Camera");
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(0, started.requestCode & 0xffff0000);
		// the camera app writes the photo where it was asked to
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.io.OutputStream out = a.getContentResolver().openOutputStream(output);
		org.apache.commons.io.FileUtils.copyFile(photo(a, "shot.jpg"), out);
		out.close();
		// Camera apps given an output Uri return no data, so the photo must be read back from that
		// Uri.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		AppRunner.waitForAdjust(a);
		Bitmap shot = a.mCurrentModel.getWorkingBitmap();
		assertEquals(400, shot.getWidth());
		assertTrue(near(SKIN, center(shot)));
		a.onBackPressed();

		// the camera came back without a photo
		choose(a, "Camera");
		started = shadowOf(a).getNextStartedActivityForResult();
		// Nothing is written to this capture's output, so the app reports it through the Camera
		// dialog and keeps the earlier shot.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("Camera", latestDialogTitle());
		assertTrue(shot == a.mCurrentModel.getWorkingBitmap());
	}

	@Test
	public void restartWhilePickingShowsLoadingAndReplaysResult() throws Exception {
		MainActivity a = AppRunner.start();
		addApp(a, Intent.ACTION_GET_CONTENT, "image/*");
		choose(a, "Gallery");
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Bundle state = new Bundle();
		// The state is saved while the gallery pick is still pending, as happens when the system
		// destroys the activity.
		a.onSaveInstanceState(state);

		// the system recreates the activity and hands it the result before init() has run
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class)
				.create(state).start().restoreInstanceState(state).postCreate(state);
		final MainActivity again = ctl.get();
		assertFalse(again.mActivityReady);
		Intent result = new Intent().setData(Uri.fromFile(photo(a, "late.jpg")));
		// The result arrives before resume, so it must be kept and handled once the activity is
		// ready.
		shadowOf(again).callOnActivityResult(started.requestCode, Activity.RESULT_OK, result);
		ctl.resume().visible();

		// While the kept result loads, the logo view shows the loading image rather than the plain
		// logo.
		Bitmap logo = Bitmap.createBitmap(again.mLogoView.getWidth(), again.mLogoView.getHeight(), Bitmap.Config.ARGB_8888);
		again.mLogoView.draw(new Canvas(logo));
		Bitmap loading = BitmapUtils.decode("asset://libs/Others/loading.png", Bitmap.Config.ARGB_8888, false, -1);
		Bitmap plain = BitmapUtils.decode("asset://libs/Others/logo.png", Bitmap.Config.ARGB_8888, false, -1);
		assertTrue(near(center(loading), center(logo)));
		assertNotEquals(center(plain), center(logo));

		AppRunner.waitForAdjust(again);
		assertEquals(400, again.mCurrentModel.getWorkingBitmap().getWidth());
		// The replayed photo opens adjustment at its first step.
		assertEquals("Place the dots on the left eye and brow",
				((TextView) again.findViewById(R.id.adjust_step_label)).getText().toString());
	}

	/** A fragment that keeps the request code of the result it gets. */
	public static class ResultFragment extends Fragment {
		int requestCode;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
		}
	}

	@Test
	public void aFragmentsRequestGetsItsResult() {
		SignalActivity activity = Robolectric.buildActivity(SignalActivity.class).setup().get();
		ResultFragment fragment = new ResultFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		// The support library adds the fragment's index to the upper bits of its request code;
		// getting back exactly 7 shows that SignalActivity routes the result to the fragment with
		// those bits removed.
		fragment.startActivityForResult(pick, 7);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals(7, fragment.requestCode);
	}
}
