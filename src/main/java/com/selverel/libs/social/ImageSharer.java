package com.selverel.libs.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.selverel.libs.ShareUtils;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.facebook.R;
import com.selverel.libs.tasks.SaveImageTask;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/** Saves, shares, e-mails or uploads to facebook an image provided by a delegate */
public class ImageSharer implements SaveImageTask.OnSaveCompleteListener {

	public enum Goal {
		facebook, email, share, save 
	};
	
	final String TAG = ImageSharer.class.getSimpleName();
	
	File saved;
	File shareSaved;
	
	boolean allowMultipleAttachments;
	ArrayList<File> emailSaved;

	/** most recent goal */
	Goal goal;
	/** pending e-mail subject/body while the attachments are saved */
	String subject, body;
	/** optional caller-set intent params */
	Intent shareIntent;
	
	Delegate delegate;
	Activity activity;
	
	String prefix;
	
	/** caller-defined params for the pending share */
	CharSequence[] shareParams;
	
	
	/** provides the images to post, e-mail or share */
	public static interface Delegate {

		/** called when a save - if delegate does not return bitmap, no save happens */
		public Bitmap getShareBitmap(ImageSharer me);

		/** multiple images to attach to an e-mail */
		public ArrayList<Bitmap> getShareBitmaps(ImageSharer me);

	}
	

	public ImageSharer(String fileOutPrefix, Activity act, Delegate del) {
		this.activity = act;
		this.prefix = fileOutPrefix;
		this.delegate = del;
		emailSaved = new ArrayList<File>();
		setAllowMultipleAttachments(false);
	}


	/**@return  true if can has email*/
	private boolean checkHasEmail() {
		if(!DeviceInfo.supportsSimpleEmail()) {
			DialogUtils.showOk(activity, R.string.dialogok_noemail_title, R.string.dialogok_noemail_message);
			return false;
		}			
		return true;
	}

	/**@return  true if can has internet*/
	private boolean checkInternetConnection() {
		if(!DeviceInfo.isInternetConnected()) {
			DialogUtils.showOk(activity, R.string.dialogok_nointernet_title, R.string.dialogok_nointernet_message);
			return false;
		}
		return true;
	}


	File saveBitmapToCache(Bitmap bmp) {

		File cacheDir = FilePaths.getCacheDir();

		// The name changes with uptime in milliseconds, for example share123456.jpg.
		File tempImage = new File(cacheDir, "share"+ SystemClock.elapsedRealtime()+ ".jpg");
		FileOutputStream out = null;
		boolean val = false;
		try {
			out = new FileOutputStream(tempImage);
			// JPEG at quality 95 of 100. A false result and a FileNotFoundException both leave val
			// false, so the file is deleted and null is returned after a toast.
			val = bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);

		} catch (FileNotFoundException e) {
		}
		// closeQuietly accepts null, so this also runs when the stream was never opened.
		IOUtils.closeQuietly(out);
		if (val == false) {
			tempImage.delete();
			tempImage = null;
			DialogUtils.makeToast("Error sharing");
		}
		return tempImage;

	}

	/** start saving, and return TRUE if came from clean slate, FALSE if already saved for the current goal */
	boolean saveNow() {

		// Every path that starts work or fails returns true. Callers act only on false, which
		// means a file for the goal already exists.
		boolean isNewSave = false;

		// premature saved detection
		if (saved != null && !saved.exists())
			saved = null;
		if (shareSaved != null && !shareSaved.exists())
			shareSaved = null;
		if (emailSaved.size() > 0) {
			boolean all = true;
			for(File file : emailSaved)
				if(!file.exists()) {
					all = false;
					break;
				}
			if(!all)
				emailSaved.clear();
		}

		// A new save starts unless a result already exists for the current goal: saved for save,
		// shareSaved for share, or a non-empty emailSaved for e-mail.
		if ( (saved == null || goal != Goal.save) && 
				(shareSaved == null || goal != Goal.share) &&
				!(emailSaved.size() > 0 && goal == Goal.email) ) {

			ArrayList<Bitmap> bmpArray;
			if(goal == Goal.email) {
				// Multiple images for e-mail
				if(allowMultipleAttachments)
					bmpArray = delegate.getShareBitmaps(this);
				else {
					// break down the single bitmap into a one-item array
					Bitmap bmp = delegate.getShareBitmap(this);
					bmpArray = bmp == null ? null : new ArrayList<Bitmap>();
					if (bmpArray != null)
						bmpArray.add(bmp);
				}
				if(bmpArray == null) {
					Log.e(TAG, "Failed to save multiple images for e-mail");
					return true;
				} else {
					for (Bitmap bmp : bmpArray) {
						File io = saveBitmapToCache(bmp);
						if(io == null) {
							Log.e(TAG, "Failed to save multiple images for e-mail");
							emailSaved.clear();
							return true;
						}
						emailSaved.add(io);
					}
					// Calls email again now that the files exist. The nested saveNow returns
					// false, so the nested call opens the e-mail. This call then returns true, and
					// the outer email() does nothing more.
					email(subject, body);
				}
			}
			else{
				Bitmap bmp = delegate.getShareBitmap(this);
				if (bmp == null) {
					Log.e(TAG, "Failed to save image");
					return true;
				}
				if (goal == Goal.save) {
					// The saved file arrives through onSaveComplete, with this object as the
					// listener.
					BitmapUtils.saveToPictures(activity, bmp, prefix, this);
				}
				else {
					File io = saveBitmapToCache(bmp);
					// The cached file goes straight to onSaveComplete, which records shareSaved
					// and calls doShare again. That second saveNow returns false and the share
					// opens. A failed cache write shares nothing.
					if (io != null)
						onSaveComplete(io);
				}
				
			}
				isNewSave = true;
		}
		return isNewSave;
	}

	public Goal getGoal() {
		return goal;
	}
	
	/** optional intent to use for the next share */
	public void setShareIntent(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}
	
	private void doShare() {
		goal = Goal.share;
		boolean isNewSave = saveNow();
		if (!isNewSave) {
			ShareUtils.shareImage(activity, shareSaved, shareIntent, shareParams);
			// The intent applies to one share only.
			shareIntent = null;
		}
	}
	
	/** save to pictures dir */
	public void save() {
		goal = Goal.save;
		boolean isNewSave = saveNow();
		if (!isNewSave) {
			DialogUtils.makeToast(R.string.toast_already_saved);
		}
	}

	/** upload straight up to facebook */
	public void facebook(String message) {
		if(checkInternetConnection()) {
			goal = Goal.facebook;
			Bitmap bmp = delegate.getShareBitmap(this);
			FacebookHelper.uploadPhoto(activity, bmp, message);
		}
	}

	public void email(String subject, String body) {
		if (checkInternetConnection() && checkHasEmail()) {
			goal = Goal.email;
			this.subject = subject;
			this.body = body;
			boolean isNewSave = saveNow();
			if (!isNewSave) {
				ShareUtils.shareEmail(activity, emailSaved, subject, body);
				// Subject and body stay set while files are saved, so the re-entry from saveNow
				// can pass them along.
				this.subject = null;
				this.body = null;
			}
		}

	}

	/** open on-device share intent */
	public void share(CharSequence ...message) {
		this.shareParams = message;
		doShare();
		shareParams = null;
	}

	/** @param multiple allow multiple images for e-mail, if the device supports it */
	public void setAllowMultipleAttachments(boolean multiple) {
		// A request for multiple attachments falls back to false when the device cannot send them.
		if(multiple)
			multiple = DeviceInfo.supportsEmailWithMultipleAttachments();
		allowMultipleAttachments = multiple;
	}


	/**
	 * Forgets all earlier results, so the next action regenerates its files even when they still
	 * exist.
	 */
	public void resetSaves() {
		saved = null;
		shareSaved = null;
		emailSaved.clear();
	}
	@Override
	public void onSaveComplete(File f) {
		if (goal == Goal.save) 
			saved = f;
		else if (goal == Goal.share)
			shareSaved = f;
		
		// Only a share is retried here. A save just records its file, and e-mail finishes inside
		// saveNow.
		if (goal != null && goal != Goal.save) {
			if (goal == Goal.share)
				doShare();
		}
	}

}
