package com.selverel.photofinish.base.utils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.math.MFRect;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class GeneralUtility {

	static String TAG = GeneralUtility.class.getSimpleName();

	private static Typeface mDefaultTypeface = null;
	/**
	 * Loads the font once and caches it for later calls; if createFromAsset returns null, the
	 * failure is logged and Typeface.DEFAULT is cached instead.
	 */
	public static Typeface getDefaultTypeface(){
		if (mDefaultTypeface == null){
			String fontPath = "Fonts/raleway_regular.ttf";
			Typeface tf = Typeface.createFromAsset(AppKeys.getAssetManager(),
					fontPath);
			if (tf == null){
				Log.e(TAG, "Could not load " + fontPath);
				tf = Typeface.DEFAULT;
			}
			mDefaultTypeface = tf;
		}
		return mDefaultTypeface;
	}
	
	/**
	 * Returns null, not an empty array, when the folder is missing or empty, because LUri.list
	 * folds both cases into null. An IOException is rethrown unchecked.
	 */
	public static String[] loadFilenamesFromAssetFolder(String assetFolder) {
		LUri assetDir = new LUri(assetFolder);

		String[] assetList;
		try {
			assetList = assetDir.list();
		} catch (IOException e) {
			throw new RuntimeException("Could not load files from folder: "
					+ assetFolder);
		}
		if (assetList == null) {
			Log.e(TAG, "could not load " + assetFolder);
		}

		return assetList;
	}

	/**
	 * The extension is the text after the last dot, lowercased with Locale.US and compared
	 * exactly, so entries in extensions must be lowercase and have no dot. A name with no dot is
	 * compared whole. Returns null for an empty folder and an empty array when nothing matches.
	 */
	public static String[] loadFilenamesFromAssetFolder(String assetFolder,
			String[] extensions) {

		String[] assetList = loadFilenamesFromAssetFolder(assetFolder);
		ArrayList<String> filteredList = new ArrayList<String>();
		String[] filterArray = assetList;

		if (assetList == null) {
			filterArray = null;
		} else {
			for (String file : assetList) {
				String fileExt = file
						.substring(file.lastIndexOf(".") + 1, file.length());

				// normalize the file format
				fileExt = fileExt.toLowerCase(Locale.US);
				for (String extension : extensions) {
					if (fileExt.equals(extension)) {
						filteredList.add(file);
						break;// we've found a match
					}
				}
			}
			filterArray = new String[filteredList.size()];
			filteredList.toArray(filterArray);
		}
		return filterArray;
	}

	public static String[] loadFilepathsFromAssetFolder(String assetFolder) {
		String[] assetList = loadFilenamesFromAssetFolder(assetFolder);

		if (assetList == null) {
			assetList = null;
		} else {

			for (int i = 0; i < assetList.length; i++) {
				String file = assetList[i];
				assetList[i] = (assetFolder + "/" + file);
			}
		}
		return assetList;
	}

	public static String[] loadFilepathsFromAssetFolder(String assetFolder, String[] extensions) {
		String[] assetList = loadFilenamesFromAssetFolder(assetFolder, extensions);

		if (assetList == null) {
			assetList = null;
		} else {

			for (int i = 0; i < assetList.length; i++) {
				String file = assetList[i];
				assetList[i] = (assetFolder + "/" + file);
			}
		}
		return assetList;
	}


	/**
	 * Returns the index of the first equal element, or -1. target must be non-null; null elements
	 * never match.
	 */
	public static int stringArrayContains(String[] collection, String target) {
		int index = -1;
		int counter = 0;
		for (String check : collection) {
			if (target.equals(check)) {
				index = counter;
				break;
			}
			counter++;
		}
		return index;
	}

	/**
	 * Linearly interpolates the y value for x on the line through
	 * (x1, y1) and (x2, y2).
	 * 
	 * @param x
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static int interpolate(int x, int x1, int y1, int x2, int y2) {

		// Computed in double and truncated toward zero: x=5 on (0,0)-(10,100) gives 50. If x1 ==
		// x2 the double division gives NaN or Infinity, and the int cast turns these into 0 or the
		// int limits.
		return (int) (y1 + (((double) (x - x1)) / (x2 - x1)) * (y2 - y1));
	}

	/**
	 * nums must hold at least start + length elements.
	 */
	public static float[] convertIntToFloat(int[] nums, int start, int length) {
		float[] floats = new float[length];

		for (int i = 0; i < length; i++) {
			floats[i] = nums[i + start];
		}

		return floats;
	}

	public static RectF convertMFRectToRectF(MFRect mfRect) {
		return new RectF(mfRect.x, mfRect.y, mfRect.right(),
				mfRect.bottom());
	}

	public static String getStringFromResources(int id) {
		return AppKeys.getContext().getResources().getString(id);
	}

	/**
	 * Need to implement this since RectF doesn't have it.
	 * 
	 * @implicitly changes rect.
	 * @param rect 
	 * @param scale 
	 */
	public static void expandRectF(RectF rect, float scale) {

		expandRectF(rect, scale, scale);
	}
	/**
	 * Need to implement this since RectF doesn't have it.
	 * 
	 * @implicitly changes rect.
	 * @param rect
	 * @param xscale
	 * @param yscale
	 */
	public static void expandRectF(RectF rect, float xscale, float yscale ){
		// Each side moves by half the growth, so the centre stays put: scale 2 on a 100-wide rect
		// gives xPad 50 and a width of 200. A scale below 1 shrinks the rect.
		float xPad = (xscale - 1.0f) * rect.width() / 2;
		float yPad = (yscale - 1.0f) * rect.height() / 2;

		rect.left -= xPad;
		rect.top -= yPad;
		rect.right += xPad;
		rect.bottom += yPad;
	}

	public static void expandRectF(RectF rect, float leftscale, float topscale, float rightscale,  float bottomscale){
		// Every pad uses the full width or height, measured before any edge moves. Leftscale 1.5
		// on a 100-wide rect moves left out by 50 and shifts the centre.
		float leftPad = (leftscale - 1.0f) * rect.width();
		float topPad = (topscale - 1.0f) * rect.height();
		float rightPad = (rightscale - 1.0f) * rect.width();
		float bottomPad = (bottomscale - 1.0f) * rect.height();

		rect.left -= leftPad;
		rect.top -= topPad;
		rect.right += rightPad;
		rect.bottom += bottomPad;
	}

	/**
	 * Need to implement this since RectF doesn't have it, does the Union of two
	 * RectF and store results into dst
	 */
	public static void getRectFUnion(RectF rect1, RectF rect2, RectF dst) {
		// All four values are read before dst is written, so dst may be rect1 or rect2.
		float left = Math.min(rect1.left, rect2.left);
		float top = Math.min(rect1.top, rect2.top);
		float right = Math.max(rect1.right, rect2.right);
		float bottom = Math.max(rect1.bottom, rect2.bottom);

		dst.left = left;
		dst.top = top;
		dst.right = right;
		dst.bottom = bottom;
	}

	/**
	 * Make all the values of the given rect zero
	 * @param rect
	 */
	public static void emptyRect(Rect rect){
		rect.left = 0;
		rect.top = 0;
		rect.right = 0;
		rect.bottom = 0;
	}
	public static void emptyRect(RectF rect){
		rect.left = 0;
		rect.top = 0;
		rect.right = 0;
		rect.bottom = 0;
	}
	
	/**
	 * Take the given number, if it's a multiple of <code>mult</code> then
	 * return the given number. Otherwise, find the next largest multiple of mult and return it.
	 * 
	 * Examples:
	 * getNextMultiple(5, 8) returns 10.
	 *  
	 * @param mult
	 * @param num
	 * @return
	 */
	public static int getNextMultiple(int mult, int num) {
		
		// Expects mult > 0 and num >= 0. A zero mult throws ArithmeticException. For mult 5, num
		// 8: remainder 3, so 8 - 3 + 5 = 10.
		int remainder = (num % mult);
		if (remainder == 0) return num;
		return (num - remainder + mult);
	}

	/**
	 * Write string into DataOutputStream and make sure to handle null strings correctly.
	 * @param str
	 * @throws IOException 
	 */
	public static void writeStringToDataOutputStream(DataOutputStream out, String str) throws IOException{
		// A null stream writes nothing, so the reader sees no length for this string.
		if (out == null) return;
		
		// Null and "" are both written as length 0 and both read back as null. Otherwise the
		// format is a 4-byte count then 2 bytes per char, so "abc" takes 10 bytes.
		if (TextUtils.isEmpty(str)){
			out.writeInt(0);
		} else {
			out.writeInt(str.length());
			out.writeChars(str);
		}
	}
	
	/**
	 * Read string from DataInputStream and make sure to handle null strings correctly.
	 * @param in
	 * @throws IOException 
	 */
	public static String readStringFromDataInputStream(DataInputStream in) throws IOException{
		String s = null;
		
		// A null stream or a count of 0 or less yields null without reading any chars.
		if (in != null){
			int N = in.readInt();
			if (N > 0){
				StringBuilder sb = new StringBuilder(N);
				for (int i = 0; i < N; i++){
					sb.append(in.readChar());				
				}
			    s = sb.toString();
			}
		}
		
		return s;
	}
	
	public static String getShaderString(String assetPath)
	{
		String shaderSource = null;
		String filetype = FilePaths.getExtension(assetPath);
		// Only .fsh and .vsh files are read; any other extension returns null.
		if(!filetype.equalsIgnoreCase("fsh") && !filetype.equalsIgnoreCase("vsh")) {
			Log.e(TAG, "This is not a shader file: " + assetPath);
			return null;

		} else {
			// AssetManager.open takes a path relative to the assets root, so the scheme prefix is
			// removed first.
			if (assetPath.startsWith("asset://")) {
				int startIndex = "asset://".length();
				assetPath = assetPath.substring(startIndex);
			}
			
			InputStream inputStream = null;
			try
			{
				inputStream = AppKeys.getAssetManager().open(assetPath);
                // An IOException is printed and the method returns null. closeQuietly accepts the
                // null stream left by a failed open.
                shaderSource = IOUtils.toString(inputStream);
			}catch(IOException e){
				e.printStackTrace();
			} finally {
                IOUtils.closeQuietly(inputStream);
            }
		}
		return shaderSource;
	}



}
