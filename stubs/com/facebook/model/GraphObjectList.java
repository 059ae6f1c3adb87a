// Stand-in for the Facebook Android SDK 3.x GraphObjectList: a typed list of graph objects.
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
}
