/*
 * Sends a photo to an HTTP feature-detection service and turns its text reply into coordinates on
 * the original bitmap. featureDetect shrinks the image, encodes it to JPEG in memory, posts the
 * bytes with a fixed length, then parses the numbers and scales them back up. The shared instance
 * has no fields, so callers of getShared share nothing but the system property lookup.
 */
package com.selverel.libs.net;

import android.graphics.Bitmap;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the face-feature server. Protocol: POST the photo as image/jpeg; a 200 answer is plain
 * text holding integers separated by spaces or commas, x,y pairs in the sent image's pixels. The
 * server URL is the system property "photofinish.faceserver" (default: this machine).
 */
public class MFClient {
	public static final String SERVER_PROPERTY = "photofinish.faceserver";
	static final String DEFAULT_SERVER = "http://127.0.0.1:8089/features";

	static MFClient shared;

	public static synchronized MFClient getShared() {
		if (shared == null)
			shared = new MFClient();
		return shared;
	}

	/**
	 * Sends bmp, shrunk so its larger side is at most maxSize, and returns the feature points
	 * scaled back to bmp's pixels; null on any failure.
	 */
	public int[] featureDetect(Bitmap bmp, int maxSize) {
		HttpURLConnection conn = null;
		try {
			// Capped at 1, so small images are never enlarged: a 4000x3000 bitmap with maxSize
			// 1000 gives 0.25, and an 800x600 one gives 1. With maxSize 0 the target size is 0,
			// createScaledBitmap throws, and the catch returns null.
			float scale = Math.min(1f, (float) maxSize / Math.max(bmp.getWidth(), bmp.getHeight()));
			Bitmap sent = scale < 1f ? Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
			        Math.round(bmp.getHeight() * scale), true) : bmp;
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			sent.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			// Only the temporary scaled copy is recycled; the caller's bitmap stays usable.
			if (sent != bmp)
				sent.recycle();

			// The property is read on every call, so a change takes effect on the next request.
			conn = (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/jpeg");
			// Buffering the whole JPEG first gives its exact length, so the body is streamed with
			// a fixed length and not chunked.
			conn.setFixedLengthStreamingMode(jpeg.size());
			OutputStream out = conn.getOutputStream();
			jpeg.writeTo(out);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			// trim removes edge whitespace, so split yields no empty first token. An empty body
			// still yields one empty string, which parseInt rejects, and the catch returns null.
			String[] parts = IOUtils.toString(conn.getInputStream(), "UTF-8").trim().split("[\\s,]+");
			int[] points = new int[parts.length];
			// Each value is divided by scale as a float and then rounded: with scale 0.25, a
			// reported 121 becomes 484.
			for (int i = 0; i < parts.length; i++)
				points[i] = Math.round(Integer.parseInt(parts[i]) / scale);
			return points;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, including the early return for a non-200 answer.
			if (conn != null)
				conn.disconnect();
		}
	}
}
