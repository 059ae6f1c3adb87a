/*
 * Saves a bitmap on a background thread and reports the result on the main thread. The constructor
 * fixes the folder, name prefix and listener. execute passes the bitmap, doInBackground picks a
 * free name and writes the file, and onPostExecute tells the media scanner before calling the
 * listener.
 */
package com.selverel.libs.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.FilePaths;

import java.io.File;

/** Writes a bitmap as prefixN.jpg into a folder off the main thread and reports the file (null on failure). */
public class SaveImageTask extends AsyncTask<Bitmap, Void, File> {

	public interface OnSaveCompleteListener {
		void onSaveComplete(File f);
	}

	final Context context;
	final File dir;
	final String prefix;
	final OnSaveCompleteListener listener;

	public SaveImageTask(Context context, File dir, String prefix, OnSaveCompleteListener listener) {
		// Keeps the application context, so the task never holds on to the context it was given.
		this.context = context.getApplicationContext();
		this.dir = dir;
		this.prefix = prefix;
		this.listener = listener;
	}

	@Override
	protected File doInBackground(Bitmap... bmps) {
		// The mkdirs result is ignored; if the folder cannot be made, saveBitmap fails and null is
		// returned.
		dir.mkdirs();
		File file = new File(dir, FilePaths.getNextAvailableFilename(dir, prefix) + ".jpg");
		// Only the first bitmap passed to execute is saved.
		return BitmapUtils.saveBitmap(bmps[0], file) ? file : null;
	}

	@Override
	protected void onPostExecute(File file) {
		// Makes the picture show up in gallery apps.
		if (file != null)
			MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);
		// Called on every outcome, so the listener must not be null.
		listener.onSaveComplete(file);
	}
}
