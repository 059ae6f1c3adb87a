/*
 * Loads, resizes, copies, crops and saves Android bitmaps, and turns memory budgets into pixel
 * counts. decode reads its source twice through ReopenableStream: once for the dimensions and once
 * for the pixels at a power-of-two sample size. It then does an exact filtered resize or a config
 * copy. saveToPictures passes saving to SaveImageTask, which calls saveBitmap.
 */
package com.selverel.libs.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import com.selverel.libs.tasks.SaveImageTask;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * maxPixelCount: positive = fit within that many pixels; -1 (or 0) = natural size; -n = shrink
	 * each side by 2^(n-1), e.g. -2 halves it.
	 */
	public static Bitmap decode(String path, Bitmap.Config config, boolean mutable, int maxPixelCount) throws IOException {
		ReopenableStream rstream = ReopenableStream.createReopenable(path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the header, so outWidth and outHeight are filled without
		// allocating pixels.
		opts.inJustDecodeBounds = true;
		InputStream in = rstream.reopen();
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}

		int sample = 1;
		// For 4000x3000 with a budget of 1,000,000: sample 2 leaves 2000x1500 = 3,000,000 and
		// passes, while sample 4 would leave 750,000, so the loop stops at 2. The long cast keeps
		// the product from overflowing on huge images.
		if (maxPixelCount > 0) {
			// Largest power of two that still leaves at least maxPixelCount pixels.
			while ((long) (opts.outWidth / (sample * 2)) * (opts.outHeight / (sample * 2)) >= maxPixelCount)
				sample *= 2;
		} else if (maxPixelCount < 0) {
			// -3 gives 1 << 2 = 4, a quarter of each side.
			sample = 1 << (-maxPixelCount - 1);
		}

		// A fresh Options is used, so inJustDecodeBounds and the output fields of the first pass
		// do not carry over. The stream is reopened because the first one was read and closed.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		opts.inPreferredConfig = config;
		opts.inMutable = mutable;
		in = rstream.reopen();
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		// BitmapFactory returns null for data it cannot decode, and that null becomes an
		// IOException here.
		if (bmp == null)
			throw new IOException("could not decode " + path);

		int w = bmp.getWidth(), h = bmp.getHeight();
		// Sampling only halves, so the 2000x1500 above is still over budget. Scaling by
		// sqrt(1,000,000 / 3,000,000) = 0.577 gives 1154x866, since truncation keeps the result at
		// or under the budget. Each side is at least 1.
		if (maxPixelCount > 0 && (long) w * h > maxPixelCount) {
			double scale = Math.sqrt(maxPixelCount / ((double) w * h));
			// createBitmap with a config returns a mutable bitmap in that config, so this branch
			// needs no copy step.
			Bitmap scaled = Bitmap.createBitmap(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), config);
			new Canvas(scaled).drawBitmap(bmp, null, new Rect(0, 0, scaled.getWidth(), scaled.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
			// The decoded bitmap is recycled once drawn; only the returned one stays valid.
			bmp.recycle();
			bmp = scaled;
		} else if (bmp.getConfig() != config || (mutable && !bmp.isMutable())) {
			// The decoder treats the config as a preference only (e.g. ALPHA_8 from a colour PNG).
			Bitmap copy = bmp.copy(config, mutable);
			bmp.recycle();
			bmp = copy;
		}
		return bmp;
	}

	public static Bitmap decode(File file, Bitmap.Config config, boolean mutable, int maxPixelCount) throws IOException {
		return decode(file.getPath(), config, mutable, maxPixelCount);
	}

	public static Bitmap decodeFile(File file, Bitmap.Config config, boolean mutable, int maxPixelCount) throws IOException {
		return decode(file, config, mutable, maxPixelCount);
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}

	/** Mutable copy; a null config keeps the source's. */
	public static Bitmap copy(Bitmap src, Bitmap.Config config) {
		// Always asks for a mutable result.
		return src.copy(config == null ? src.getConfig() : config, true);
	}

	public static Bitmap crop(Rect rect, Bitmap src, Bitmap.Config config) {
		// rect must have a positive width and height. Parts of rect that lie outside src stay
		// zero: transparent with alpha, black without it.
		Bitmap out = Bitmap.createBitmap(rect.width(), rect.height(), config);
		// With the same size for source and target rects and a null paint, pixels are copied one
		// to one, unfiltered.
		new Canvas(out).drawBitmap(src, rect, new Rect(0, 0, rect.width(), rect.height()), null);
		return out;
	}

	/** JPEG (quality 95) for a .jpg/.jpeg file, PNG otherwise. */
	public static boolean saveBitmap(Bitmap bmp, File file) {
		// The test ignores case, so "a.JPG" becomes JPEG. Any other extension, or none, becomes
		// PNG, which ignores the quality value.
		String ext = FilePaths.getExtension(file.getName());
		boolean jpeg = ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
		boolean ok = false;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				ok = bmp.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			ok = false;
		}
		// On failure the file is deleted, so a half-written image is not left at the path unless
		// the delete fails too.
		if (!ok)
			file.delete();
		return ok;
	}

	/** Saves as JPEG into the public Pictures folder in the background; the listener gets the file or null. */
	public static void saveToPictures(Activity activity, Bitmap bmp, String prefix, SaveImageTask.OnSaveCompleteListener listener) {
		// The folder is not created here; SaveImageTask's mkdirs does that.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new SaveImageTask(activity, dir, prefix, listener).execute(bmp);
	}

	public static int getPixelCountForPercentMemory(double percent, Bitmap.Config config) {
		// percent is a fraction: 0.25 with a memory class of 64 gives 16,777,216 bytes, which is
		// 4,194,304 ARGB_8888 pixels.
		long bytes = (long) (percent * DeviceInfo.getMemoryClass() * 1024 * 1024);
		return (int) (bytes / bytesPerPixel(config));
	}

	/** A square of the given side, capped at a tenth of the memory class in ARGB_8888 pixels. */
	public static int getPixelCountForSize(int size, int memoryClass) {
		// A memory class of 64 gives 67,108,864 / 10 / 4 = 1,677,721 pixels, so size 2000
		// (4,000,000) is capped while size 1000 (1,000,000) is kept.
		long cap = memoryClass * 1024L * 1024 / 10 / 4;
		return (int) Math.min((long) size * size, cap);
	}

	/**
	 * Any other config, null included, counts as 4 bytes, the ARGB_8888 size.
	 */
	static int bytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ALPHA_8)
			return 1;
		if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444)
			return 2;
		return 4;
	}
}
