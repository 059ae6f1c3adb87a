package com.selverel.photofinish.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.photofinish.base.R;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.HashMap;

public class MemoryManager {
    
	public static final String TAG = "MemoryManager";
	
	private static double photoPercentMem;
	private static double photoThumbPercentMem;
	private static double addonPercentMem;
	private static int fitScreenSize;
	private static boolean isLowMemory;
	private static int scaleIconLarge;
	private static int scaleIconMedium;
	private static int scaleIconSmall;
	private static int scaleHair;
	public static int undoStackSize;
	public static int numAddons;

	
	protected static final String PREFS_NAME_MEMORY = "memory";
	protected static final String PREFS_MM_MAX = "mm_max";
	protected static final String PREFS_MM_START = "mm_start";
	protected static final String PREFS_MM_END = "mm_end";
	
	private static double mMemoryMultiplier ;
	
	protected static SharedPreferences getPreference()
	{
		return AppKeys.getContext().getSharedPreferences(PREFS_NAME_MEMORY, Context.MODE_PRIVATE);
	}
	
	public static void recordMemoryMultiplier()
	{
        SharedPreferences.Editor editor = getPreference().edit();

        // SharedPreferences has no double type, so the multiplier is stored as its raw long bits.
        editor.putLong(PREFS_MM_END, Double.doubleToRawLongBits(mMemoryMultiplier));

        editor.commit();
        
	}
	public static void loadMemoryMultiplier()
	{
		
			SharedPreferences prefs = getPreference();

			// Every key defaults to 1.0, so a first run starts at 1.0.
			double max = Double.longBitsToDouble(prefs.getLong(PREFS_MM_MAX, Double.doubleToRawLongBits(1.0)));

		    double last_start = Double.longBitsToDouble(prefs.getLong(PREFS_MM_START, Double.doubleToRawLongBits(1.0)));
		    double last_end = Double.longBitsToDouble(prefs.getLong(PREFS_MM_END, Double.doubleToRawLongBits(1.0)));
		    
		    // start halfway between the last end and the max; if the last run ended
		    // lower than it started, start halfway between the two instead
	    	double start = last_end + ((max - last_end) * 0.5);
		    // Example: max 1.0, end 0.6, start 0.6 gives 0.8. If start was 0.8 and end 0.6, the
		    // new start is 0.7 and max drops to 0.8.
		    if(last_start > last_end){
		    	start = (last_start+last_end)/2;
		    	max = last_start;
		    }

			Log.d(TAG, "MemoryMultiplier: last start " + last_start + ", last end " + last_end + ", max " + max + ", new start " + start);

	        SharedPreferences.Editor editor = prefs.edit();

	        editor.putLong(PREFS_MM_MAX, Double.doubleToRawLongBits(max));
	        
	        editor.putLong(PREFS_MM_START, Double.doubleToRawLongBits(start));
	        // A run that lowers nothing ends where it started, so an older end is not read again.
	        editor.putLong(PREFS_MM_END, Double.doubleToRawLongBits(start));

	        editor.commit();
	        // Max, start and end are committed before this run changes the multiplier; a reduction
	        // then records a lower end for the next load to compare with.
	        mMemoryMultiplier = start;
		
	}
		    static{
				// Budgets and scales come from the memory class in four tiers: up to 24, 48, 64,
				// and above. The lowest tier is flagged low-memory at once.
				int defMemory = DeviceInfo.getMemoryClass();
				int maxMemory = DeviceInfo.getMaxMemory();

				int maxScreenSize = DeviceInfo.getLargestWidth();
				int minScreenSize = DeviceInfo.getSmallestWidth();
				
				Log.d(TAG, "Memory: " + defMemory + "/" + maxMemory);
				Log.d(TAG, "Screen sizes: min " + minScreenSize + " max " + maxScreenSize);

				//just in case
				if (maxScreenSize < 320) maxScreenSize = 320;
				
				//10% for photo
				photoPercentMem = 0.100;
				photoThumbPercentMem = 0.025;
				addonPercentMem = 0.005;
				fitScreenSize = maxScreenSize;
				isLowMemory = false;
				
				if (defMemory <= 24){
					scaleIconLarge = -2;
					scaleIconMedium = -2;
					scaleIconSmall = -1;
					scaleHair = -4;
					isLowMemory = true;
					undoStackSize = 3;
					numAddons = 3;
				}
				else if (defMemory <= 48){
					scaleIconLarge = -2;
					scaleIconMedium = -1;
					scaleIconSmall = -1;
					scaleHair = -2;
					undoStackSize = 5;
					numAddons = 5;
				}
				else if (defMemory <= 64){
					scaleIconLarge = -1;
					scaleIconMedium = -1;
					scaleIconSmall = -1;
					scaleHair = -2;
					undoStackSize = 10;
					numAddons = 8;
				}
				else {
					scaleIconLarge = -1;
					scaleIconMedium = -1;
					scaleIconSmall = -1;
					scaleHair = -1;
					undoStackSize = 20;
					numAddons = 10;
				}

				//If device is low-memory, e.g. max-heap size small relative to what is provided.
				//We will try to reduce photo buffer size.
				if (defMemory > 24 && defMemory <= 64){
					int diff = maxMemory - defMemory;
					if (diff < (defMemory/2)){
						photoPercentMem *= 0.75;
						photoThumbPercentMem *= 0.75;
						addonPercentMem *= 0.75;
						fitScreenSize *= 0.75;
						scaleIconLarge = -2;
						isLowMemory = true;
					}
				}
				
				// Stays 1.0 until loadMemoryMultiplier runs.
				mMemoryMultiplier = 1.0;

			}
		    
		    //=======================
		    //PUBLIC THINGS
		    //=======================
		    
		    //true if the device has little memory or an out-of-memory was detected
		    public static boolean isDeviceLowInMemory() {
				return isLowMemory;
			}
		    
	    /**
	     * Granularly controls memory allocations with a multiplier, returns the
	     * multiplier to keep memory allocations low when necessary, and higher when
	     * the app (presumably) has more memory available to it.
	     * 
	     * This should really only be used for graphics memory, i.e. to choose layer
	     * image resolutions, but if ever want to use it to control resource loading
	     * that should be fine as well.
	     * 
	     * @return a multiplier for memory use.
	     */
		    public static double getMemoryMultiplier()
		    {
		    	return mMemoryMultiplier;
		    }
	    
	    /**
	     * Each call multiplies by 0.9, with a floor of 0.4, and persists the result as the run's
	     * end value. From 1.0 the ninth call would give 0.387, so it is held at 0.4.
	     */
	    public static void reduceForLowMemory()
	    {
	    	mMemoryMultiplier *= 0.9;
			if(mMemoryMultiplier < 0.4){
				mMemoryMultiplier = 0.4;
			}
			Log.d(TAG, "Memory Multiplier reduced: " + mMemoryMultiplier);
	    	recordMemoryMultiplier();  
	    }
	    /**
	     * The low-memory flag is never cleared after this call. System.gc is only a request.
	     */
	    public static void onOutOfMemoryDetected(boolean silent) {
	    	if (!silent){
	    		DialogUtils.makeToast(R.string.toast_nomem_message);
	    	}
	    	Log.e(TAG, "Out of memory detected.");
			isLowMemory = true;
	    	System.gc();
	    	flurryTrackingOfOutOfMemory(DeviceInfo.getMemoryClass(), DeviceInfo.getMaxMemory());

	    }
	    public static void flurryTrackingOfOutOfMemory(int defMemory, int maxMemory) {
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("class", "" + defMemory);
			flurryParams.put("combo", "" + defMemory + "/" + maxMemory);
			FlurryAgent.logEvent("device_out_of_memory", flurryParams);
	    }

	    // Get the allocated pixel count for Photo.
	    public static int getPixelCountForPhoto() {
	    	// The photo budget scales with the square of the multiplier. At 0.8 it gets 64% of its
	    	// base share, while thumbnails and addons get 80%.
	    	double percent = photoPercentMem * mMemoryMultiplier * mMemoryMultiplier;
	    	//4 bytes for ARGB_8888, 2 bytes for ARGB_4444, 2 bytes for RGB_565, 1 byte for ALPHA_8
	    	return BitmapUtils.getPixelCountForPercentMemory(percent, Bitmap.Config.ARGB_8888);
	    }
	    
	    // Get the allocated pixel count for Photo thumbnails.
	    public static int getPixelCountForPhotoThumb() {
	    	double percent = photoThumbPercentMem * mMemoryMultiplier;
	        return BitmapUtils.getPixelCountForPercentMemory(percent, Bitmap.Config.ARGB_8888);
	    }
	    
	    // Get the allocated pixel count for Addon.
	    public static int getPixelCountForAddon() {
	    	double percent = addonPercentMem * mMemoryMultiplier;
	    	//4 bytes for ARGB_8888, 2 bytes for ARGB_4444, 2 bytes for RGB_565, 1 byte for ALPHA_8
	    	return BitmapUtils.getPixelCountForPercentMemory(percent, Bitmap.Config.ARGB_8888);
	    }
	    
	    // Get the allocated pixel count for Fit Screen images.
	    public static int getPixelCountForFitScreen() {
	    	// Scales the side length linearly, then converts it to a pixel count.
	    	int size = (int) (fitScreenSize * mMemoryMultiplier);
	    	return BitmapUtils.getPixelCountForSize(size, DeviceInfo.getMemoryClass());
	    }
	    
	    public static int getPixelCountForHair() {
	    	int scale = scaleHair;
	    	// Hair is doubled below 0.5 whatever its value, so -4 becomes -8.
	    	if (mMemoryMultiplier < 0.5) scale *= 2;
	    	return scale;
	    }
	    
	    public static int getPixelCountForLargeIcon() {
	    	int scale = scaleIconLarge;
	    	// Only -1 is doubled, so icon scales never go past -2.
	    	if (mMemoryMultiplier < 0.5 && scale == -1) scale *= 2;
	    	return scale;
	    }
	    
	    public static int getPixelCountForMediumIcon() {
	    	int scale = scaleIconMedium;
	    	if (mMemoryMultiplier < 0.5 && scale == -1) scale *= 2;
	    	return scale;
	    }
	    
	    public static int getPixelCountForSmallIcon() {
	    	return scaleIconSmall;
	    }
	    
	    public static String getMemoryInfo()
	    {
	    	return "Memory: " + DeviceInfo.getMemoryClass() + " / " + DeviceInfo.getMaxMemory() + ". mm = " + mMemoryMultiplier;
	    }
	    
	    public static void printBitmapInfo(Bitmap bmp, String bmpName){
			// Byte size is row bytes times height, which includes any row padding.
			long bmpSize = bmp.getRowBytes() * bmp.getHeight();
			Log.d(TAG, "Bitmap (" + bmpName + ") config: " + bmp.getConfig() + " size: " + bmp.getWidth() + " x "+ bmp.getHeight() + " = " + DeviceInfo.formatSize(bmpSize));
		}
	    
	    public static void printStringInfo(String str, String strName){
			Log.d(TAG, "String (" + strName + ") size: " + DeviceInfo.formatSize(str.length()));
		}
}
