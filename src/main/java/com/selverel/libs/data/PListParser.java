package com.selverel.libs.data;

import android.util.Xml;

import com.selverel.libs.utils.ReopenableStream;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads Apple XML property lists into ArrayList (array), HashMap (dict), String, Integer, Double
 * and Boolean values.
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
			while (p.nextTag() == XmlPullParser.START_TAG)
				list.add(parseValue(p));
			return list;
		}
		if (tag.equals("dict")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			while (p.nextTag() == XmlPullParser.START_TAG) {
				String key = p.nextText();
				p.nextTag();
				map.put(key, parseValue(p));
			}
			return map;
		}
		if (tag.equals("true") || tag.equals("false")) {
			p.nextTag();
			return Boolean.valueOf(tag.equals("true"));
		}
		String text = p.nextText();
		if (tag.equals("integer"))
			return Integer.valueOf(text.trim());
		if (tag.equals("real"))
			return Double.valueOf(text.trim());
		return text; // string, date, data
	}
}
