/*
 * Steps a pull parser past the plist wrapper and then recurses through parseValue, which builds
 * lists for array elements and reads text for leaf elements. Any failure in reading, parsing or
 * the final cast ends in a null result, and the stream is closed in every case.
 */
package com.selverel.libs.data;

import android.util.Xml;

import com.selverel.libs.utils.ReopenableStream;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads Apple XML property lists of arrays, integers and strings into ArrayList, Integer and
 * String values.
 */
public class PListParser {

	/** path is "asset://X" or a file path; null when the file can't be read or its root is no array. */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> parseToArray(String path) {
		InputStream in = null;
		try {
			in = ReopenableStream.createReopenable(path).reopen();
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			p.nextTag(); // <plist>
			// Moves to the root value's start tag. A root that is not an array makes the cast
			// below throw, so the result is null.
			p.nextTag();
			return (ArrayList<Object>) parseValue(p);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	// The parser is on the value's start tag; leaves it on the value's end tag.
	static Object parseValue(XmlPullParser p) throws Exception {
		String tag = p.getName();
		if (tag.equals("array")) {
			ArrayList<Object> list = new ArrayList<Object>();
			// Children are parsed until the next tag is the array's end tag, so an empty array
			// gives an empty list.
			while (p.nextTag() == XmlPullParser.START_TAG)
				list.add(parseValue(p));
			return list;
		}
		String text = p.nextText();
		if (tag.equals("integer"))
			return Integer.valueOf(text.trim());
		return text; // string
	}
}
