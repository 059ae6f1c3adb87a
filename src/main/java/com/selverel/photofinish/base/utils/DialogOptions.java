/*
 * Supplies dialog labels, each read once from string resources through the AppKeys context and
 * cached in a static field. When a resource lookup throws NotFoundException, a built-in English
 * default is logged and cached instead. The null check in every getter is the only cache control,
 * so the first result, resource or fallback, is kept for the life of the process.
 */
package com.selverel.photofinish.base.utils;

import android.content.res.Resources.NotFoundException;
import android.util.Log;

import com.selverel.photofinish.base.R;
import com.selverel.utils.AppKeys;

public class DialogOptions {
	
	static final String TAG = DialogOptions.class.getSimpleName();

	// Strings Cache
	private static String mMyPhoto = null;
	/**
	 * Each field stays null until its getter's first call.
	 */
	private static String mModel = null;
	private static String mGallery = null;
	private static String mCamera = null;
	private static String mFacebook = null;
	private static String mEmail = null;
	private static String mOther = null;
	
	private static String mAdjust = null;
	private static String mCancel = null;

	/**
	 * After the first call, the cached value is returned without touching resources.
	 */
	public static String myPhoto() {
		if (mMyPhoto == null) {
			try {
				// Only NotFoundException is caught here, so any other failure from the context
				// lookup reaches the caller and leaves the cache null for a retry.
				mMyPhoto = AppKeys.getContext().getString(R.string.dialog_myphoto);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_myphoto in res");
				// The fallback is cached too, so a missing resource is looked up only once.
				mMyPhoto = "My Photo";
			}
		}
		return mMyPhoto;
	}

	public static String model() {
		if (mModel == null) {
			try {
				mModel = AppKeys.getContext().getString(R.string.dialog_model);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_model in res");
				mModel = "Model";
			}
		}
		return mModel;
	}

	public static String gallery() {
		if (mGallery == null) {
			try {
				mGallery = AppKeys.getContext().getString(R.string.dialog_gallery);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_gallery in res");
				mGallery = "Gallery";
			}
		}
		return mGallery;
	}

	public static String camera() {
		if (mCamera == null) {
			try {
				mCamera = AppKeys.getContext().getString(R.string.dialog_camera);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_camera in res");
				mCamera = "Camera";
			}
		}
		return mCamera;
	}

	public static String facebook() {
		if (mFacebook == null) {
			try {
				mFacebook = AppKeys.getContext().getString(R.string.dialog_facebook);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_facebook in res");
				mFacebook = "Facebook";
			}
		}
		return mFacebook;
	}

	public static String email() {
		if (mEmail == null) {
			try {
				mEmail = AppKeys.getContext().getString(R.string.dialog_email);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_email in res");
				mEmail = "Email";
			}
		}
		return mEmail;
	}

	/**
	 * The fallback keeps its trailing ellipsis.
	 */
	public static String other() {
		if (mOther == null) {
			try {
				mOther = AppKeys.getContext().getString(R.string.dialog_other);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_other in res");
				mOther = "Other...";
			}
		}
		return mOther;
	}

	public static String adjust() {
		if (mAdjust == null) {
			try {
				mAdjust = AppKeys.getContext().getString(R.string.dialog_adjust);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_adjust in res");
				mAdjust = "Adjust";
			}
		}
		return mAdjust;
	}

	/**
	 * This uses the same lazy lookup and fallback pattern as the other getters.
	 */
	public static String cancel() {
		if (mCancel == null) {
			try {
				mCancel = AppKeys.getContext().getString(R.string.dialog_cancel);
			} catch (NotFoundException e) {
				Log.d(TAG, "Could not find R.string.dialog_cancel in res");
				mCancel = "Cancel";
			}
		}
		return mCancel;
	}
}
