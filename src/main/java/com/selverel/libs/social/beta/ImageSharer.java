package com.selverel.libs.social.beta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

/** Saves, shares, e-mails or uploads to facebook images provided by a delegate, tracking goals on a stack */
public class ImageSharer implements SaveImageTask.OnSaveCompleteListener {

	public enum Goal {
		facebook, email, share, save 
	};
	
	final String TAG = ImageSharer.class.getSimpleName();
	
	File saved;
	
	/** pending e-mail subject/body */
	String subject, body;
	/** optional caller-set intent params */
	Intent shareIntent;
	
	CharSequence[] shareParams;
	
	Stack<Goal> goalStack = new Stack<ImageSharer.Goal>();
	
	Delegate delegate;
	Activity activity;
	
	String prefix;
	
	ArrayList<File> emailSaved;
	
	/** provides the images to post, e-mail or share */
	public static interface Delegate {

		/** images to save or share */
		public List<Bitmap> getShareBitmaps(ImageSharer me);

		/** decides whether the share goal should execute with the saved files */
		public boolean shouldDoGoal(ImageSharer me, List<File> savedFiles);

	}
	

	public ImageSharer(String fileOutPrefix, Activity act, Delegate del) {
		this.activity = act;
		this.prefix = fileOutPrefix;
		this.delegate = del;
		emailSaved = new ArrayList<File>();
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
		File tempImage = new File(cacheDir, "share"+ SystemClock.elapsedRealtime()+ "_" + emailSaved.size() + ".jpg");
		FileOutputStream out = null;
		boolean val = false;
		try {
			out = new FileOutputStream(tempImage);
			val = bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (FileNotFoundException e) {
		}
		IOUtils.closeQuietly(out);
		if (val == false) {
			tempImage.delete();
			tempImage = null;
			DialogUtils.makeToast("Error sharing");
		}
		return tempImage;
	}

	/** start saving; return TRUE if an asynchronous save or a failure happened, FALSE if the files are ready for the current goal */
	boolean saveNow() {

		boolean isNewSave = false;

		// premature saved detection
		if (saved != null && !saved.exists())
			saved = null;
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
		

		// Share and e-mail both use emailSaved, so files cached for one goal are reused by the
		// other.
		if ( (saved == null || getGoal() != Goal.save) &&
				!(emailSaved.size() > 0 && getGoal() == Goal.share) &&
				!(emailSaved.size() > 0 && getGoal() == Goal.email) ) {
			
			List<Bitmap> bmpArray = delegate.getShareBitmaps(this);
			if(bmpArray == null) {
				Log.e(TAG, "Failed to save multiple images for e-mail");
				/* return a-ok so we don't try again    */
				return true;
			}		
				
			if (getGoal() == Goal.save) {
				// Only the first bitmap is saved to pictures. The result arrives through
				// onSaveComplete, which pops the save goal.
				BitmapUtils.saveToPictures(activity, bmpArray.get(0), prefix, this);
				return true;
			}
			else {
				for (Bitmap bmp : bmpArray) {
					File io = saveBitmapToCache(bmp);
					if(io == null) {
						Log.e(TAG, "Failed to save multiple images for e-mail");
						emailSaved.clear();
						return true;
					}
					emailSaved.add(io);
				}
			}
		}
		// isNewSave is never set, so a successful cache write returns false and share or e-mail
		// callers act at once. True means either a pictures save is under way or a failure
		// occurred.
		return isNewSave;
	}

	public Goal getGoal() {
		// The current goal is the top of the stack, or null when it is empty. Each action pushes
		// its goal and pops it when done. A save to pictures leaves it on the stack for
		// onSaveComplete.
		return goalStack.size() == 0 ? null : goalStack.peek();
	}
	
	/** optional intent to use for the next share */
	public void setShareIntent(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}
	
	public void setupIntent(Intent intent) {

		/* if multiple images, pass along multiple URI ArrayList    */
		if(emailSaved.size() > 1) {
			ArrayList<Uri> uris = new ArrayList<Uri>(emailSaved.size());
			for (File image : emailSaved) {
				uris.add(Uri.fromFile(image));
			}
			intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		}
		else {
			/* pass along single file    */
			File file = emailSaved.get(0);
			/* if caller did't set his own type, use our extension    */
			if(intent.getType() == null) {
				String ext = FilePaths.getExtension(file.toString());
				if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
					intent.setType("image/jpeg");
				else
					intent.setType("image/" + ext);
			}
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
	}
	
	private void doShare() {
		goalStack.push(Goal.share);
		boolean isNewSave = saveNow();
		if (!isNewSave) {
			// The delegate can veto the share. The intent is dropped and the goal popped either
			// way.
			if(delegate.shouldDoGoal(this, emailSaved)) {
				// Only the first saved file is shared.
				ShareUtils.shareImage(activity, emailSaved.get(0), shareIntent, shareParams);
			}
			shareIntent = null;
		}
		// A failed save shares nothing, so the goal is done either way.
		goalStack.pop();
	}
	
	/** save to pictures dir */
	public void save() {
		goalStack.push(Goal.save);
		boolean isNewSave = saveNow();
		if (!isNewSave) {
			// The file already exists, so the goal is popped at once and the user is told.
			goalStack.pop();
			DialogUtils.makeToast(R.string.toast_already_saved);
		}
	}

	/** upload straight up to facebook */
	public void facebook(String message) {
		if(checkInternetConnection()) {
			// The facebook goal stays pushed only around the upload, so getShareBitmaps can read
			// it through getGoal.
			goalStack.push(Goal.facebook);
			List<Bitmap> bmps = delegate.getShareBitmaps(this);
			if (bmps != null)
				FacebookHelper.uploadPhoto(activity, bmps.get(0), message);
			goalStack.pop();
		}
	}

	public void email(String subject, String body) {
		if (checkInternetConnection() && checkHasEmail()) {
			goalStack.push(Goal.email);
			this.subject = subject;
			this.body = body;
			boolean isNewSave = saveNow();
			if (!isNewSave) {
				ShareUtils.shareEmail(activity, emailSaved, subject, body);
				this.subject = null;
				this.body = null;
			}
			// A failed save sends nothing, so the goal is done either way.
			goalStack.pop();
		}
	}

	/** open on-device share intent */
	public void share(CharSequence ...message) {
		this.shareParams = message;
		doShare();
		shareParams = null;
	}


	public void resetSaves() {
		saved = null;
		emailSaved.clear();
	}
	@Override
	public void onSaveComplete(File f) {
		if (getGoal() == Goal.save) 
			saved = f;
		else if (getGoal() == Goal.share) {
			// A share result replaces the whole list with the single new file.
			emailSaved.clear();
			emailSaved.add(f);
		}
		
		// save() left its goal on the stack while the save ran, so it is popped here.
		if (getGoal() == Goal.save) {
			goalStack.pop();
		}
		
		// With share on top, the share is retried now that the file exists.
		if (getGoal() == Goal.share) {
			doShare();
		}
	}

}
