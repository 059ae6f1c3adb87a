// Stand-in for the Facebook Android SDK 3.x Response: the answer to a Request; the graph object is null when the
// local store has nothing at the path or the request failed.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	/**
	 * No error is kept, unlike the SDK's Response.
	 */
	final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
