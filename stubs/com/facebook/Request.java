// Stand-in for the Facebook Android SDK 3.x Request: no network. Requests are answered from a JSON store file in the
// app's files folder, keyed by graph path: "me" (the signed-in user), "me/friends", "<userId>/albums",
// "<albumId>/photos"; each list is {"data": [...]}. A list page whose "paging" holds {"cursors": {"after": C}} has a
// next page, kept under the key "<path>?after=C"; a request with an "after" parameter answers that page. First use
// writes the signed-in user, a friend list holding just them and their empty "profile" album. A request whose
// parameters carry a "picture" Bitmap is an upload: the image (and a thumbnail) is saved in the files folder and added,
// with the "caption" parameter, to that profile album. executeAsync answers on a background thread and hands the
// callback the response on the main thread; executeAndWait answers on the caller's thread and, as no caller gives it a
// callback, runs none.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;
import com.selverel.utils.AppKeys;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Request {
	static final String STORE = "facebook_store.json";
	final String graphPath;
	Bundle parameters = new Bundle();
	Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	// A stand-in session signs nothing: any session, or none, reads the same store.
	public Request(Session session, String graphPath) {
		this.graphPath = graphPath;
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		Request request = new Request(session, "me/friends");
		request.callback = new Callback() {
			@Override
			public void onCompleted(Response response) {
				// As the SDK: no list when the request failed.
				ArrayList<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; data != null && i < data.length(); i++)
						users.add(new JsonGraphObject(data.optJSONObject(i)));
				}
				callback.onCompleted(users, response);
			}
		};
		return request;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos");
		request.parameters.putParcelable("picture", image);
		request.callback = callback;
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.executeOnExecutor(RequestAsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	public Response executeAndWait() {
		File dir = AppKeys.getContext().getFilesDir();
		File file = new File(dir, STORE);
		Bitmap picture = parameters.getParcelable("picture");
		String after = parameters.getString("after");
		String key = after == null ? graphPath : graphPath + "?after=" + after;
		// One lock for every request keeps each read, change and write of the store whole, so two
		// uploads can't take the same photo index.
		synchronized (Request.class) {
			try {
				JSONObject store = file.exists() ? new JSONObject(FileUtils.readFileToString(file, "UTF-8")) : newStore();
				JSONObject answer = picture == null ? store.optJSONObject(key) : upload(store, dir, picture);
				// A plain read never rewrites the file; only an upload or a newly made store is
				// saved.
				if (picture != null || !file.exists())
					FileUtils.writeStringToFile(file, store.toString(), "UTF-8");
				return new Response(answer == null ? null : new JsonGraphObject(answer));
			} catch (Exception e) {
				Log.e("Request", "request " + key + " failed", e);
				return new Response(null);
			}
		}
	}

	static JSONObject list(JSONObject item) throws JSONException {
		JSONArray data = new JSONArray();
		if (item != null)
			data.put(item);
		return new JSONObject().put("data", data);
	}

	static JSONObject newStore() throws JSONException {
		JSONObject me = new JSONObject().put("id", "1000").put("name", "Me");
		JSONObject store = new JSONObject().put("me", me).put("me/friends", list(me));
		store.put("1000/albums", list(new JSONObject().put("id", "1001").put("name", "Profile Pictures").put("type", "profile")));
		return store.put("1001/photos", list(null));
	}

	JSONObject upload(JSONObject store, File dir, Bitmap picture) throws JSONException, IOException {
		JSONArray albums = store.getJSONObject(store.getJSONObject("me").getString("id") + "/albums").getJSONArray("data");
		String albumId = null;
		for (int i = 0; i < albums.length(); i++)
			if ("profile".equals(albums.getJSONObject(i).getString("type")))
				albumId = albums.getJSONObject(i).getString("id");
		JSONArray photos = store.getJSONObject(albumId + "/photos").getJSONArray("data");
		// Ids follow the photo count: the first upload to album 1001 gets 1001_0, saved as
		// fb_1001_0.jpg with fb_1001_0_thumb.jpg.
		String id = albumId + "_" + photos.length();
		File source = new File(dir, "fb_" + id + ".jpg");
		File thumb = new File(dir, "fb_" + id + "_thumb.jpg");
		save(picture, source);
		// A 1000x750 picture gets a 130x97 thumbnail; the max keeps a very wide picture at least
		// one pixel high.
		int w = 130, h = Math.max(1, picture.getHeight() * w / picture.getWidth());
		save(Bitmap.createScaledBitmap(picture, w, h, true), thumb);
		JSONObject photo = new JSONObject().put("id", id).put("source", source.getPath()).put("picture", thumb.getPath());
		photo.putOpt("name", parameters.getString("caption"));
		photos.put(photo);
		return new JSONObject().put("id", id);
	}

	static void save(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out))
				throw new IOException("could not encode " + file);
		} finally {
			out.close();
		}
	}
}
