// Stand-in for the Facebook Android SDK 3.x GraphUser: a user's graph object (id and name).
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
