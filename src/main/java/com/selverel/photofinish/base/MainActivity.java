/*
 * Hosts the photo-editing screen, from a logo or loading screen through to the clone, GPU-rendered
 * and erase tools. onCreate shows the logo view. Once it has drawn, init builds every view and
 * tool and then loads the default model. Photos arrive through the NewPhotoManager callbacks as a
 * ModelData. Camera and gallery photos pass through face detection and the adjust view before a
 * tool starts. Menu buttons call goToTool, which resets the shared views and tools before
 * activating one. mCurrentModel, mCurTool and mActivityReady are shared by all these paths, and
 * activity results that arrive before init are stored and replayed at its end.
 */
package com.selverel.photofinish.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.RequestCodes;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.modipage.ModiPage;
import com.selverel.libs.modipage.ModiPageConfig;
import com.selverel.libs.modipage.SmartDrawerLayout;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.social.ImageSharer;
import com.selverel.libs.utils.AdmobUtils;
import com.selverel.libs.utils.AppRater;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.utils.svg.SVGUtils;
import com.selverel.libs.widget.LabelledImageButton;
import com.selverel.libs.widget.PremiumPopup;
import com.selverel.libs.widget.logoview.IOLogoView;
import com.selverel.math.Vector2D;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.photofinish.base.drawable.CloneCircleDrawable;
import com.selverel.photofinish.base.tools.BrightenTool;
import com.selverel.photofinish.base.tools.CloneTool;
import com.selverel.photofinish.base.tools.DrawingTool;
import com.selverel.photofinish.base.tools.PerfectTool;
import com.selverel.photofinish.base.tools.SmoothTool;
import com.selverel.photofinish.base.utils.DialogOptions;
import com.selverel.photofinish.base.utils.FlurryTracking;
import com.selverel.photofinish.base.utils.GeneralUtility;
import com.selverel.photofinish.base.utils.LayoutSizes;
import com.selverel.photofinish.base.utils.MemoryManager;
import com.selverel.photofinish.base.widgets.FaceDetectView;
import com.selverel.photofinish.base.widgets.LoadingLayout;
import com.selverel.photofinish.base.widgets.PhotoFinishView;
import com.selverel.photofinish.base.widgets.ToolImageButton;
import com.selverel.photofinish.base.widgets.adjust.AdjustView;
import com.selverel.utils.AppKeys;
import com.selverel.utils.ChartBoostUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.Flurry;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Implements every helper's delegate interface so that the menus, tools, dialogs and loaders all
 * report back to this single activity, which then changes the shared model and views.
 */
public class MainActivity extends SignalActivity implements
		AdjustView.Delegate, CloneCircleDrawable.Delegate,
		DrawingTool.Delegate, FaceDetectView.Delegate, ImageSharer.Delegate,
		LoadingLayout.Delegate, ModiPage.Delegate, NewPhotoManager.Delegate,
		PhotoFinishView.Delegate, UndoManager.Delegate {
	/**
	 * Stored under INSTANCE_STATE_GETTING_PHOTO; onCreate treats any value above
	 * GETTING_PHOTO_NONE as a restart in the middle of choosing a photo.
	 */
	final static int GETTING_PHOTO_NEW = 0;
	final static int GETTING_PHOTO_NONE = -1;
	/**
	 * Bundle keys read in onCreate when the activity is recreated from saved state.
	 */
	final static String INSTANCE_STATE_GETTING_PHOTO = "getting_photo";
	final static String INSTANCE_STATE_PROGRESS_SAVED = "progress_saved";
	final static String INSTANCE_STATE_PROGRESS_TIMESTAMP = "progress_timestamp";

	/**
	 * onCreate multiplies this by 86400000 ms per day, so 1 gives a window of 86,400,000 ms; the
	 * product still fits in an int.
	 */
	final static int PROGRESS_CACHE_DURATION = 1; // in days
	final static String PROGRESS_DIRECTORY = "user_progress";
	final static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Ordinals double as child indexes in mMenuTool, so this order must match the order in which
	 * setupMenuTool adds its buttons (clone, perfect, smooth, brighten, erase).
	 */
	public enum Tool {
		CLONE, PERFECT, SMOOTH, BRIGHTEN, ERASE,
	}

	/**
	 * Non-null only between an early onActivityResult and the end of init, which replays it and
	 * clears it.
	 */
	ActivityResultBackup mActivityResultBackup;
	AdjustView mAdjustView;
	AdmobUtils.AdViewWrapper mAdmobView;
	AppRater mAppRater;
	BrightenTool mBrightenTool;

	ArrayList<String> mChartBoostLocations;

	// data
	Tool mCurTool; // current editing tool
	ModelData mCurrentModel;
	/**
	 * Only ever compared with GETTING_PHOTO_NONE in the code here, to pick the loading image
	 * rather than the logo.
	 */
	int mGettingPhotoState;

	ImageSharer mImageSharer;
	/**
	 * True only when the restored bundle flags saved progress less than one cache duration old;
	 * here it only chooses the logo image.
	 */
	boolean mLoadProgress;
	LinearLayout mMenuMain;
	LinearLayout mMenuTool;
	NewPhotoManager mNewPhotoManager;
	PhotoFinishView mPhotoFinishView;
	PremiumPopup mPremiumPopup;
	UndoManager mUndoManager;
	/**
	 * Stays false until init has built every view; onActivityResult, onBackPressed and
	 * onSaveInstanceState check it before touching those views.
	 */
	boolean mActivityReady = false;
	/**
	 * Both PhotoFinishView and CloneTool are added to this listener, so the clone tool follows the
	 * photo view's zoom and pan matrix.
	 */
	SynchMatrixListener mSynchMatrixListener;
	JNIHelper mJNIHelper;
	LoadingLayout mLoadingView;

	IOLogoView mLogoView;
	Flurry mFlurry;
	SmartDrawerLayout mModiPageDrawer;

	// non-photo specific tools
	PerfectTool mPerfectTool;
	SmoothTool mSmoothTool;

	/**
	 * A 1x1 view placed next to the photo view; the Perfect, Smooth and Brighten tools are given
	 * it to render their effects.
	 */
	GPUImageView mGPUImageView;

	// non-photo specific view
	TextView mToolLabelView;

	// photo specific view (reset for different photos)
	FaceDetectView mFaceDetectView;

	// photo specific tools
	CloneTool mCloneTool;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every create so that a recreated activity again buffers results until init
		// runs.
		mActivityReady = false;
		// Must run first: it creates mAppRater, which the fresh-session branch below uses.
		doBeforeLogoScreen();
		if (savedInstanceState == null) {
			// beginning of program session
			mAppRater.appLaunched();
			mGettingPhotoState = GETTING_PHOTO_NONE;
			mLoadProgress = false;
		} else {
			// restored from saved instance state
			mGettingPhotoState = savedInstanceState.getInt(
					INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_NONE);
			boolean isProgressSaved = savedInstanceState.getBoolean(
					INSTANCE_STATE_PROGRESS_SAVED, false);
			if (isProgressSaved) {
				// check if cache is not expired
				long curTime = System.currentTimeMillis();
				long saveTime = savedInstanceState.getLong(
						INSTANCE_STATE_PROGRESS_TIMESTAMP, -1);
				// Example: saved 10 hours ago gives 36,000,000 ms, which is below 86,400,000, so
				// progress loads. A missing timestamp of -1 makes the difference larger than the
				// current time, so nothing loads.
				if (curTime - saveTime < PROGRESS_CACHE_DURATION * 86400000) {
					mLoadProgress = true;
				}
			}
		}
		// A restart during photo picking or with saved progress shows the loading image instead of
		// the logo.
		if (mGettingPhotoState > GETTING_PHOTO_NONE || mLoadProgress) {
			mLogoView = new IOLogoView(this,
					findViewById(android.R.id.content),
					"asset://libs/Others/loading.png");
		} else {
			mLogoView = new IOLogoView(this,
					findViewById(android.R.id.content),
					"asset://libs/Others/logo.png");
		}
		mLogoView.delegate = new IOLogoView.Delegate() {

			@Override
			public void onFirstDraw(IOLogoView ioLogo) {
				// Waits 50 ms after the logo's first frame, then forces it in front, because
				// init's setContentView would otherwise cover it.
				mLogoView.postDelayed(new Runnable() {

					@Override
					public void run() {
						mLogoView.forceFront();
						mLogoView.bringToFront();

						// actual initialization happens after logo view is
						// ready
						init();

						// Tells the logo view that init has finished, after all views and the
						// default model load have been started.
						mLogoView.doneIniting();
					}
				}, 50);
			}

			@Override
			public void onFadeOutStart(IOLogoView ioLogo) {
				// mAdmobView exists only when setupAdmob ran for a non-premium build, so the null
				// check also covers premium builds.
				if (mAdmobView != null && !isPremium()) {
					mAdmobView.refreshAd();
				}
			}

			@Override
			public void onFadeOutDone(IOLogoView ioLogo) {
			}
		};
	}

	void init() {
		// Sizes must be computed before setContentView and the setup methods, which all read
		// LayoutSizes fields.
		LayoutSizes.calculateSizes();
		setContentView(R.layout.activity_main);
		setupAdmob();

		mNewPhotoManager = new NewPhotoManager(this, this);
		mImageSharer = new ImageSharer(getAppName(), this, this);
		// Created before the view setup, because setupPhotoFinishView and setupTools hand this
		// manager to the photo view and the clone tool.
		mUndoManager = new UndoManager(this, MemoryManager.undoStackSize);

		/* BEGIN VIEW OBJECT INITIALIZATION */
		setupLoadingView();
		setupMenuMain();
		setupMenuTool();
		// Must come before setupGPUImageView, which inserts the GPU view relative to
		// mPhotoFinishView.
		setupPhotoFinishView();
		setupToolLabelView();
		setupAdjustView();
		setupFaceDetectView();
		setupPremiumButton();
		setupPremiumPopup();
		setupModiPage();
		setupGPUImageView(); // needed by GPUImage tools
		// Runs after the photo view exists and mUndoManager is set, so the clone tool can join the
		// shared matrix listener.
		setupTools();
		/* END VIEW OBJECT INITIALIZATION */

		mActivityReady = true;
		// Called once everything is built; empty here, but it runs after the ready flag is set.
		onActivityReady();

		loadDefaultModel();

		// Stops any GPU render started by the default model, then replays the buffered result,
		// which now passes the ready check in onActivityResult.
		if (mActivityResultBackup != null) {
			Log.d(TAG, "Re-run onActivityResult for new photo");
			mPerfectTool.stopRendering();
			mSmoothTool.stopRendering();
			mBrightenTool.stopRendering();
			Log.d(TAG, "Cancel gpu tools");
			onActivityResult(mActivityResultBackup.requestCode,
					mActivityResultBackup.resultCode, mActivityResultBackup.data);
		}
		mActivityResultBackup = null;
	}

	void askClearPhoto() {
		// Asks for confirmation first; only Yes calls clearPhoto, and No closes the dialog with no
		// further action.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_clearphoto_title)
				.setMessage(R.string.dialog_clearphoto_message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								clearPhoto();
							}
						}).setNegativeButton(R.string.no, null).show();
	}

	void askSaveNewModel() {

	}

	void askShare() {
		// The option list has four or five entries depending on the store, because Facebook is
		// left out for the Samsung store.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ArrayList<String> arrayBuilder = new ArrayList<String>();
		final String items[];

		if (AppKeys.getShared().appStore != AppKeys.AppStore.Samsung) {
			arrayBuilder.add(DialogOptions.facebook());
		}
		arrayBuilder.add(DialogOptions.gallery());
		arrayBuilder.add(DialogOptions.email());
		arrayBuilder.add(DialogOptions.other());
		arrayBuilder.add(DialogOptions.cancel());
		items = arrayBuilder.toArray(new String[arrayBuilder.size()]);

		builder.setTitle(R.string.dialog_share_title).setItems(items,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Compares the chosen label with DialogOptions strings rather than using
						// the index, because the index shifts when Facebook is absent. Cancel
						// matches no branch but is still tracked.
						String whichStr = items[which];
						mImageSharer.resetSaves();
						if (whichStr.equals(DialogOptions.gallery()))
							mImageSharer.save();
						else if (whichStr.equals(DialogOptions.facebook()))
							mImageSharer.facebook(null);
						else if (whichStr.equals(DialogOptions.email()))
							mImageSharer.email(getAppName(), getEmailBody());
						else if (whichStr.equals(DialogOptions.other()))
							mImageSharer.share();
						FlurryTracking.shareOptionSelected(whichStr);
					}

				}).show();
	}

	void askWaitForTool() {
		// A plain OK dialog shown when a tool reports through its delegate that the user must
		// wait; its dismiss listener does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_draw_wait_title)
				.setMessage(R.string.dialog_draw_wait_message)
				.setPositiveButton(R.string.dialog_ok, null).show()
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
	}

	/**
	 * Shows a toast and returns true while the loading layout reports work in progress; otherwise
	 * returns false with no side effect.
	 */
	boolean checkIsLoading() {
		if (mLoadingView.isLoading()) {
			DialogUtils.makeToast(R.string.toast_loading_message);
			return true;
		} else {
			return false;
		}
	}

	void clearPhoto() {
		// Drops compare mode and any adjust session before the reset, so those views do not keep
		// pointing at the old working bitmap.
		hideBeforeImage();
		hideAdjustView();
		mPhotoFinishView.resetForClearPhoto();
		mCloneTool.resetForClearPhoto();
		mPerfectTool.stopRendering();
		mSmoothTool.stopRendering();
		mBrightenTool.stopRendering();
		// The working bitmap is reset while the undo stack is cleared right after; validateUndo
		// then disables the undo button to match the empty stack.
		mCurrentModel.resetWorkingBitmap();
		mUndoManager.clearUndo();
		validateUndo();
		mPhotoFinishView.fitContents();
		System.gc();
		// Re-entering the current tool rebuilds its effect from the freshly reset working bitmap.
		goToTool(mCurTool);
	}

	void doBeforeLogoScreen() {
		// Sets up what must exist before the logo appears: native helper, request codes, memory
		// multiplier, analytics, ChartBoost and the app rater.
		mSynchMatrixListener = new SynchMatrixListener();
		mJNIHelper = JNIHelper.init(this);
		RequestCodes.registerWith(this);
		MemoryManager.loadMemoryMultiplier();

		// external Classes
		mFlurry = new Flurry(this);
		setupChartBoost();
		mAppRater = new AppRater(this);
	}

	void goToTool(Tool tool) {
		// Resets shared state for every tool: compare mode, button selection, label, photo view
		// background, clone tool and all three GPU renders. Only then does it activate the chosen
		// tool.
		hideBeforeImage();

		// menu tool reset
		for (int i = 0; i < mMenuTool.getChildCount(); i++) {
			ToolImageButton button = (ToolImageButton) mMenuTool.getChildAt(i);
			button.setSelected(false);
			// The chosen tool's button keeps its text; this relies on the ordinal matching the
			// button index.
			if (i != tool.ordinal())
				button.hideText();
		}

		// clear previous tools
		// representation: tool name
		mToolLabelView.setText("");
		// representation: effect
		mPhotoFinishView.resetForNewTool(); // make new background
		// function: clone tool
		mCloneTool.resetForNewTool();
		// function: others
		mPerfectTool.stopRendering();
		mSmoothTool.stopRendering();
		mBrightenTool.stopRendering();

		// goto tool and it's representation
		switch (tool) {
		case CLONE:
			mMenuTool.getChildAt(Tool.CLONE.ordinal()).setSelected(true);

			mToolLabelView.setText(getString(R.string.tool_step_clone));
			mCloneTool.activate(mCurrentModel.getWorkingBitmap());
			break;
		case PERFECT:
			mMenuTool.getChildAt(Tool.PERFECT.ordinal()).setSelected(true);
			mToolLabelView.setText(getString(R.string.tool_step_perfect));
			mPerfectTool.activate(mGPUImageView, mCurrentModel);
			// GPU tools render asynchronously, so the loading view stays up until onRenderFinished
			// hides it.
			mLoadingView.show();
			break;
		case SMOOTH:
			mMenuTool.getChildAt(Tool.SMOOTH.ordinal()).setSelected(true);
			mToolLabelView.setText(getString(R.string.tool_step_smooth));
			mSmoothTool.activate(mGPUImageView, mCurrentModel);
			mLoadingView.show();
			break;
		case BRIGHTEN:
			mMenuTool.getChildAt(Tool.BRIGHTEN.ordinal()).setSelected(true);
			mToolLabelView.setText(getString(R.string.tool_step_brighten));
			mBrightenTool.activate(mGPUImageView, mCurrentModel);
			mLoadingView.show();
			break;
		case ERASE:
			mMenuTool.getChildAt(Tool.ERASE.ordinal()).setSelected(true);
			mToolLabelView.setText(getString(R.string.tool_step_erase));
			// Erase needs no render: the original bitmap is used directly as the effect paint.
			mPhotoFinishView.updateEffectPaint(mCurrentModel
					.getOriginalBitmap());
			break;
		}
		// Saved last, so clearPhoto and onAdjustmentComplete can re-enter the same tool later.
		mCurTool = tool;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the menu key press whenever the drawer exists, so that only the key release
		// acts on it.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (mModiPageDrawer != null)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (mModiPageDrawer != null)) {
			// mModiPageDrawer is null for the SlideME store, in which case the key goes to the
			// default handling.
			mModiPageDrawer.openDrawer();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	/**
	 *
	 * Full Name with domain (eg. com.xxxx.xxxx)
	 */
	public String getPremiumPackageName() {
		return "com.selverel.photofinish.pro";
	}

	String getEmailBody() {
		// Builds an HTML body that appends a link to the app details website, with the app name as
		// the link text.
		return getString(R.string.email_body)
				+ "<br /><a href=\""
				+ AppKeys.getAppDetailsWebsite()
				+ "\">"
				+ getAppName()
				+ "</a><br />";
	}

	/** helper to simplify menu/tool button setup */
	LabelledImageButton getMenuButton(String imagePath, String label,
			OnClickListener clickListener) {
		LabelledImageButton button = new LabelledImageButton(this);
		// A width of 0 with weight 1 makes each button take an equal share of the menu row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		params.gravity = Gravity.CENTER;
		button.setLayoutParams(params);
		button.setImage(imagePath, MemoryManager.getPixelCountForMediumIcon(),
				getResources().getColor(R.color.background_cyan), getResources()
						.getColor(R.color.background_cyan));
		// The image is fixed at appIconHeight and the label sits below it with appIconPadding on
		// top, sized in pixels from LayoutSizes.
		button.getImageButton().setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LayoutSizes.appIconHeight));
		button.getImageButton().setPadding(0, 0, 0, 0);
		button.setText(label, GeneralUtility.getDefaultTypeface(),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		button.setTextColors(getResources().getColor(R.color.text_black),
				getResources().getColor(R.color.background_cyan), getResources()
						.getColor(R.color.background_cyan));
		button.getTextLabel().setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		button.getTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				LayoutSizes.appIconTextSize);
		button.getTextLabel().setPadding(0, LayoutSizes.appIconPadding, 0, 0);
		button.setOnClickListener(clickListener);
		return button;
	}

	/** helper to simplify menu/tool button setup */
	ToolImageButton getToolButton(String imagePath, String label,
			OnClickListener clickListener) {
		ToolImageButton button = new ToolImageButton(this);
		// Same equal-weight layout as the menu buttons, so the five tool buttons split the row
		// evenly.
		button.setLayoutParams(new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		button.setImage(imagePath, MemoryManager.getPixelCountForMediumIcon());
		// Buttons show at half alpha until pressed or selected, when they become fully opaque,
		// which marks the active tool.
		button.setImageDefaultAlpha(127);
		button.setImagePressAlpha(255);
		button.setImageSelectAlpha(255);
		button.setText(label, GeneralUtility.getDefaultTypeface(),
				Gravity.CENTER);
		button.setTextColor(getResources().getColor(R.color.text_black));
		button.getTextLabel().setBackgroundColor(
				getResources().getColor(R.color.background_white));
		button.getImageButton().setOnClickListener(clickListener);
		// Pressing any tool button hides the text labels of all the other tool buttons, so at most
		// the pressed one shows its label.
		button.setOnPressedListener(new ToolImageButton.onPressedListener() {

			@Override
			public void onPressed(View caller, boolean pressed) {
				for (int i = 0; i < mMenuTool.getChildCount(); i++) {
					ToolImageButton button = (ToolImageButton) mMenuTool
							.getChildAt(i);
					if (!button.equals(caller))
						button.hideText();
				}
			}
		});
		return button;
	}

	void hideAdjustView() {
		// Ends any adjust session; the same call is used whether or not the adjust view is
		// showing.
		mAdjustView.finishAdjustment();
	}

	void hideBeforeImage() {
		// Index 4 is the compare button, the fifth child added in setupMenuMain; clearing its
		// selection keeps the compare toggle in step with the view.
		mMenuMain.getChildAt(4).setSelected(false);

		// this will reconstruct mirror surface
		mCloneTool.setShowBefore(false);
		// show after image
		mPhotoFinishView.showAfter();
	}

	/**
	 * Always false here, so ads, ChartBoost, the premium button and the premium package settings
	 * are all active.
	 */
	public boolean isPremium() {
		return false;
	}

	void resetForNewPhoto() {
		// reset current model
		mCurrentModel = null;
		// reset face detect view for new photo
		// representation: photo, mask
		mPhotoFinishView.resetForNewPhoto();
		// function: clone tool
		mCloneTool.resetForNewPhoto();
		mPerfectTool.stopRendering();
		mSmoothTool.stopRendering();
		mBrightenTool.stopRendering();
		// function, others
		mUndoManager.clearUndo();
		validateUndo();
		// hide
		hideBeforeImage();
		hideAdjustView();
		System.gc();
	}

	void loadDefaultModel() {
		mNewPhotoManager.startDefaultModel();
	}

	void setupAdjustView() {
		mAdjustView = (AdjustView) findViewById(R.id.adjust_view);
		mAdjustView.setDelegate(this);

		// The adjust flow skips both iris steps and the inner lip step.
		mAdjustView.addStepToSkip(AdjustView.EStep.LEFT_IRIS);
		mAdjustView.addStepToSkip(AdjustView.EStep.RIGHT_IRIS);
		mAdjustView.addStepToSkip(AdjustView.EStep.INNER_LIP);
	}

	void setupAdmob() {
		if (!isPremium()) {
			mAdmobView = AdmobUtils
					.createAd(this, R.id.container_admob);
		}
	}

	void setupChartBoost() {
		// The list is filled even in premium builds, but the locations are only registered with
		// ChartBoost when not premium.
		mChartBoostLocations = new ArrayList<String>();
		mChartBoostLocations.add("Finalize Clicked");
		if (!isPremium()) {
			ChartBoostUtils.setupAd(this);

			for (String key : mChartBoostLocations) {
				ChartBoostUtils.registerLocation(key);
			}
		}
	}

	void setupFaceDetectView() {
		mFaceDetectView = (FaceDetectView) findViewById(R.id.face_detect_view);
		mFaceDetectView.setDelegate(this);
	}

	void setupGPUImageView() {
		mGPUImageView = new GPUImageView(this);
		// Its 1x1 size keeps it effectively invisible while it still gives the GPU tools a
		// rendering surface.
		mGPUImageView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
		ViewUtils.addViewBefore(mainLayout, mPhotoFinishView, mGPUImageView);
	}

	void setupLoadingView() {
		mLoadingView = (LoadingLayout) findViewById(R.id.loading_layout);
		mLoadingView.setDelegate(this);
	}

	void setupPhotoFinishView() {
		mPhotoFinishView = (PhotoFinishView) findViewById(R.id.photo_finish_view);
		mPhotoFinishView.setDelegate(this);
		mPhotoFinishView.setUndoManager(mUndoManager);
		mPhotoFinishView.setMaxZoom(LayoutSizes.maxZoom);
		mPhotoFinishView.setMinZoom(LayoutSizes.minZoom);

		mSynchMatrixListener.add(mPhotoFinishView);
	}

	void setupMenuMain() {
		mMenuMain = (LinearLayout) findViewById(R.id.container_menu_main);
		// Child order sets the indexes other code relies on: photo 0, clear 1, share 2, undo 3,
		// compare 4.
		mMenuMain.getLayoutParams().height = LayoutSizes.toolIconHeight;
		mMenuMain.setPadding(LayoutSizes.appIconPadding, 0,
				LayoutSizes.appIconPadding, 0);

		LabelledImageButton photo = getMenuButton(
				"asset://Layout/pf_icon_photo.svg", getString(R.string.menu_photo),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each menu and tool button ignores taps while the photo view or clone
						// tool is busy, logging the current tool instead.
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}
						mNewPhotoManager.askNewPhotoOption();
						FlurryTracking.menuSelected("main", "Photo");
					}

				});
		LabelledImageButton clear = getMenuButton(
				"asset://Layout/pf_icon_clear.svg", getString(R.string.menu_clear),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}
						askClearPhoto();
						FlurryTracking.menuSelected("main", "Clear");
					}

				});
		LabelledImageButton share = getMenuButton(
				"asset://Layout/pf_icon_share.svg", getString(R.string.menu_share),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}
						askShare();
						FlurryTracking.menuSelected("main", "Share");
					}

				});
		LabelledImageButton undo = getMenuButton(
				"asset://Layout/pf_icon_undo.svg", getString(R.string.menu_undo),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}

						// Loaded undo state is applied in onLoadCompleted; here a successful call
						// only leaves compare mode.
						boolean success = mUndoManager.load();
						if (!success)
							Log.d(TAG, "Can't undo");
						else
							hideBeforeImage();
						FlurryTracking.menuSelected("main", "Undo");
					}

				});
		// Undo gets a light gray image and a fourth text color for its disabled state, which
		// validateUndo toggles.
		undo.setImageDisableColor(Color.LTGRAY);
		undo.setTextColors(getResources().getColor(R.color.text_black),
				getResources().getColor(R.color.background_cyan), getResources()
						.getColor(R.color.background_cyan), Color.LTGRAY);
		LabelledImageButton compare = getMenuButton(
				"asset://Layout/pf_icon_compare.svg",
				getString(R.string.menu_compare), new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}

						// Selection is set only by showBeforeImage and hideBeforeImage, so it
						// reliably tells which image is showing.
						if (v.isSelected()) {
							hideBeforeImage();
						} else {
							showBeforeImage();
							FlurryTracking.menuSelected("main", "Compare");
						}
					}

				});
		mMenuMain.addView(photo);
		mMenuMain.addView(clear);
		mMenuMain.addView(share);
		mMenuMain.addView(undo);
		mMenuMain.addView(compare); // index: 4
	}

	void setupMenuTool() {
		mMenuTool = (LinearLayout) findViewById(R.id.container_menu_tool);
		mMenuTool.setPadding(LayoutSizes.appIconPadding, 0,
				LayoutSizes.appIconPadding, 0);

		ToolImageButton clone = getToolButton(
				"asset://Layout/pf_icon_clone.svg", getString(R.string.menu_clone),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}

						goToTool(Tool.CLONE);
						FlurryTracking.menuSelected("tool", "Clone");
					}
				});

		ToolImageButton perfect = getToolButton(
				"asset://Layout/pf_icon_perfect.svg",
				getString(R.string.menu_perfect), new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}

						goToTool(Tool.PERFECT);
						FlurryTracking.menuSelected("tool", "Perfect");
					}

				});
		ToolImageButton smooth = getToolButton(
				"asset://Layout/pf_icon_smooth.svg",
				getString(R.string.menu_smooth), new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}
						goToTool(Tool.SMOOTH);
						FlurryTracking.menuSelected("tool", "Smooth");
					}

				});
		ToolImageButton enhance = getToolButton(
				"asset://Layout/pf_icon_brighten.svg",
				getString(R.string.menu_brighten), new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}
						goToTool(Tool.BRIGHTEN);
						FlurryTracking.menuSelected("tool", "Brighten");
					}

				});
		ToolImageButton erase = getToolButton(
				"asset://Layout/pf_icon_erase.svg", getString(R.string.menu_erase),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPhotoFinishView.isBusy() || mCloneTool.isBusy()) {
							Log.d(TAG, mCurTool + " is busy");
							return;
						}
						goToTool(Tool.ERASE);
						FlurryTracking.menuSelected("tool", "Erase");
					}

				});

		// Adding order must match the Tool enum order, because goToTool indexes these children by
		// ordinal.
		mMenuTool.addView(clone);
		mMenuTool.addView(perfect);
		mMenuTool.addView(smooth);
		mMenuTool.addView(enhance);
		mMenuTool.addView(erase);
	}

	void setupModiPage() {
		// For SlideME no drawer is created and mModiPageDrawer stays null, which turns off the
		// menu-key and back-button drawer handling.
		if (AppKeys.getShared().appStore == AppKeys.AppStore.SlideME) return;
		ModiPageConfig config = new ModiPageConfig();
		config.appName = getAppName();
		config.delegate = this;
		config.highlightColor = getResources()
				.getColor(R.color.highlight_light);
		if (!isPremium()) {
			config.premiumPackageName = "com.selverel.photofinish.pro";
		}
		mModiPageDrawer = SmartDrawerLayout.basicSetup(this, config);
	}

	void setupPremiumButton() {
		ImageButton button = (ImageButton) findViewById(R.id.premium_button);
		// Hidden for premium builds and the SlideME store; otherwise it is a square of
		// toolIconHeight showing the star, tinted with the highlight color when pressed.
		if (isPremium() || AppKeys.getShared().appStore == AppKeys.AppStore.SlideME) {
			button.setVisibility(View.GONE);
		} else {
			button.getLayoutParams().height = LayoutSizes.toolIconHeight;
			button.getLayoutParams().width = LayoutSizes.toolIconHeight;
			button.setPadding(LayoutSizes.toolIconPadding,
					LayoutSizes.toolIconPadding, LayoutSizes.toolIconPadding,
					LayoutSizes.toolIconPadding);

			ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(
					"asset://Layout/pf_icon_star.svg");
			dr.maxPixelCount = -1;
			dr.setHasState(true);
			dr.getPressPaint().setColorFilter(
					new PorterDuffColorFilter(getResources().getColor(
							R.color.highlight_light), PorterDuff.Mode.SRC_ATOP));
			button.setImageDrawable(dr);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPremiumPopup();
				}
			});
		}
	}

	void setupPremiumPopup() {
		mPremiumPopup = (PremiumPopup) findViewById(R.id.premium_popup);
		if (!isPremium()) {
			mPremiumPopup.setPremiumPackageName(getPremiumPackageName());
		}
	}

	void setupTools() {
		// The clone tool comes from the layout and shares the photo view's matrix, while the three
		// GPU tools are plain objects that only need this activity as delegate.
		mCloneTool = (CloneTool) findViewById(R.id.clone_tool);
		mCloneTool.setUndoManager(mUndoManager);
		mCloneTool.setDelegate(this);
		mSynchMatrixListener.add(mCloneTool);

		mPerfectTool = new PerfectTool();
		mPerfectTool.setDelegate(this);
		mSmoothTool = new SmoothTool();
		mSmoothTool.setDelegate(this);
		mBrightenTool = new BrightenTool();
		mBrightenTool.setDelegate(this);
	}

	void setupToolLabelView() {
		mToolLabelView = (TextView) findViewById(R.id.tool_label_view);
		mToolLabelView.getLayoutParams().height = LayoutSizes.topTextHeight;
		mToolLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				LayoutSizes.topTextSize);
		mToolLabelView.setTypeface(GeneralUtility.getDefaultTypeface());
	}

	void showAdjustView() {
		// Leaves compare mode first so the adjust view works over the after image.
		hideBeforeImage();
		mAdjustView.show(mCurrentModel);
	}

	void showBeforeImage() {
		// Marks the compare button as selected, which the compare click handler reads to toggle
		// back.
		mMenuMain.getChildAt(4).setSelected(true);

		// recurrent model may be redrawn from left over changes of cloning
		mCloneTool.setShowBefore(true);
		// show before image
		mPhotoFinishView.showBefore();
	}

	public void showPremiumPopup() {
		if (mPremiumPopup == null)
			return;
		// A cached popup is shown as is; otherwise the SVG ad is decoded at a size that fits the
		// screen.
		if (mPremiumPopup.isCached()) {
			mPremiumPopup.show();
		} else {
			Bitmap popupBmp = null;
			final String assetPath = "asset://pf_premiumad.svg";
			Vector2D size = SVGUtils.easyDecodeSize(assetPath);
			if (size != null) {
				// determine bitmap size
				// 50 % for tablet
				// 80 % for smartphone
				double percentSize = 0.8f;
				// Devices with screenSize above 19 use 50 percent of the screen; the rest use 80
				// percent.
				if (DeviceInfo.screenSize() > 19)
					percentSize = 0.5;
				double bmpRatio = (size.x / (double) size.y);
				double screenRatio = (DeviceInfo.getScreenWidth() / (double) DeviceInfo
						.getScreenHeight());
				int width, height;
				// Example: a 1080x1920 screen has ratio 0.5625, and a 600x800 SVG has ratio 0.75,
				// which is larger. Width becomes 864 (80 percent of 1080) and height 864 / 0.75 =
				// 1152.
				if (bmpRatio > screenRatio) {
					width = (int) (DeviceInfo.getScreenWidth() * percentSize);
					height = (int) (width / bmpRatio);
				} else {
					height = (int) (DeviceInfo.getScreenHeight() * percentSize);
					width = (int) (height * bmpRatio);
				}
				// load and set popup bitmap
				popupBmp = SVGUtils.easyDecodeAsBitmap(assetPath, width, height, Bitmap.Config.RGB_565);
			}
			// If the SVG size cannot be read, popupBmp stays null and is still passed to show.
			mPremiumPopup.show(popupBmp, false);
		}
	}

	public void validateUndo() {
		// Child 3 is the undo button; it is enabled exactly when the undo manager reports
		// something to undo.
		boolean enabled = mUndoManager.canUndo();
		mMenuMain.getChildAt(3).setEnabled(enabled);
	}

	public void onActivityReady() {
	}

	// -------------
	// DELEGATE
	// -------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes in order: before init, the result is stored (a later one overwrites an earlier
		// one); after init, Facebook gets the first chance and everything else goes to the
		// superclass.
		Log.d(TAG, "onActivityResult Called! request code: " + requestCode
				+ " activity ready? " + mActivityReady);
		if (!mActivityReady) {
			// result arrived before init(); replay it once the activity is
			// ready
			mActivityResultBackup = new ActivityResultBackup();
			mActivityResultBackup.requestCode = requestCode;
			mActivityResultBackup.resultCode = resultCode;
			mActivityResultBackup.data = data;
		} else if (FacebookHelper.onActivityResult(this, requestCode,
				resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by FacebookHelper");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mGPUImageView is null until init runs, so pause and resume can happen during the logo
		// phase without using it.
		if (mGPUImageView != null)
			mGPUImageView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGPUImageView != null)
			mGPUImageView.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored before init and when ChartBoost consumes them.
		if (!mActivityReady || ChartBoostUtils.tryOnBackPressed()) {
			// mActivityReady: views are not set up yet
			// ChartBoostUtils.tryOnBackPressed: ChartBoost view consume onBack
			return;
		}
		// Priority after that: close the drawer, let the premium popup handle it, cancel face
		// detection, ignore while loading, close the adjust view, and finally ask whether to exit.
		if (mModiPageDrawer != null && mModiPageDrawer.isDrawerOpen()) {
			mModiPageDrawer.closeDrawer();
		} else if (mPremiumPopup != null && mPremiumPopup.onBackPressed()) {
			return;
		} else if (mFaceDetectView.cancel()) {
			// face detection will be canceled, stop here
			return;
		} else if (mLoadingView.isLoading()) {
			// ignore back while loading
			return;
		} else {
			if (mAdjustView.isShown()) {
				hideAdjustView();
			} else {
				DialogUtils.askExit(this);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before init, mNewPhotoManager does not exist, so nothing is saved.
		if (!mActivityReady) {
			return; // early return
		}
		// state
		if (mNewPhotoManager.isGettingPhoto())
			outState.putInt(INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_NEW);
	}

	// ------------
	// NEWPHOTOMANAGER DELEGATE
	// ------------

	@Override
	public void onBadPhotoSelected(NewPhotoManager caller) {
		// select is canceled, going out of start screen
		if (mCurrentModel == null || mCurrentModel.getOriginalBitmap() == null) {
			// A cancelled pick falls back to the default model only when there is no usable photo;
			// an existing photo stays.
			loadDefaultModel();
		}
	}

	@Override
	public void onBitmapSelected(NewPhotoManager caller, Bitmap bmp,
			String bmpFilePath, ModelData.Type type) {
		// A null bitmap is a hard error and includes the file path in the message.
		if (bmp == null)
			throw new NullPointerException("Bitmap cannot be null. "
					+ bmpFilePath);
		// load in new bitmap and show detect view
		MemoryManager.printBitmapInfo(bmp, "NEW");
		// Clears the old photo, tools and undo stack before a new model is built from this bitmap.
		resetForNewPhoto();
		mCurrentModel = new ModelData();
		mCurrentModel.setBitmapPath(bmpFilePath);
		mCurrentModel.setModelType(type);
		// PhotoFinishView use mCurrentModel for drawing
		if (!mCurrentModel.setBitmap(bmp)) {
			// A SELVEREL model is expected to always load, so failure throws; other types fall
			// back to the default photo.
			if (type == ModelData.Type.SELVEREL)
				throw new RuntimeException("Failed to load selverel model");
			loadDefaultModel();
		} else {
			// successfully set current model with input bitmap
			mPhotoFinishView.setModel(mCurrentModel);
			// mCloneTool listens onto the mPhotoFinishView's matrix
			mCloneTool.setModel(mCurrentModel);

			// using ModelData class to find face
			switch (type) {
			case SELVEREL:
				// Saved face data must load for SELVEREL models; the face mask is then built and
				// Perfect opens directly.
				if (!NewPhotoManager.loadSelverelModel(mCurrentModel)) {
					throw new RuntimeException(
							"Failed to load selverel model.  This should not fail");
				}
				Log.d(TAG, "Successfully loaded selverel model");
				mCurrentModel.updateFaceMask();
				goToTool(Tool.PERFECT);
				break;
			case USER:
				// User models may fail to load, and then the default model is loaded instead of
				// throwing.
				if (NewPhotoManager.loadUserModel(mCurrentModel)) {
					Log.d(TAG, "Successfully loaded user model");
					mCurrentModel.updateFaceMask();
					goToTool(Tool.PERFECT);
				} else {
					Log.d(TAG, "Failed to load user model");
					loadDefaultModel();
				}
				break;
			default: // camera, gallery
				Log.d(TAG, "Calling face detect");
				// Detection continues through onFaceDetectionStarted, onFacePointsDetected, the
				// adjust view and onAdjustmentComplete, which opens mCurTool.
				mFaceDetectView.detect(bmp, mCurrentModel.getFacePoints());
				// next step after detection will be adjust
				mCurTool = Tool.PERFECT;
				break;
			}
		}
	}

	@Override
	public void onAdjustSelected(NewPhotoManager caller) {
		showAdjustView();
	}

	@Override
	public Bitmap getShareBitmap(ImageSharer caller) {
		// Both views are prepared for saving before the working bitmap is read, so the copy
		// reflects their state.
		mPhotoFinishView.resetForSavePhoto();
		mCloneTool.resetForSavePhoto();
		Bitmap curBmp = mCurrentModel.getWorkingBitmap();
		Bitmap saveBmp = null;
		if (curBmp != null) {
			try {
				// A copy is returned so sharing cannot change the working bitmap. Running out of
				// memory is reported to MemoryManager and yields null.
				saveBmp = BitmapUtils.copy(curBmp, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				MemoryManager.onOutOfMemoryDetected(false);
			}
		}
		return saveBmp;
	}

	@Override
	public ArrayList<Bitmap> getShareBitmaps(ImageSharer caller) {
		// Logs an error and returns null for any request for several share bitmaps.
		Log.e(TAG, "Multiple attachment should not be enabled");
		return null;
	}

	@Override
	public void onRateSelected(ModiPage caller) {
		mAppRater.disableReminder();
	}

	@Override
	public void onAdjustmentComplete(AdjustView caller) {
		// adjustment complete, and apply updated facepoints onto facemask
		// restart effect rendering
		mCurrentModel.updateFaceMask();
		goToTool(mCurTool);
	}

	@Override
	public void onRenderFinished(DrawingTool caller, Bitmap effectBitmap) {
		// Always hides the loading view shown by goToTool. A failed render only logs, leaving the
		// previous effect paint in place.
		mLoadingView.hide();
		if (effectBitmap == null) {
			Log.d(TAG, caller.getClass().getSimpleName() + " rendering failed");
		} else {
			mPhotoFinishView.updateEffectPaint(effectBitmap);
			mPhotoFinishView.invalidate();
		}
	}

	@Override
	public void onFaceDetectionStarted(FaceDetectView caller) {
		// Full-screen loading covers the view while detection runs and is removed in
		// onFacePointsDetected.
		mLoadingView.showFull(R.string.loading_detect);
	}

	@Override
	public void onFacePointsDetected(FaceDetectView caller) {
		// detection complete, hide loading message
		mLoadingView.hideFull();
		askSaveNewModel();
		showAdjustView();
	}

	@Override
	public void onLoadingFinished(LoadingLayout caller) {
	}

	@Override
	public void onSaveStarted(UndoManager caller) {
	}

	@Override
	public void onLoadStarted(UndoManager caller) {
	}

	@Override
	public void onSaveCompleted(UndoManager caller, boolean success) {
		// Every completed save re-checks the stack so the undo button's enabled state stays
		// current.
		validateUndo();
	}

	@Override
	public void onLoadCompleted(UndoManager caller, Bitmap undoBmp) {
		// Restores the clone tool and the photo view only when a bitmap came back; the button
		// state is refreshed either way.
		validateUndo();
		if (undoBmp != null) {
			mCloneTool.undo();
			mPhotoFinishView.undo(undoBmp);
		}
	}

	@Override
	public void onEffectDrawn(CloneCircleDrawable caller) {
		// A clone stroke forces the after image, so the new effect is visible when the view
		// redraws.
		hideBeforeImage();
		mPhotoFinishView.invalidate();
	}

	@Override
	public void notifyUserToWait(CloneCircleDrawable caller) {
		askWaitForTool();
	}

	@Override
	public void onEffectStarted(PhotoFinishView caller) {
		// Starting an effect on the photo view also leaves compare mode.
		hideBeforeImage();
	}

	@Override
	public void notifyUserToWait(PhotoFinishView caller) {
		// tool->busy
		askWaitForTool();
	}

	/**
	 * Holds one deferred onActivityResult call until init can replay it.
	 */
	class ActivityResultBackup {
		Intent data;
		int requestCode;
		int resultCode;
	}
}
