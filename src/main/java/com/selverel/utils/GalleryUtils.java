/*
 * Lets the user pick an image through a system picker and turns the returned result into a
 * readable local file path for a listener. The owner starts the picker with startGalleryIntent,
 * then passes the activity result to start, which keeps the listener and calls fromGallery.
 * fromGallery first tries the resolved path directly, then the content resolver's columns, and
 * otherwise copies the content into the cache on a worker thread while a cancelable progress
 * dialog is shown. Worker results are posted back through the handler, and failures reach the
 * OnFailedListener and the file listener, which then gets null.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.selverel.libs.RequestCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GalleryUtils {
	static final String TAG = GalleryUtils.class.getSimpleName();

	public static interface OnFileDownloadCompleteListener {
		void onFileDownloadComplete(String path);
		void onFileDownloadFailed(Uri url);
	}

	public interface OnFailedListener {
		void onFailed(GalleryUtils galleryUtils);
	}

	public interface OnFileObtainedListener {
		void OnFileObtained(String filePath);
	}

	Activity activity;
	OnFailedListener mOnFailed;
	public int REQUEST_GALLERY = RequestCodes.nextCode(this);
	Intent intent;
	OnFileObtainedListener mFileObtained;
	/**
	 * Bound to the looper of the thread that constructs this object; worker threads deliver
	 * results through it.
	 */
	Handler handler = new Handler();
	ProgressDialog progressDialog;
	public boolean showToast = true;

	public GalleryUtils(Activity act, Object obj) {
		activity = act;
		// Replaces the initializer's code with the one startGalleryIntent computes for the same
		// activity and object, so both sides must pass the same pair.
		REQUEST_GALLERY = getRequestCode(act,obj);
	}
	
	public static int getRequestCode(Activity act, Object obj) {
		// When the activity is itself the owner, the code is keyed on the class and owner only;
		// otherwise on the class, activity and owner.
		return act==obj ? RequestCodes.nextCode(GalleryUtils.class, obj) : RequestCodes.nextCode(GalleryUtils.class, act, obj);
	}

	public static void startGalleryIntent(Activity activity, Object obj) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		int count = DeviceInfo.count(intent);
		if (count == 0) {
			DialogUtils.makeToast("Oh no! You don't have a gallery app");
		} else {
			// One matching app is launched directly; more than one is wrapped in a chooser titled
			// with select_picture.
			if (count > 1) {
				intent = Intent.createChooser(intent, activity.getString(R.string.select_picture));
			}
			activity.startActivityForResult(intent, getRequestCode(activity, obj));
		}
	}

	public void start(int requestCode, int resultCode, Intent intent, OnFileObtainedListener listener) {
		// Results that are not RESULT_OK, or carry another request code, are ignored and leave the
		// stored listener unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_GALLERY) {
				mFileObtained = listener;
				this.intent = intent;
				fromGallery(intent);
			}
		}
	}

	void showLoading(final Runnable onCancel) {
		// Only one dialog may exist at a time, so dismissLoading must run before the next call.
		if (progressDialog != null) {
			throw new RuntimeException("progress dialog should be null");
		}
		Context context = AppKeys.getContext();

		// The dialog is cancelable only when a cancel action is given.
		progressDialog = ProgressDialog.show(activity, "", context.getString(R.string.loading), true, onCancel != null, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onCancel.run();
			}
		});
	}

	void dismissLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	void pickedFile(String file) {
		dismissLoading();
		// Requires mFileObtained, which start sets before fromGallery runs.
		mFileObtained.OnFileObtained(file);
	}

	void pickedFileThreaded(final String file) {
		// Moves the dialog dismissal and the listener call from the worker thread onto the
		// handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				pickedFile(file);
			}
		});
	}

	public void setOnFailedListener(OnFailedListener l) {
		mOnFailed = l;
	}

	public void onFailed() {
		if (mOnFailed != null) {
			mOnFailed.onFailed(this);
		}
		if (mFileObtained != null) {
			mFileObtained.OnFileObtained(null);
		}
	}

	public static Uri alternativePicasaUri(Uri selectedImage) {
		if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
			return Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		} else {
			return Uri.parse(selectedImage.toString().replace("com.google.android.gallery3d", "com.android.gallery3d"));
		}
	}

	public static Uri getMainUri(Intent intent) {
		Uri selectedImage;
		// Tries getData first, then EXTRA_STREAM as a single Uri or the first element of a List; a
		// null intent, no extras or another type gives null.
		if (intent == null) {
			selectedImage=null;
		} else {
			selectedImage = intent.getData();
			if (selectedImage == null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Object object = bundle.get(Intent.EXTRA_STREAM);
					try {
						if (object instanceof Uri) {
							selectedImage = (Uri) object;
						} else if (object instanceof List) {
							selectedImage = (Uri) ((List) object).get(0);
						}
					} catch (ClassCastException e) {
					}
				}
			}
		}
		return selectedImage;
	}

	void fromGallery(final Intent intent) {
		Context context = AppKeys.getContext();
		final Uri selectedImage = getMainUri(intent);
		if (selectedImage == null) {
			if (showToast)
				DialogUtils.makeToast("error getting file");
			onFailed();
		} else {
			final String selectedImagePath = FilePaths.pathFromURI(selectedImage, activity);
			// Opening and closing a stream checks that the path is readable; if it is, the path is
			// delivered at once without copying.
			try {
				FileInputStream fileInputStream = new FileInputStream(selectedImagePath);
				fileInputStream.close();
				pickedFile(selectedImagePath);
				return;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

			String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
			Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// For both gallery3d authorities the file is downloaded if a DISPLAY_NAME column
				// exists; without it the code falls through to the generic download below.
				if (selectedImage.toString().startsWith("content://com.google.android.gallery3d") || selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
					columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					if (columnIndex != -1) {
						// start thread to get remote file
						final Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								getBitmap("image_file_name.jpg", selectedImage);
							}
						});

						// Cancelling interrupts the worker, but downloadBitmap checks the
						// interrupt flag only before it opens the streams, so a copy already under
						// way still finishes.
						showLoading(new Runnable() {
							@Override
							public void run() {
								thread.interrupt();
								dismissLoading();
							}
						});

						// The dialog is shown before the worker starts, so the posted result's
						// dismissLoading finds it.
						thread.start();
						cursor.close();
						return;
					}
				} else {
					// A DATA path is fed back into fromGallery as a new intent, so it goes through
					// the readability check again.
					final String filePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
					cursor.close();
					cursor = null;
					if (filePath != null) {
						Intent recursiveIntent = new Intent();
						recursiveIntent.setData(Uri.parse(filePath));
						fromGallery(recursiveIntent);
						return;
					}
				}
				// Only the gallery3d case without DISPLAY_NAME still holds an open cursor here.
				if (cursor != null) {
					cursor.close();
				}
			}

            if (selectedImage != null && selectedImage.toString().length() > 0) {
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						getBitmap("image_file_name.jpg", selectedImage);
					}
				});

				showLoading(new Runnable() {
					@Override
					public void run() {
						thread.interrupt();
						dismissLoading();
					}
				});

				thread.start();
			} else {
				pickedFile(null);
			}
		}
	}

	/**
	 * download the file from a Uri
	 * You should do this on a background thread, not the ui thread
	 * @param filename filename to save as
	 * @param url uri of the remote file
	 * @param onComplete callback
	 * @return downloaded file path, or null, same as the callback
	 */
	public static String downloadBitmap(String filename, Uri url, int retry, OnFileDownloadCompleteListener onComplete) {
		// Failures reach onComplete as a null path; this method never calls onFileDownloadFailed.
		String filePath = null;
		if (retry<0) {
			throw new IndexOutOfBoundsException("retry is negative? " + retry);
		}
		File cacheDir = FilePaths.getCacheDir();
		Context context = AppKeys.getContext();
		Thread curThread = Thread.currentThread();
		// An interrupted thread reports null without touching the network or cache.
		if (curThread.isInterrupted()) {
			if (onComplete!=null) {
				onComplete.onFileDownloadComplete(null);
			}
		} else {

			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			// The same name overwrites the previous cache file on each call.
			final File f = new File(cacheDir, filename);

			InputStream is = null;
			OutputStream os = null;
			try {
				String urlStr = url.toString();
				// Schemes other than http and https are read through the content resolver.
				if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
					is = context.getContentResolver().openInputStream(url);
				} else {
					is = new URL(url.toString()).openStream();
				}
				os = new FileOutputStream(f);
				IOUtils.copy(is, os);
				os.close();
				is.close();
				// Set only after both streams close without error.
				filePath = f.getAbsolutePath();
			} catch (FileNotFoundException e) {
				Log.d(TAG, "File not found " + url.toString());
				// With retry 3, a missing file is tried once more under the other gallery3d
				// authority with retry 0; if that also fails, it reports null.
				if (retry>0) {
					Uri uri = alternativePicasaUri(url);
					if (uri!=null) {
						// Each recursive call reports through onComplete itself and returns
						// directly, so the callback fires once.
						filePath = downloadBitmap(filename, uri, 0, onComplete);
						return filePath;
					} else {
						filePath = downloadBitmap(filename, uri, retry/2, onComplete);
						return filePath;
					}
				} else {
					// if no more retries, file is not found :(
				}
			} catch (MalformedURLException e) {
				Log.d(TAG, "Malformed url " + url.toString());
			} catch (IOException e) {
				if (retry>0) {
					// Other I/O errors retry the same URI, so retry 3 allows up to four attempts.
					filePath = downloadBitmap(filename, url, retry-1, onComplete);
					return filePath;
				}
			} finally {
				// A failed copy closes its streams too.
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(is);
			}
			if (onComplete!=null) {
				onComplete.onFileDownloadComplete(filePath);
			}
		}
		return filePath;
	}

	private String getBitmap(String filename, Uri url) {
		return downloadBitmap(filename, url, 3, new OnFileDownloadCompleteListener() {
			@Override
			public void onFileDownloadComplete(String path) {
				// The path arrives on the worker thread and is posted onto the handler.
				pickedFileThreaded(path);
			}

			@Override
			public void onFileDownloadFailed(Uri url) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onFailed();
					}
				});
			}
		});
	}
}
