// Stand-in for the Facebook Android SDK 3.x RequestAsyncTask: runs a request off the main thread, then hands its
// callback the response on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
	final Request request;

	RequestAsyncTask(Request request) {
		this.request = request;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		return Collections.singletonList(request.executeAndWait());
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		if (request.callback != null)
			request.callback.onCompleted(responses.get(0));
	}
}
