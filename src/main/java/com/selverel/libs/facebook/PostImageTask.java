/*
 * Shows an indeterminate progress dialog first, uploads the bitmap with the active session on the
 * background thread, and then, on the UI thread, dismisses the dialog and toasts success or
 * failure.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Session;
import com.selverel.photofinish.base.R;

/** Uploads a photo, with an optional caption, to the user's photos behind a progress dialog, then toasts the outcome. */
public class PostImageTask extends AsyncTask<Void, Void, Boolean> {

    final Bitmap photo;
    final Activity activity;
    final String caption;
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog dialog;

    public PostImageTask(Bitmap photo, Activity activity, String caption) {
        this.photo = photo;
        this.activity = activity;
        this.caption = caption;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), photo, null);
        // The caption is added to the request as one more parameter.
        request.getParameters().putString("caption", caption);
        // Only a response that carries a graph object counts as posted.
        return request.executeAndWait().getGraphObject() != null;
    }

    @Override
    protected void onPostExecute(Boolean posted) {
        dialog.dismiss();
        Toast.makeText(activity, posted ? R.string.image_posted_to_facebook : R.string.facebook_upload_fail, Toast.LENGTH_LONG).show();
    }
}
