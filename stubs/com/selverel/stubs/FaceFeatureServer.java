/*
 * Stand-in for the face-feature server that MFClient posts photos to (the real one can't be had).
 * A tiny HTTP server on 127.0.0.1: POST a JPEG to any path and the answer is 40 integers, separated
 * by spaces, laid out as MFServerFaceDetect.getFacePoints reads them: 0-3 the face region (unused),
 * 4-11 left eye, 12-19 right eye, 20-31 outer lip (6 points), 32-39 inner lip, all in the received
 * image's pixels. The face region is the span of skin-toned pixels (the whole image if there are
 * none); the points are put at typical proportions of that region. A body that is no image gets 400.
 */
package com.selverel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class FaceFeatureServer {
	static HttpServer server;

	/** Starts listening on 127.0.0.1:port (0 = any free port); returns the port. */
	public static synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				BufferedImage img = ImageIO.read(ex.getRequestBody());
				StringBuilder sb = new StringBuilder();
				if (img != null)
					for (int v : featurePoints(img))
						sb.append(sb.length() == 0 ? "" : " ").append(v);
				byte[] body = sb.toString().getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				ex.sendResponseHeaders(img == null ? 400 : 200, body.length == 0 ? -1 : body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	static int[] featurePoints(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		int[] cols = new int[w], rows = new int[h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (isSkin(img.getRGB(x, y))) {
					cols[x]++;
					rows[y]++;
				}
		int[] xs = span(cols, w), ys = span(rows, h);
		float x0 = xs[0], y0 = ys[0], rw = xs[1] - xs[0] + 1, rh = ys[1] - ys[0] + 1;

		// Eyes 0.4 of the height down, 0.225 of the width off the middle, a fifth of the width
		// wide; mouth 0.75 down, 0.36 of the width wide.
		float cx = x0 + rw / 2, ey = y0 + rh * 0.4f, my = y0 + rh * 0.75f;
		float lx = x0 + rw * 0.275f, rx = x0 + rw * 0.725f, ew = rw * 0.1f, eh = ew * 0.35f;
		float mw = rw * 0.18f, mh = mw * 0.35f, gap = Math.max(1, mh * 0.1f);
		float[] p = { x0, y0, x0 + rw - 1, y0 + rh - 1,
		        lx - ew, ey, lx, ey - eh, lx + ew, ey, lx, ey + eh,
		        rx - ew, ey, rx, ey - eh, rx + ew, ey, rx, ey + eh,
		        // outer lip: left corner, over the top to the right corner, lower middle
		        cx - mw, my, cx - mw / 2, my - mh, cx, my - mh * 0.8f, cx + mw / 2, my - mh, cx + mw, my, cx, my + mh,
		        // inner lip (closed): left corner, top, right corner, bottom
		        cx - mw * 0.8f, my, cx, my - gap, cx + mw * 0.8f, my, cx, my + gap };
		int[] ret = new int[p.length];
		for (int i = 0; i < p.length; i++)
			ret[i] = Math.round(p[i]);
		return ret;
	}

	// First and last index whose count reaches a fifth of the largest (drops stray pixels).
	static int[] span(int[] counts, int n) {
		int max = 0, first = -1, last = -1;
		for (int c : counts)
			max = Math.max(max, c);
		if (max == 0)
			return new int[] { 0, n - 1 };
		for (int i = 0; i < n; i++)
			if (counts[i] * 5 >= max) {
				if (first < 0)
					first = i;
				last = i;
			}
		return new int[] { first, last };
	}

	// A common RGB skin-tone rule.
	static boolean isSkin(int rgb) {
		int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
		return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
		        && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 15;
	}
}
