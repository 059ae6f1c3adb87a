/*
 * Builds send intents for an image or for an e-mail with attached files, and always shows them
 * through the system chooser, so the user picks the receiving app each time.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

	/**
	 * Opens the share chooser for an image. The template intent (may be null) keeps its own type
	 * and extras; params, if any, become the shared text, one per line.
	 */
	public static void shareImage(Activity activity, File image, Intent template, CharSequence... params) {
		Intent intent = template != null ? template : new Intent();
		// The action is forced to SEND even on a template, so a template only adds its type and
		// extras.
		intent.setAction(Intent.ACTION_SEND);
		if (intent.getType() == null)
			intent.setType("image/*");
		// The image is passed as a file Uri, so the receiving app reads it by that path.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		if (params != null && params.length > 0)
			intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", params));
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/** Opens an e-mail with the files attached and an HTML body. */
	public static void shareEmail(Activity activity, List<File> files, String subject, String htmlBody) {
		// Several files need SEND_MULTIPLE with a list of streams. One file uses plain SEND with
		// one stream, and an empty list sends no stream.
		Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The HTML becomes styled text, so its tags turn into formatting instead of showing as
		// markup.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
		if (files.size() > 1) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (File file : files)
				uris.add(Uri.fromFile(file));
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else if (files.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files.get(0)));
		}
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
