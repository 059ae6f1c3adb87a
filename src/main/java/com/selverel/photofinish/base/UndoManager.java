/*
 * Keeps a bounded undo history of bitmaps as numbered PNG files in an "undo" folder under the
 * default save directory, writing and reading them on AsyncTasks. Two ids frame the history: files
 * numbered mFirstSaveId+1 through mLastSaveId are the live states, so at most mUndoSize of them
 * exist. save() writes a new newest file, and load() reads the newest file and, on success, drops
 * it from the history. Saving and loading exclude each other, public calls must come from the UI
 * thread, and both completions are handled on the UI thread before the delegate hears of them.
 */
package com.selverel.photofinish.base;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.IOException;

/**
 * The UndoManager to deal with limited Undo operations
 */
public class UndoManager
{
	static final String TAG = UndoManager.class.getSimpleName();

	//
	// MEMBERS
	//
	public interface Delegate
	{
		void onSaveStarted(UndoManager undoManager);
		void onSaveCompleted(UndoManager undoManager, boolean success);
		
		void onLoadStarted(UndoManager undoManager);
		void onLoadCompleted(UndoManager undoManager, Bitmap bmp);
	}
	
	/**
	 * Receives start and completion callbacks; the constructor rejects null, so calls on it need
	 * no null check.
	 */
	Delegate delegate;
	int mUndoSize;
	/**
	 * Ids at or below this are evicted; it only moves when the history is full.
	 */
	int mFirstSaveId;
	/**
	 * Id of the newest live file; equals mFirstSaveId when nothing can be undone.
	 */
	int mLastSaveId;
	/** whether the running save moved mFirstSaveId too, so a failure moves it back */
	boolean mSaveMovedFirst;
	boolean mIsSaving;
	boolean mIsLoading;
	
	SavingTask mSavingTask;
	LoadingTask mLoadingTask;
	
	//
	// SETUP
	//
	public UndoManager(Delegate del, int size)
	{
		if ( del == null )
			throw new NullPointerException("UndoManager delegate must not be null");
		if ( size <= 0 )
			throw new IllegalArgumentException("Bad size " + size);
		
		delegate = del;
		mUndoSize = size;
		mFirstSaveId = 0;
		mLastSaveId = 0;
		mIsSaving = false;
		mIsLoading = false;
	}	
	
	//
	// FILE
	//
	private File getUndoFolder()
	{
		// mkdir's result is not checked; the isDirectory test below catches both a failed create
		// and a plain file named "undo".
		File saveDir = FilePaths.getDefaultSaveDirectory();
		File undoDir = new File(saveDir, "undo");
		
		if ( !undoDir.exists() )
			undoDir.mkdir();
		
		if ( !undoDir.isDirectory() )
			throw new RuntimeException("undo is a reserved directory name: " + undoDir.getAbsolutePath());
		
		return undoDir;
	}
	
	File getUndoFile(int id)
	{
		File undoDir = getUndoFolder();
		return new File(undoDir, "bmp_" + id + ".png");
	}
	
	//
	// PUBLIC
	//
	public void clearUndo()
	{
		// Each cancel only asks its task to stop; the ids are reset right away rather than after
		// the task reports back.
		cancelSave();
		cancelLoad();
		deleteAllFiles();
		
		mFirstSaveId = 0;
		mLastSaveId = 0;
	}
	
	public boolean requestSave()
	{
		boolean requested = false;
		// Only reports whether a save may begin and starts nothing; while a load runs it cancels
		// that load and returns false, so the caller must ask again once the load completes.
		assertOnValidState();
		
		if ( getIsSaving() == false )
		{
			if ( getIsLoading() )
				cancelLoad();
			
			else
				requested = true;	
		}
		
		return requested;
	}
	
	public boolean save(Bitmap bmp)
	{
		boolean saved = false;
		
		assertOnValidState();
		if ( getIsSaving() == false )
		{
			if ( !getIsLoading() )
			{
				// Runs only when idle; a busy manager returns false, and a running load is
				// cancelled so a later call can succeed.
				saveBitmap(bmp);
				saved = true;
			}
			
			else
			{
				cancelLoad();
			}
		}
		
		return saved;
	}
	
	public boolean load()
	{
		boolean loaded = false;
		assertOnValidState();
		// Returns true once a load has started or, with an empty history, has already completed
		// with a null bitmap.
		if ( getIsSaving() == false && getIsLoading() == false )
		{
			loadBitmap();
			loaded = true;
		}
		
		return loaded;
	}
	
	
	//
	// INTERNAL
	//
	private void deleteAllFiles()
	{
		File undoDir = getUndoFolder();
		FilePaths.deleteDirContents(undoDir);
	}
	
	private void deleteUnusedFiles()
	{
		// Array of files in the undo directory
		File undoDir = getUndoFolder();
		File[] files = undoDir.listFiles();
		    
		// Every file here is assumed to be named "bmp_<id>.png"; the id is parsed from the text
		// after the last underscore.
		for (File file : files) 
		{	  
			// Extract the id
			String filenameNoExt = FilePaths.removeExtension( file.getName() );
			
			int start = filenameNoExt.lastIndexOf("_") + 1;
			String numStr = filenameNoExt.substring(start, filenameNoExt.length());
			int id = Integer.parseInt( numStr );
		    
		    // Example: first 1 and last 4 keep bmp_2 to bmp_4 and delete bmp_1.
		    if ( id <= mFirstSaveId || id > mLastSaveId )
		    {
			    file.delete();
		    }
		}
	}
		
	//
	// HANDLERS
	//
	private void saveBitmap(Bitmap bmp)
	{
		assertOnIdleState();
		delegate.onSaveStarted(this);
		
		Log.d(TAG, "saving bitmap");
		setIsSaving(true);
		
		
		// Ids move before the write starts; onSaveCompleted steps them back if the write fails.
		int check = mLastSaveId - mFirstSaveId;
		// Example with size 3: first 0 and last 3 give check 3, so both ids advance to 1 and 4,
		// bmp_4 is written, and the sweep after success deletes bmp_1.
		mSaveMovedFirst = check == mUndoSize;
		if ( check > mUndoSize )
		{
			throw new RuntimeException("Exceeded undo size limit");
		}
		
		else if ( check < 0 )
		{
			throw new RuntimeException("Bad id state " + mLastSaveId + " vs " + mFirstSaveId);
		}
				
		// Update the id's
		else if ( check == mUndoSize )
		{
			mFirstSaveId += 1;
			mLastSaveId += 1;
		}
		
		else
		{
			mLastSaveId += 1;
		}
		
		
		// Record file
		File file = getUndoFile(mLastSaveId);
		
		mSavingTask = new SavingTask();
		mSavingTask.execute(file, bmp);
	}
	
	private void loadBitmap()
	{
		assertOnIdleState();
		delegate.onLoadStarted(this);
		
		Log.d(TAG, "loading bitmap");
		setIsLoading(true);
		
		// The newest live file is the state to restore; its id is removed only after a successful
		// read.
		File file = getUndoFile(mLastSaveId);
	
		
		int check = mLastSaveId - mFirstSaveId;
		if ( check > mUndoSize )
		{
			throw new RuntimeException("Exceeded undo size limit");
		}
		
		else if ( check < 0 )
		{
			throw new RuntimeException("Bad id state " + mLastSaveId + " vs " + mFirstSaveId);
		}
		
		if ( check == 0 )
		{
			// This is the case when we requested an undo but did not have any previous saves
			onLoadCompleted(null);
		}
		
		else
		{
			mLoadingTask = new LoadingTask();
			mLoadingTask.execute(file);
		}
	}
	
	
	/**
	 * Cancels the save operation on a best effort basis
	 */
	public void cancelSave()
	{
		assertOnValidState();
		if ( mSavingTask != null )
			mSavingTask.cancel(true);
	}
		
	/**
	 * Cancels the load operation on a best effort basis
	 */
	public void cancelLoad()
	{
		assertOnValidState();
		if ( mLoadingTask != null )
			mLoadingTask.cancel(true);
	}
		
	/**
	 * 
	 * @return - whether there is an available state to undo
	 */
	public boolean canUndo()
	{
		return mLastSaveId > mFirstSaveId;
	}
	
	
	//
	// INTERNAL
	//	
	private void assertOnValidState()
	{
		ThreadUtils.assertOnUIThread();
		// Both flags set at once would mean the mutual exclusion was broken.
		if ( mIsSaving && mIsLoading )
			throw new RuntimeException("We cannot be saving and loading at the same time");
	}
	
	private void assertOnIdleState()
	{
		ThreadUtils.assertOnUIThread();
		if ( mIsSaving || mIsLoading )
			throw new RuntimeException("We are not in idle state");
	}
	
	private void setIsSaving(boolean saving)
	{
		ThreadUtils.assertOnUIThread();
		mIsSaving = saving;
	}
	
	private boolean getIsSaving()
	{
		ThreadUtils.assertOnUIThread();
		return mIsSaving;
	}
	
	private void setIsLoading(boolean loading)
	{
		ThreadUtils.assertOnUIThread();
		mIsLoading = loading;
	}
	
	private boolean getIsLoading()
	{
		ThreadUtils.assertOnUIThread();
		return mIsLoading;
	}
		
	//
	// INTERNAL
	//	
	class LoadingTask extends AsyncTask<File, Void, Bitmap> 
	{	
		@Override
		protected Bitmap doInBackground(File... params) 
		{
			File saveFile = params[0];
			
			Bitmap bitmap = null;
				
			// Checked before and after decoding, so a cancel during the read still yields null.
			if ( isCancelled() )
			{
				bitmap = null;
			}
			
			else
			{
				try 
				{
					bitmap = BitmapUtils.decode(saveFile, Bitmap.Config.ARGB_8888, true, -1);
				} 
				catch (IOException e) 
				{
					bitmap = null;
					e.printStackTrace();
				} 
				catch (OutOfMemoryError e)
				{
					bitmap = null;
					e.printStackTrace();
				}
				
				if ( isCancelled() )
				{
					bitmap = null;
				}
			}
					
			return bitmap;
		}
	
		@Override
		protected void onPostExecute(Bitmap result)
		{
			onLoadCompleted(result);
		}
	
		@Override
		protected void onCancelled() 
		{ 
			onLoadCompleted(null);
		}
	};
	
	class SavingTask extends AsyncTask<Object, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params) 
		{
			File saveFile = (File) params[0];
			Bitmap bmp = (Bitmap) params[1];
			
			Boolean saved = false;
			
			if ( isCancelled() )
			{
				saved = false;
			}
			else
			{
				saved = BitmapUtils.saveBitmap(bmp, saveFile);
				
				// A file written after cancellation is removed so it cannot stand as a live state.
				if ( saved && isCancelled() )
				{
					saveFile.delete();
					saved = false;
				}
			}
			
			return saved;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onSaveCompleted( result.booleanValue() );
		}

		@Override
		protected void onCancelled() 
		{ 
			onSaveCompleted(false);
		}

	}
	
	void onSaveCompleted(final boolean success)
	{
		// Re-posts itself to the main handler so ids and flags change only on the UI thread.
		if ( !ThreadUtils.isUIThread() )
		{
			ThreadUtils.getMainHandler().post(new Runnable() 
			{
				@Override
	        	public void run() 
	        	{
					onSaveCompleted(success);
	        	}
			});
		}
		
		else
		{
			boolean verifiedSuccess = success;
			
			// Both ids at zero means no slot is reserved, as after clearUndo, so the result is
			// reported as a failure and the ids are left alone.
			if ( mLastSaveId == 0 && mFirstSaveId == 0 )
			{
				verifiedSuccess = false;
			}
			
			// Fix our last id
			else if ( success == false )
			{
				mLastSaveId -= 1;
				if ( mSaveMovedFirst )
					mFirstSaveId -= 1;
			}
			
			// Runs after the id fix so the failed or evicted file is swept too; a failed save
			// evicts nothing.
			deleteUnusedFiles();
			setIsSaving(false);
			
			Log.d(TAG, "save bitmap completed " + verifiedSuccess);
			
			delegate.onSaveCompleted(this, verifiedSuccess);
		}
	}
	
	void onLoadCompleted(final Bitmap bmp)
	{
		if ( !ThreadUtils.isUIThread() )
		{
			ThreadUtils.getMainHandler().post(new Runnable() 
			{
				@Override
	        	public void run() 
	        	{
					onLoadCompleted(bmp);
	        	}
			});
		}
		
		else
		{
			boolean success = bmp != null;
			
			if ( mLastSaveId == 0 && mFirstSaveId == 0 )
			{
				success = false;
			}
			
			// Only a decoded bitmap shrinks the history; a failed or cancelled read leaves the
			// newest file in place for another try.
			if ( success )
				mLastSaveId -= 1;
			
			setIsLoading(false);
			
			Log.d(TAG, "load bitmap completed " + success);
			
			if ( success )
			{
				delegate.onLoadCompleted(this, bmp);
			}
			else
			{
				delegate.onLoadCompleted(this, null);
			}
		}
	}
	
	
	
}
