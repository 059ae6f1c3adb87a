// Stand-in for the Facebook Android SDK 3.x Session: no network and no login screen. Opening a session opens it at once
// for the permissions the request names and makes it the active one; a later permission request just adds its names.
// Callbacks are posted to the main thread. Graph requests made with the session are answered by Request from a local file.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	static Session active;
	final List<String> permissions = new ArrayList<String>();

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, OpenRequest request) {
		active = new Session();
		active.grant(request.permissions, request.callback, SessionState.OPENED);
		return active;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, new OpenRequest(activity).setCallback(callback));
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		grant(request.permissions, request.callback, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request.permissions, request.callback, SessionState.OPENED_TOKEN_UPDATED);
	}

	void grant(List<String> names, final StatusCallback callback, final SessionState state) {
		for (String name : names)
			if (!permissions.contains(name))
				permissions.add(name);
		if (callback != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
	}

	public List<String> getPermissions() {
		// A copy: callers can't change the session's list through it.
		return new ArrayList<String>(permissions);
	}

	// A stand-in session is open from the moment it exists; nothing here closes it.
	public boolean isOpened() {
		return true;
	}

	public boolean isClosed() {
		return false;
	}

	// No login activity is ever started, so no result belongs to the session.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
