/*
 * Path and folder helpers over java.io.File and the application context from AppKeys. Name
 * handling looks only at the text after the last '/', so getExtension, removeExtension and
 * ImageFilter agree on what an extension is. getNextAvailableFilename compares names with their
 * extensions removed. The folder getters fall back to internal storage when the external folder is
 * null.
 */
package com.selverel.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

public class FilePaths {

	/** Accepts JPEG and PNG files. */
	public static class ImageFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String ext = getExtension(file.getName()).toLowerCase();
			// Lowercasing lets IMG.JPG and a.Png through; isFile keeps out a folder with an
			// image-like name.
			return file.isFile() && (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png"));
		}
	}

	/** The app's own folder on external storage (internal files folder when none is mounted). */
	public static File getDefaultSaveDirectory() {
		Context context = AppKeys.getContext();
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		// Makes the folder if needed before returning it; the result of mkdirs is not checked.
		dir.mkdirs();
		return dir;
	}

	/** External cache, so other apps can read shared files; the internal cache as a fallback. */
	public static File getCacheDir() {
		Context context = AppKeys.getContext();
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}

	/** Extension without the dot, "" if the last path segment has none. */
	public static String getExtension(String path) {
		String name = getBaseName(path);
		// lastIndexOf makes a.tar.gz give "gz", and a name like .hidden gives "hidden".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** Last path segment, extension included. */
	public static String getBaseName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String removeExtension(String path) {
		int dot = path.lastIndexOf('.');
		// The dot must come after the last slash, so dir.v2/file stays whole while dir/file.jpg
		// loses ".jpg".
		return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
	}

	/** First of keyword1, keyword2, ... that no file in dir uses, whatever its extension. */
	public static String getNextAvailableFilename(File dir, String keyword) {
		HashSet<String> used = new HashSet<String>();
		String[] names = dir.list();
		if (names != null)
			for (String name : names)
				used.add(removeExtension(name));
		int n = 1;
		// For example, photo1.jpg and photo2.png in dir give "photo3"; an empty or unlistable
		// folder gives "photo1".
		while (used.contains(keyword + n))
			n++;
		return keyword + n;
	}

	/** File path of a content Uri from the MediaStore, otherwise the Uri's own path. */
	public static String pathFromURI(Uri uri, Activity activity) {
		// Only content Uris are looked up; file and other schemes fall through to getPath.
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				try {
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// A missing column, an empty cursor or a null value also falls back to the
					// Uri's own path.
					if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null)
						return cursor.getString(column);
				} finally {
					// finally closes the cursor on the early return as well.
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/** Deletes everything inside dir, keeping dir itself. */
	public static void deleteDirContents(File dir) {
		for (File file : dir.listFiles()) {
			// A sub-folder is emptied first, because File.delete removes only empty directories.
			if (file.isDirectory())
				deleteDirContents(file);
			file.delete();
		}
	}
}
