/*
 * Shows one-line dialogs and short toasts. Dialogs need the caller's Activity, while toasts use
 * the application context from AppKeys, so makeToast needs no activity and works from any thread.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selverel.libs.utils.ThreadUtils;
import com.selverel.photofinish.base.R;

/** One-line dialogs and toasts. */
public class DialogUtils {

	public static void showOk(Activity activity, int titleRes, int messageRes) {
		// The OK button has a null listener, so tapping it only closes the dialog.
		new AlertDialog.Builder(activity)
			.setTitle(titleRes)
			.setMessage(messageRes)
			.setPositiveButton(R.string.dialog_ok, null)
			.show();
	}

	public static void makeToast(int messageRes) {
		// The string is resolved on the caller's thread, then the String overload takes care of
		// the thread hop.
		makeToast(AppKeys.getContext().getString(messageRes));
	}

	public static void makeToast(final String message) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppKeys.getContext(), message, Toast.LENGTH_SHORT).show();
			}
		};
		// background tasks report too (e.g. out of memory while rendering); toasts need the UI thread
		if (ThreadUtils.isUIThread())
			show.run();
		else
			ThreadUtils.getMainHandler().post(show);
	}

	public static void askExit(final Activity activity) {
		// Yes finishes the given activity; No has a null listener and only closes the dialog.
		new AlertDialog.Builder(activity)
			.setMessage("Do you want to exit?")
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}
}
