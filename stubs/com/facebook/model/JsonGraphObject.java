// Stand-in for the Facebook Android SDK 3.x graph object implementations: the one class behind GraphObject and
// GraphUser here, reading the fields from the wrapped JSON.
package com.facebook.model;

import org.json.JSONObject;

public class JsonGraphObject implements GraphUser {
	final JSONObject json;

	public JsonGraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getName() {
		return json.optString("name", null);
	}
}
