package com.selverel.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.selverel.libs.utils.BitmapUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The rule the new-photo jobs rest on: decoding a pick within the pixel budget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoInputTest {

	static File jpeg(String name) throws IOException {
		Bitmap b = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	@Test
	public void photosDecodeWithinBudgetUprightFromFilesAndTheWeb() throws Exception {
		File f = jpeg("p.jpg");
		Bitmap b = PhoneCameraHelper.decodeFileForIP(f.getPath(), 50000);
		// 200000 pixels must shrink to near the 50000 budget. For example, 200x250 is exactly
		// 50000, while the 45000 floor rules out 100x125.
		assertTrue(b.getWidth() * b.getHeight() <= 50000 && b.getWidth() * b.getHeight() > 45000);
		// The 400:500 aspect ratio of 0.8 must survive the scaling.
		assertEquals(0.8, b.getWidth() / (double) b.getHeight(), 0.02);
		// The result must be mutable, so callers can draw on it.
		assertTrue(b.isMutable());
		assertEquals(400, PhoneCameraHelper.decodeFileForIP("file://" + f.getPath(), 10000000).getWidth());
		// Here -2 as the last argument yields half the width, 200.
		assertEquals(200, BitmapUtils.decode(f.getPath(), Bitmap.Config.ARGB_8888, false, -2).getWidth());

		// a camera photo taken sideways is turned upright by its EXIF orientation
		File side = jpeg("side.jpg");
		ExifInterface exif = new ExifInterface(side.getPath());
		// ROTATE_90 means the stored pixels must turn a quarter, so the decoded size becomes 500
		// wide by 400 high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		b = PhoneCameraHelper.decodeFileForIP(side.getPath(), 10000000);
		assertEquals(500, b.getWidth());
		assertEquals(400, b.getHeight());

		// Port 0 lets the system pick a free loopback port, which is read back through
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		final byte[] body = FileUtils.readFileToByteArray(f);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// The body length is known in advance, so it is sent as a fixed-length response.
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			b = PhoneCameraHelper.decodeFileForIP("http://127.0.0.1:" + server.getAddress().getPort() + "/p.jpg", 10000000);
			assertEquals(400, b.getWidth());
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop(0);
		}

		File text = new File(f.getParent(), "x.jpg");
		// A .jpg name holding text must make the decode throw IOException; fail() catches a call
		// that returns quietly.
		FileUtils.writeStringToFile(text, "no image", "UTF-8");
		try {
			PhoneCameraHelper.decodeFileForIP(text.getPath(), 10000000);
			fail();
		} catch (IOException expected) {
		}
	}
}
