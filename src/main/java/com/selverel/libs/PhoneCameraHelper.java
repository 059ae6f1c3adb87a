/*
 * Runs a camera round trip through one cache file, camera.jpg. takePhoto starts the system capture
 * intent with an output Uri that OutputProvider serves from that file. getBitmap, fed every
 * activity result, decodes the file only when the request code matches this helper's. The code
 * depends only on this class and the key, so takePhoto and getBitmap must be called with the same
 * kind of key. decodeFileForIP also works on its own: it downloads web addresses, applies a pixel
 * budget and turns the image upright by its EXIF orientation.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.photofinish.base.utils.MemoryManager;
import com.selverel.utils.FilePaths;
import com.selverel.utils.GalleryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Takes a photo with the phone's camera app into a cache file and decodes it for editing. */
public class PhoneCameraHelper {

	/**
	 * Only the key's class enters the request code, unless the key is itself a Class or a Number.
	 */
	final Object key;

	public PhoneCameraHelper(Object key) {
		this.key = key;
	}

	public static int getRequestCode(Object key) {
		// The same inputs always give the same code, so the code that started the camera is
		// matched again in getBitmap.
		return RequestCodes.nextCode(PhoneCameraHelper.class, key);
	}

	static File getPhotoFile() {
		return new File(FilePaths.getCacheDir(), "camera.jpg");
	}

	/** @return false when no camera app can take the picture */
	public boolean takePhoto(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(activity.getPackageManager()) == null)
			return false;
		File file = getPhotoFile();
		// Deleting first means a photo left from an earlier capture can't pass for this one.
		file.delete();
		// The camera app writes through OutputProvider: a file:// Uri is not handed to other apps.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://" + activity.getPackageName() + ".camera/" + file.getName()));
		// Lets the camera app write through the content Uri without a permission of its own.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, getRequestCode(key));
		return true;
	}

	/** The captured photo within the photo memory budget, or null. */
	public Bitmap getBitmap(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results of other requests, and cancelled captures, give null, so every result can be
		// passed here.
		if (requestCode != getRequestCode(key) || resultCode != Activity.RESULT_OK)
			return null;
		try {
			return decodeFileForIP(getPhotoFile().getPath(), MemoryManager.getPixelCountForPhoto());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes a file (http/https URLs are downloaded into the cache first) as a mutable ARGB_8888
	 * bitmap of at most maxPixelCount pixels, turned upright by its EXIF orientation.
	 */
	public static Bitmap decodeFileForIP(String path, int maxPixelCount) throws IOException {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			// The downloaded file's path replaces the URL, so the decode and the EXIF read below
			// both use the local copy.
			path = GalleryUtils.downloadBitmap("download.jpg", Uri.parse(path), 0, null);
			if (path == null)
				throw new IOException("could not download the photo");
		}
		Bitmap bmp = BitmapUtils.decode(path, Bitmap.Config.ARGB_8888, true, maxPixelCount);
		int degrees = getExifRotation(path);
		if (degrees == 0)
			return bmp;
		Matrix m = new Matrix();
		m.setRotate(degrees);
		RectF r = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		// mapRect gives the rotated bounds. For example, a 400×300 image turned 90° spans x from
		// -300 to 0 and y from 0 to 400. Translating by -left and -top moves that box to the
		// origin, so all of it lands in a 300×400 bitmap.
		m.mapRect(r);
		m.postTranslate(-r.left, -r.top);
		// The mapped rect holds floats that can be slightly off after rotation, so the sizes are
		// rounded.
		Bitmap rotated = Bitmap.createBitmap(Math.round(r.width()), Math.round(r.height()), Bitmap.Config.ARGB_8888);
		new Canvas(rotated).drawBitmap(bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		// The unrotated source is freed at once, so only the rotated copy stays in memory.
		bmp.recycle();
		return rotated;
	}

	/** Clockwise degrees that make the image upright; 0 when it has no EXIF data. */
	static int getExifRotation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Flipped and transposed orientations also give 0, so such images are not turned.
				return 0;
			}
		} catch (IOException e) {
			// An unreadable file counts as upright instead of failing the decode.
			return 0;
		}
	}

	/** Opens the photo file for the camera app (declared in the manifest, authority package + ".camera"). */
	public static class OutputProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every Uri opens the same photo file, in the mode the caller asks for.
			return ParcelFileDescriptor.open(getPhotoFile(), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Only openFile serves data; query, insert, delete and update do nothing.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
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
}
