/*
 * Turns a path string into a fresh InputStream on every call, picking assets, a content provider
 * or the file system by prefix. BitmapUtils.decode relies on this to read one source for its
 * bounds and again for its pixels.
 */
package com.selverel.libs.utils;

import android.net.Uri;

import com.selverel.utils.AppKeys;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A path that can be opened any number of times, each time from the start: "asset://X" (assets/X),
 * "content://..." (through the ContentResolver), "file://X" or a plain file path.
 */
public class ReopenableStream {

	final String path;

	ReopenableStream(String path) {
		this.path = path;
	}

	public static ReopenableStream createReopenable(String path) {
		return new ReopenableStream(path);
	}

	public InputStream reopen() throws IOException {
		// Prefixes are checked in this order and are case-sensitive; anything else is treated as a
		// file path.
		if (path.startsWith("asset://"))
			return AppKeys.getAssetManager().open(path.substring("asset://".length()));
		if (path.startsWith("content://"))
			return AppKeys.getContext().getContentResolver().openInputStream(Uri.parse(path));
		// Uri decodes escapes such as %20 in file:// paths.
		String file = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
		// Only file streams are buffered here. The caller owns and must close every returned
		// stream.
		return new BufferedInputStream(new FileInputStream(file));
	}
}
