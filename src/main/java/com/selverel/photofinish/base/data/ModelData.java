/*
 * Holds one photo's editing state: the original bitmap, a same-size working copy with a Canvas for
 * drawing into it, a face mask, face points, a scale and a model type. setBitmap is the entry
 * point that rebuilds the working copy and resets the derived state, and both
 * getWorkingBitmapCanvas and resetWorkingBitmap depend on it having succeeded. The original can be
 * stored to and restored from a fixed PNG in an app-private temp folder, and restoring runs back
 * through setBitmap.
 */
package com.selverel.photofinish.base.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.facedetection.FacePoints;
import com.selverel.photofinish.base.NewPhotoManager;
import com.selverel.photofinish.base.tools.MaskEngine;
import com.selverel.utils.AppKeys;

import java.io.File;
import java.io.IOException;

public class ModelData 
{
	public enum Type
	{
		NONE,
		SELVEREL,
		USER
	}
	
	//
	// MEMBERS
	//
	private static final String TAG = ModelData.class.getSimpleName();
	private static final String TEMP_BITMAP = "original_bitmap.png";
	private static final String TEMP_MASK = "mask_bitmap.png";
	
	private String bmpPath = null;
	/**
	 * Source pixels that the working copy is reset from; setOriginalBitmap replaces it without
	 * touching the working copy.
	 */
	private Bitmap originalBmp = null;
	private Bitmap workingBmp = null;
	private Bitmap faceMaskBmp = null;
	private Canvas workingBmpCanvas = null;
	/**
	 * Reset to 1.0 by each setBitmap call, so getScaleInverse returns 1.0 until something else
	 * changes it.
	 */
	private float scale = 1.0f;
	FacePoints facepoints = null;
	Type mModelType = Type.NONE;
	
	//
	// INPUTS / OUTPUTS
	//
	public void setBitmapPath(String bmpPath)
	{
		this.bmpPath = bmpPath;
	}
	
	public String getBitmapPath()
	{
		return bmpPath;
	}

	public boolean setBitmap(Bitmap bmp)
	{
		if ( bmp == null )
			throw new NullPointerException("Bitmap cannot be null");
		
		originalBmp = bmp;
		
		workingBmpCanvas = null;
		facepoints = null;
		scale = 1.0f;

		int width = originalBmp.getWidth();
		int height = originalBmp.getHeight();
		
		// Reuses the existing working bitmap when its size matches, so switching between
		// equal-sized photos avoids another allocation.
		if ( workingBmp == null || workingBmp.getWidth() != width || workingBmp.getHeight() != height )
		{
			workingBmp = null;
			try
			{
				workingBmp = BitmapUtils.createBitmap(width, height, originalBmp.getConfig());
			}
			catch(OutOfMemoryError e)
			{
				workingBmp = null;
				// One retry after a GC request; a second OutOfMemoryError leaves workingBmp null
				// and the method returns false.
				System.gc();
				
				try
				{
					workingBmp = BitmapUtils.createBitmap(width, height, originalBmp.getConfig());
				}
				catch(OutOfMemoryError e2)
				{
					workingBmp = null;
					System.gc();
				}
			}
		}
		
		boolean ready = true;
		if ( workingBmp == null )
		{
			ready = false;
			Log.e(TAG, "Failed to create working bitmap");
		}
		else
		{
			// Canvas and face points are only rebuilt on success; on failure they stay null from
			// the reset above.
			workingBmpCanvas = new Canvas(workingBmp);
			workingBmpCanvas.drawBitmap(originalBmp, 0.0f, 0.0f, null);
			facepoints = new FacePoints();
		}
		
		return ready;
	}
	
	public void updateFaceMask()
	{
		// Uses the original's size, so setBitmap or setOriginalBitmap must have run first.
		faceMaskBmp = MaskEngine.getInstance().generateUserFaceMaskFromFacePoints( facepoints, originalBmp.getWidth(), originalBmp.getHeight() );
	}
	
	public void setModelType(Type type)
	{
		mModelType = type;
	}

	public Bitmap getWorkingBitmap()
	{
		return workingBmp;
	}
	
	public Canvas getWorkingBitmapCanvas()
	{
		return workingBmpCanvas;
	}
	
	public void resetWorkingBitmap()
	{
		// Copies the original back over all edits; throws if setBitmap has never succeeded, since
		// the canvas is then null.
		workingBmpCanvas.drawBitmap(originalBmp, 0.0f, 0.0f, null);
	}
	
	public void setOriginalBitmap(Bitmap bmp)
	{
		originalBmp = bmp;
	}
	
	public Bitmap getOriginalBitmap()
	{
		return originalBmp;
	}
	
	public Bitmap getFaceMaskBitmap()
	{
		return faceMaskBmp;
	}
	
	public Type getModelType()
	{
		return mModelType;
	}
	
    public FacePoints getFacePoints()
	{
    	return facepoints;
	}

	public float getScale()
	{
		return scale;
	}
	
	public float getScaleInverse()
	{
		return 1.0f/scale;
	}
	
	//
	// Storage
	//
	File getTempDirectory()
	{
		File dir = new File( AppKeys.getContext().getFilesDir(), "temp_model_data" );
		
		if ( !dir.exists() )
			dir.mkdir();
		
		if ( !dir.isDirectory() )
			throw new RuntimeException("Failed to create temp directory for ModelData");
		
		return dir;
	}
	
	public boolean saveOriginalBitmap()
	{
		File tempDir = getTempDirectory();
		File bmpFile = new File(tempDir, TEMP_BITMAP);
		
		if ( bmpFile.exists() )
		{
			if ( !bmpFile.isFile() )
			{
				Log.e(TAG, "Should be a file: " + bmpFile.getAbsolutePath());
				return false;
			}
			
			else
			{
				// An old file is deleted before writing; a directory under that name makes the
				// call return false instead.
				bmpFile.delete();
			}
		}
		
		return NewPhotoManager.saveBitmap(originalBmp, bmpFile);
	}
	
	public boolean loadOriginalBitmap()
	{
		boolean loaded = false;
		File tempDir = getTempDirectory();
		File bmpFile = new File(tempDir, TEMP_BITMAP);
		
		if ( !bmpFile.isFile() )
		{
			Log.e(TAG, "Should be a file: " + bmpFile.getAbsolutePath());
		}
		
		else
		{
			Bitmap bmp = null;
			
			try
			{
				// Decoding failures and out-of-memory errors both fall through to a null bitmap
				// and a false result.
				bmp = BitmapUtils.decodeFile(bmpFile, Bitmap.Config.ARGB_8888, true, -1);
			}
			catch (IOException e) 
			{
				bmp = null;
				e.printStackTrace();
			} 
			catch (OutOfMemoryError e)
			{
				bmp = null;
				e.printStackTrace();
			}
			
			if ( bmp == null )
			{
				Log.e(TAG, "Failed to load original bitmap");
			}
			
			else
			{
				// Returns true only when the file decoded and setBitmap could also allocate the
				// working copy.
				loaded = setBitmap(bmp);
			}
		}
		
		return loaded;
	}
}
