/*
 * Offers the user a list of photo sources, launches the chosen one, and turns what comes back into
 * a Bitmap handed to a Delegate. The constructor registers the manager with the activity's signal
 * manager, so activity results arrive through onSignal. From there, onActivityResult routes each
 * result by request code to decodeFileForModel, decodeFileForBitmap, the camera helper or the
 * gallery helper. mGettingPhoto is set when an external picker is launched and cleared when any
 * result comes back. Static helpers manage a user_photos folder: they save a model's original
 * bitmap as PNG, look up face points for bundled models in a plist, and send handled exceptions to
 * ACRA.
 */
package com.selverel.photofinish.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.activity.PhotoPickerActivity;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.data.PListParser;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.photofinish.base.utils.DialogOptions;
import com.selverel.photofinish.base.utils.FlurryTracking;
import com.selverel.photofinish.base.utils.MemoryManager;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;
import com.selverel.utils.GalleryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.acra.ACRA;
import org.apache.commons.io.IOUtils;

public class NewPhotoManager implements SignalManager.SignalListener, GalleryUtils.OnFileObtainedListener {

	/**
	 * Model and my-photo picks pass their file path and type; gallery, camera and Facebook picks
	 * pass a null path and Type.NONE.
	 */
	public interface Delegate {
		void onBitmapSelected(NewPhotoManager mgr, Bitmap bmp, String filepath, ModelData.Type type);
		void onAdjustSelected(NewPhotoManager mgr);
		void onBadPhotoSelected(NewPhotoManager mgr);
	}

	private static final String TAG = NewPhotoManager.class.getSimpleName();

	// sub folder within the photofinish saving folder
	private static final String SAVE_DIRECTORY = "user_photos";

	private static final String KEYWORD_MODEL = "model";

	/**
	 * A weak reference, so holding this manager does not keep the activity alive; getActivity
	 * returns null once the activity has been collected.
	 */
	WeakReference<Activity> mActivityRef;
	/**
	 * Created for each camera launch and set back to null after its result is read.
	 */
	PhoneCameraHelper mPhoneCamera;
	/**
	 * True from launching an external picker until any activity result arrives; for the camera it
	 * mirrors what takePhoto returned.
	 */
	boolean mGettingPhoto;


	/**
	 * Codes come from RequestCodes keyed on this instance and an offset, and onActivityResult
	 * compares against them to recognise its own results.
	 */
	private final int PICK_MODEL = RequestCodes.nextCode(this, 0); 
	private final int PICK_MYPHOTO = RequestCodes.nextCode(this, 1);  
	private Delegate delegate;

	/**
	 * Both arguments are required. registerAll subscribes this manager to the activity's signals,
	 * which is the only way onSignal receives activity results.
	 */
	public NewPhotoManager(SignalActivity activity, Delegate del) {
		if (activity == null) {
			throw new NullPointerException("activity cannot be null.");
		}

		if (del == null) {
			throw new NullPointerException("delegate cannot be null.");
		}

		mActivityRef = new WeakReference<Activity>(activity);
		delegate = del;

		activity.getSignals().registerAll(this);
		mGettingPhoto = false;
	}

	private Activity getActivity() {
		return mActivityRef == null ? null : mActivityRef.get();
	}

	/**
	 * Gets the user specific directory for the app.  
	 * Will create if the path doesn't exist.
	 * @return the directory, or null if it is not a valid directory
	 */
	public static File getSaveDirectory() {
		// mkdir creates only the last folder, so if the default directory is missing, or a plain
		// file named user_photos exists, isDirectory fails and null is returned.
		File defaultDir = FilePaths.getDefaultSaveDirectory();
		File saveDir = new File(defaultDir, SAVE_DIRECTORY);
		if (!saveDir.exists()) {
			saveDir.mkdir();
		}
		if (!saveDir.isDirectory()) {
			saveDir = null;
		}
		return saveDir;
	}

	/**
	 * asks which option to select new photo from
	 */
	public void askNewPhotoOption() {
		// Items are built in display order, and the dialog's index maps into this list.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Build up list dynamically, some options removed like facebook if store is Samsung.
		ArrayList<String> arrayBuilder = new ArrayList<String>();
		// My Photo is offered only while saved user photos exist.
		if (containsUserPhoto()) {
			arrayBuilder.add(DialogOptions.myPhoto());
		}
		arrayBuilder.add(DialogOptions.model());
		arrayBuilder.add(DialogOptions.gallery());
		arrayBuilder.add(DialogOptions.camera());
		
		if (AppKeys.getShared().appStore != AppKeys.AppStore.Samsung) {
			arrayBuilder.add(DialogOptions.facebook());
		}
		
		arrayBuilder.add(DialogOptions.adjust());
		arrayBuilder.add(DialogOptions.cancel());

		final String[] items = arrayBuilder.toArray(new String[arrayBuilder.size()]);
		builder.setTitle(R.string.dialog_new_photo_title)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Options are matched by text, not position, because positions shift. For example,
				// with no saved photos and the Samsung store the list is model, gallery, camera,
				// adjust, cancel, so which == 1 is gallery. Cancel matches no branch but is still
				// tracked.
				String str = items[which];
				if (str.equals(DialogOptions.myPhoto())) {
					startMyPhoto();
				} else if (str.equals(DialogOptions.model())) {
					startDefaultModel();
				} else if (str.equals(DialogOptions.gallery())) {
					startGallery();
				} else if (str.equals(DialogOptions.camera())) {
					startCamera();
				} else if (str.equals(DialogOptions.facebook())) {
					startFacebook();
				} else if (str.equals(DialogOptions.adjust())) {
					startAdjust();
				}

				// analytics tracking
				FlurryTracking.newPhotoOptionSelected(str);
			}
		});

		builder.show();
	}


	/**
	 * True only when the save directory exists and holds at least one file accepted by
	 * ImageFilter; a null listing is treated as empty.
	 */
	private boolean containsUserPhoto() {
		boolean present = false;

		File saveDir = getSaveDirectory();
		if (saveDir == null) {
			Log.d(TAG, "Could not find a valid save directory");
		}else {
			File[] paths = saveDir.listFiles(new FilePaths.ImageFilter());
			if (paths != null && paths.length != 0) {
				present = true;
			}
		}

		return present;
	}

	public boolean isGettingPhoto() {
		return mGettingPhoto;
	}


	// helpers for starting a new photo from each of the external sources.
	void startModel() {
		String dirStr = "libs/Models";

		// The picker is told it is browsing bundled models under a relative asset path. It must
		// return a selected_file extra, which the PICK_MODEL branch decodes as Type.SELVEREL.
		Activity c = getActivity();
		Intent intent = new Intent(c, PhotoPickerActivity.class);
		intent.putExtra("is_model_photos", true);
		intent.putExtra("input_directory", dirStr);

		c.startActivityForResult(intent, PICK_MODEL);
		mGettingPhoto = true;
	}

	/**
	 * If the directory is unavailable this only logs: nothing launches, mGettingPhoto stays false
	 * and the delegate is not called.
	 */
	void startMyPhoto() {
		File saveDir = getSaveDirectory();
		if (saveDir == null) {
			Log.d(TAG, "Could not find a valid save directory");
		} else { 
			Activity c = getActivity();
			Intent intent = new Intent(c, PhotoPickerActivity.class);
			intent.putExtra("is_model_photos", false);
			intent.putExtra("input_directory", saveDir.getPath());

			c.startActivityForResult(intent, PICK_MYPHOTO);
			mGettingPhoto = true;
		}
	}

	void startGallery() {
		GalleryUtils.startGalleryIntent(getActivity(), this);
		mGettingPhoto = true;
	}

	void startCamera() {
		mPhoneCamera = new PhoneCameraHelper(this);
		mGettingPhoto = mPhoneCamera.takePhoto(getActivity());
	}

	void startFacebook() {
		// Without a connection only a dialog is shown; the picker is not launched and
		// mGettingPhoto is unchanged.
		if (!DeviceInfo.isInternetConnected()) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_nointernet_title, R.string.dialogok_nointernet_message);
		} else {
			FacebookHelper.getPicture(getActivity());
			mGettingPhoto = true;
		}
	}
	
	void startAdjust() {
		// Adjust needs no external source, so the delegate is told straight away and no activity
		// result follows.
		delegate.onAdjustSelected(this);
	}

	public void startDefaultModel() {
		// Decodes the bundled model at once, with no picker. As Type.SELVEREL, a failure here
		// throws instead of reporting a bad photo.
		decodeFileForModel("asset://libs/Models/newModel.jpg", ModelData.Type.SELVEREL);
	}

	// receive signals from other activities
	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {
		// Only onActivityResult signals are handled, with params in the order request code, result
		// code, Intent.
		if (signalName.equals("onActivityResult")) {
			int requestCode = SignalManager.toInt(params[0]);
			int resultCode = SignalManager.toInt(params[1]);
			Intent data = (Intent)params[2];

			onActivityResult(requestCode, resultCode, data);
		}
	}


	public static boolean isInternetRequired(String filePath){
		return filePath.contains("http://") || filePath.contains("https://") || filePath.contains("ftp://");
	}

	/**
	 * Used for gallery and Facebook results. An empty path, or a remote path while offline, shows
	 * a dialog and reports a bad photo without decoding.
	 */
	private void decodeFileForBitmap(String filePath) {

		if (TextUtils.isEmpty(filePath)) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
			handleBadPhotoSelected();

		} else if (isInternetRequired(filePath) && !DeviceInfo.isInternetConnected()) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_needinternet_photo_title, R.string.dialogok_needinternet_photo_message);
			handleBadPhotoSelected();

		} else {
			Bitmap galleryBmp = null;
			try {
				int pxCount = MemoryManager.getPixelCountForPhoto();
				// Decoding is capped at the pixel count MemoryManager allows, to limit memory use.
				galleryBmp = PhoneCameraHelper.decodeFileForIP(filePath, pxCount);

			} catch (IOException e) {
				// The bitmap stays null here, so after this dialog the check below still reports a
				// bad photo.
				DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
				reportHandledSilentException(e);

			} catch (OutOfMemoryError e) {
				// Out of memory: warn the user, report the error, shrink memory use and record the
				// event, then fall through to the bad-photo report.
				DialogUtils.showOk(getActivity(), R.string.dialogok_nomem_photo_title, R.string.dialogok_nomem_photo_message);
				reportHandledSilentException(e);
				MemoryManager.reduceForLowMemory();
				MemoryManager.onOutOfMemoryDetected(true);
			}

			if (galleryBmp == null) {
				handleBadPhotoSelected();
			} else {
				delegate.onBitmapSelected(this, galleryBmp, null, ModelData.Type.NONE);
			}
		}

	}

	/**
	 * Decodes as ARGB_8888. On the first OutOfMemoryError it frees memory and retries once with a
	 * smaller pixel limit.
	 */
	private void decodeFileForModel(String filePath, ModelData.Type type) {
		Bitmap modelBmp = null;
		IOException decodeError = null;
		int pixelCount = MemoryManager.getPixelCountForPhoto();
		try {
			modelBmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, true, pixelCount);
		} catch (IOException e) {
			decodeError = e;
		} catch (OutOfMemoryError e) {
			modelBmp = null;
			MemoryManager.reduceForLowMemory();
			MemoryManager.onOutOfMemoryDetected(true);
			// A positive limit is halved, for example 4000000 becomes 2000000; a negative value is
			// doubled instead, for example -1 becomes -2.
			pixelCount = pixelCount < 0 ? pixelCount*2 : pixelCount/2;
			try {
				modelBmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, true, pixelCount);
			} catch (IOException e1) {
				decodeError = e1;
			} catch (OutOfMemoryError e1) {
				modelBmp = null;
				MemoryManager.onOutOfMemoryDetected(true);

				// A second failure for a bundled model is rethrown with the path and memory info
				// in the message; other types fall through to the bad-photo report.
				if (type.equals(ModelData.Type.SELVEREL)) {
					StringBuilder msg = new StringBuilder();
					msg.append("MDFC - ").append("Device out of memory. ").append("Failed to decode model image.");
					msg.append(filePath).append(" ").append(MemoryManager.getMemoryInfo());
					throw new OutOfMemoryError(msg.toString());
				}
			}
		}

		if (modelBmp == null) {
			// A null bitmap here means an IOException (kept as the cause) or memory ran out twice.
			if (type.equals(ModelData.Type.SELVEREL)) {
				// The cause is null when decode returned null without throwing.
				throw new RuntimeException("Could not load model image: " + filePath, decodeError);
			} else {
				handleBadPhotoSelected();
			}
		} else {
			delegate.onBitmapSelected(this, modelBmp, filePath, type);
		}
	}

	// handle the activity result.
	void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cleared first, even for request codes this manager does not own.
		mGettingPhoto = false;
		boolean ownThisRequest = false;


		// check each of the possible requests to see if that's what this is for

		if (requestCode == PICK_MYPHOTO) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for MyPhoto.");
			if (resultCode == Activity.RESULT_OK) {
				// On RESULT_OK the Intent is read without a null check, so the picker must return
				// one carrying selected_file.
				String selectedFile = data.getStringExtra("selected_file");
				decodeFileForModel(selectedFile, ModelData.Type.USER);
				return;
			}
		}

		if (requestCode == PICK_MODEL) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for Model.");
			if (resultCode == Activity.RESULT_OK) {
				String selectedFile = data.getStringExtra("selected_file");
				decodeFileForModel(selectedFile, ModelData.Type.SELVEREL);
				return;
			}
		}

		if (requestCode == PhoneCameraHelper.getRequestCode(this)) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for camera.");
			if (resultCode == Activity.RESULT_OK) {
				// The helper is rebuilt if it is missing so the result can still be read, then
				// cleared so the next launch starts fresh.
				if (mPhoneCamera == null) {
					mPhoneCamera = new PhoneCameraHelper(this);
				}
				Bitmap cameraBmp = mPhoneCamera.getBitmap(getActivity(), requestCode, resultCode, data);
				mPhoneCamera = null;
				if (cameraBmp != null) {
					delegate.onBitmapSelected(this, cameraBmp, null, ModelData.Type.NONE);
					return;
				} else {
					// After this dialog, control falls through to the final bad-photo report.
					DialogUtils.showOk(getActivity(), R.string.dialogok_camera_fail_title, R.string.dialogok_camera_fail_message);
				}
			}
		}

		// A new GalleryUtils resolves the chosen item and calls back OnFileObtained, which decodes
		// the file asynchronously from this method's point of view.
		if (requestCode == GalleryUtils.getRequestCode(getActivity(), this)) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for gallery.");
			if (resultCode == Activity.RESULT_OK) {
				GalleryUtils gallery = new GalleryUtils(getActivity(), this);
				gallery.start(requestCode, resultCode, data, this);
				return;
			}
		}

		if (requestCode == FacebookHelper.REQUEST_PHOTO_PICKER) {
			ownThisRequest = true;
			Log.d(TAG, "Request code is for facebook.");
			if (resultCode == Activity.RESULT_OK) {
				// The data string can be a remote URL, which is why decodeFileForBitmap checks for
				// a connection.
				String fileName = data.getDataString();
				decodeFileForBitmap(fileName);					
				return;
			}
		}

		// a request of ours that produced no photo
		if (ownThisRequest) {
			handleBadPhotoSelected();
		}
	}

	// callback when the gallery has obtained the picture, we're notified with the filepath.
	@Override
	public void OnFileObtained(String fileName) {
		decodeFileForBitmap(fileName);
	}


	private void handleBadPhotoSelected() {
		delegate.onBadPhotoSelected(this);
	}

	/**
	 * Returns false for null model data or an empty bitmap path. Otherwise it searches
	 * models.plist for the row whose first element equals the path's base name, ignoring case, and
	 * loads face points from that row; if nothing matches, index -1 is passed to load.
	 */
	public static boolean loadSelverelModel(ModelData modelData) {
		boolean loaded = false;
		if (modelData != null) {
			String bmpPath = modelData.getBitmapPath();
			
			if (TextUtils.isEmpty(bmpPath)) {
				Log.e(TAG, "Could not find bitmap path for selverel model");
			} else {
				
				// get filename from the bitmap path
				String bmpFilename = FilePaths.getBaseName(bmpPath);

				// recover facepoints from models.plist file
				String plistPath = "asset://libs/Models/models.plist";
				ArrayList<Object> dataArray = PListParser.parseToArray(plistPath);

				// Each plist entry is cast to a list whose first element is compared as a
				// filename.
				int N = dataArray.size();
				int modelIndex = -1;
				ArrayList<Object> data;
				
				for (int i = 0; i < N; ++i) {
					data = (ArrayList<Object>)dataArray.get(i);
					String dataFilename = data.get(0).toString();
					if (dataFilename.equalsIgnoreCase(bmpFilename)) {
						modelIndex = i;
						break;
					}
				}
				
				loaded = modelData.getFacePoints().load(plistPath, modelIndex);
			}
		}
		return loaded;
	}

	public static boolean loadUserModel(ModelData modelData) {
		File saveDir = getSaveDirectory();
		boolean loaded = false;
		
		if (modelData != null && saveDir != null && saveDir.isDirectory()) {
			String bmpFilename = modelData.getBitmapPath();
			if (TextUtils.isEmpty(bmpFilename)) {
				Log.e(TAG, "Could not find bitmap path for user model");
			} else {
				// remove the extension
				FilePaths.removeExtension(bmpFilename);
			}
		}
		
		return loaded;
	}

	public static void reportHandledSilentException(Throwable e) {
		// this tells ACRA it is ok to log the report
		ACRA.getErrorReporter().putCustomData("handled", "true");
		// this forces ACRA to log the exception without killing the app
		ACRA.getErrorReporter().handleSilentException(e);
		// turns off ok to log report
		ACRA.getErrorReporter().removeCustomData("handled");  
	}
	// returns true if we were able to save it
	public static boolean saveUserModel(ModelData modelData) {
		// Uses the user_photos directory and the keyword "model" for new filenames.
		return saveUserModel(modelData, getSaveDirectory(), KEYWORD_MODEL);
	}
	
	/**
	 * For a new model (empty path), it picks the next free name for the keyword and writes the
	 * original bitmap as PNG. For a saved model, it only checks that the matching .png is still in
	 * saveDir. On success the absolute path is stored, so later calls take the second branch; on
	 * failure the file is deleted.
	 */
	public static boolean saveUserModel(ModelData modelData, File saveDir, String keyword) {
		
		// if not already saved or deleted, then save the model data
		boolean success = false;
		if (modelData != null && saveDir != null && saveDir.isDirectory()
				&& !TextUtils.isEmpty(keyword)) {
			// Starts true so the saved-model branch only has to clear it when the file is missing.
			success = true;
			File bmpFile;
			String bmpPath = modelData.getBitmapPath();
			if (TextUtils.isEmpty(bmpPath)) {
				// data has not yet been saved, get new filename and save it
				String filenameNoExt = FilePaths.getNextAvailableFilename(saveDir, keyword);
				String bmpFilename = filenameNoExt + ".png";
				bmpFile = new File(saveDir, bmpFilename);
				success = saveBitmap(modelData.getOriginalBitmap(), bmpFile);
				if (!success) {
					Log.e(TAG, "Failed to save original bitmap");
				}
			} else {
				String filenameNoExt = FilePaths.removeExtension(FilePaths.getBaseName(bmpPath));
				String bmpFilename = filenameNoExt + ".png";
				bmpFile = new File(saveDir, bmpFilename);
				// if data was previously saved, bitmap file needs to still be there.
				if (!bmpFile.isFile()) {
					Log.e(TAG, "Model data was previously saved but could not find bitmap file. (user deleted the phone?)");
					success = false;
				}
			}

			// report attempt to save user model data
			if (success) {
				Log.d(TAG, "Successfully saved user model");
				
				// set the file path with attached id (or filename).
				bmpPath = bmpFile.getAbsolutePath();
				modelData.setBitmapPath(bmpPath);
			} else {
				Log.d(TAG, "Something went wrong during saving. The files are suspected to be in unstable state. Deleting all.");
				// In the new-model branch this removes a partly written PNG; in the saved-model
				// branch the file is already absent.
				bmpFile.delete();
			}
		}
		return success;
	}


	/**
	 * Returns false for null arguments or any write failure, but throws for ALPHA_8 bitmaps. PNG
	 * is lossless, so the quality of 100 has no effect.
	 */
	public static boolean saveBitmap(Bitmap bmp, File bmpFile) {
		boolean success = false;

		if (bmp != null && bmpFile != null) {

			if (bmp.getConfig()==Bitmap.Config.ALPHA_8) {
				throw new RuntimeException("saveBitmap does not support ALPHA_8 config");
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(bmpFile);
				success = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (FileNotFoundException e) { 
				e.printStackTrace();
			} catch (IOException e) { 
				e.printStackTrace();
			} finally {
				// After a successful explicit close this second close does nothing; it matters
				// when an exception skipped the close above.
				IOUtils.closeQuietly(fos); // ensure stream is closed
			}
		}
		return success;
	}

}
