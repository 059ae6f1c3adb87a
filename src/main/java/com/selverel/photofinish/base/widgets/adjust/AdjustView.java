/*
 * Walks the user through correcting detected face points on a photo, one feature per step: the eye
 * and brow curves, the iris circles, then the outer and inner lip. show() loads the face points
 * and bitmap from a ModelData, and goToStep moves between steps picked by getNextStep, which
 * passes over any step in the skip list. Before leaving a step, saveCurrentAdjustment writes the
 * edited DotView curves or CircleView circle back into the shared FacePoints. The bitmap, dot and
 * circle views share one zoom matrix, and each step zooms onto its feature. Going past the last
 * step, or answering no to the mouth-open question, hides the view and notifies the Delegate.
 */
package com.selverel.photofinish.base.widgets.adjust;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.helper.ScrollZoomAnimator;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.facedetection.FacePoints;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.LabelledImageButton;
import com.selverel.libs.widget.dotview.Curve;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.math.Vector2D;
import com.selverel.photofinish.base.R;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.photofinish.base.drawable.CropDrawable;
import com.selverel.photofinish.base.utils.GeneralUtility;
import com.selverel.photofinish.base.utils.LayoutSizes;
import com.selverel.photofinish.base.utils.MemoryManager;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DotView.Delegate so that each curve edit in mDotView comes back through curveUpdated
 * while a step is active.
 */
public class AdjustView extends RelativeLayout implements DotView.Delegate {
    
    static final String TAG = AdjustView.class.getSimpleName();
    
    /**
     * Declaration order is the visiting order, because getNextStep walks ordinals; IDLE at ordinal
     * 0 is the resting state before show() and after finishAdjustment.
     */
    public static enum EStep {
        IDLE, LEFT_EYE, LEFT_IRIS, RIGHT_EYE, RIGHT_IRIS, OUTER_LIP, INNER_LIP
    }
    
    /**
     * Called from finishAdjustment, after the view is hidden and the drawable is released.
     */
    public interface Delegate {
        public void onAdjustmentComplete(AdjustView adjustView);
    }
    
    
    // Views
    TextView mTextLabel;
    /**
     * Image-plus-caption container; the text-only setupTopLabel hides it.
     */
    LinearLayout mImageLabel;
    BitmapView mModelView;
    CircleView mCircleView;
    DotView mDotView;
    
    /**
     * Holds the model, dot and circle views so that panning or zooming one keeps the overlays over
     * the same bitmap pixels.
     */
    SynchMatrixListener mZoomSyncher;
    /**
     * Zooms mModelView, which is one of the views registered with mZoomSyncher below.
     */
    ScrollZoomAnimator mAnimator;
    
    Rect mRectLeftEye;
    Rect mRectRightEye;
    
    LabelledImageButton mNextButton;
    LabelledImageButton mBackButton;
    
    // Data
    EStep mCurrentStep;
    /**
     * Steps that getNextStep passes over; addStepToSkip keeps IDLE out and adds each step at most
     * once.
     */
    List<EStep> mSkipSteps;
    /**
     * Keeps repeated Next taps from stacking mouth-open dialogs; the dialog's dismiss listener
     * clears it.
     */
    boolean mIsDialogShown;
    /**
     * Taken from the ModelData given to show(); each step reads its starting points from it, and
     * saveCurrentAdjustment writes the edits back into it.
     */
    FacePoints mFacePoints;
    

    public AdjustView(Context context) {
        super(context);
        init();
    }

    public AdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Inflates the layout, sizes the labels and buttons from LayoutSizes, wires the overlays and
     * zoom sync, then leaves the view invisible in IDLE until show().
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_adjust, this);
        
        // Set height and label for text area
        final double screenWidth = DeviceInfo.getScreenWidth();
        final double ppc = DeviceInfo.ppc();
        final int tvHeight = LayoutSizes.topTextHeight;
        final float tvTextSize = LayoutSizes.topTextSize;
        int imageLabelWidth;
        // Narrow screens get a wider image label, e.g. 720 px wide with ppc 100 gives 7.2, which
        // is below 8, so the label is 288 px; at 8 or more only 30% is used.
        if (screenWidth / ppc < 8f) {
        	imageLabelWidth = (int)(screenWidth * 0.4);
        } else {
        	imageLabelWidth = (int)(screenWidth * 0.3);
        }
        
        mTextLabel = (TextView)findViewById(R.id.adjust_step_label);
        mTextLabel.getLayoutParams().height = tvHeight;
        mTextLabel.setTypeface(GeneralUtility.getDefaultTypeface());
        mTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
        
        mImageLabel = ((LinearLayout)findViewById(R.id.adjust_step_container));
        ((ImageView)findViewById(R.id.adjust_step_image)).getLayoutParams().width = imageLabelWidth;
        TextView tvTemp = ((TextView)findViewById(R.id.adjust_step_image_label));
        tvTemp.getLayoutParams().width = imageLabelWidth; 
        tvTemp.getLayoutParams().height = tvHeight;
        tvTemp.setTypeface(GeneralUtility.getDefaultTypeface());
        tvTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
        
        // Setup menu buttons
        LinearLayout menuContainer = (LinearLayout)findViewById(R.id.adjust_menu_container);
        menuContainer.getLayoutParams().height = LayoutSizes.toolIconHeight;
        menuContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ensure touch events won't go through the menu bar
                return true;
            }
        });
        // Buttons are looked up by child index, so the layout must keep Back at index 0 and Next
        // at index 2 of the menu container.
        mBackButton = (LabelledImageButton)menuContainer.getChildAt(0);
        mBackButton.setImage("asset://Layout/pf_icon_back.svg", MemoryManager.getPixelCountForMediumIcon(), getResources().getColor(R.color.background_cyan));
        mBackButton.getImageButton().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutSizes.appIconHeight));
        mBackButton.setImagePadding(0, 0, 0, 0);
        mBackButton.setText(getResources().getString(R.string.adjust_menu_back), GeneralUtility.getDefaultTypeface(), Gravity.CENTER);
        mBackButton.setTextColors(getResources().getColor(R.color.text_black), getResources().getColor(R.color.background_cyan));
        mBackButton.getTextLabel().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mBackButton.getTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.appIconTextSize);
        mBackButton.getTextLabel().setPadding(0, LayoutSizes.appIconPadding, 0, 0);
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Make sure any loose ends (e.g. move line, touch events) are cleared
                mDotView.performTouchCancel();
                
                // Stepping back from the first unskipped step lands on IDLE, e.g. from LEFT_EYE
                // index 1 to 0, so the tap is ignored instead of leaving the view in IDLE.
                EStep nextStep = getNextStep(mCurrentStep, false);
                if (!nextStep.equals(EStep.IDLE)) {
                    goToStep(nextStep);
                }
            }
        });
        mNextButton = (LabelledImageButton)menuContainer.getChildAt(2);
        mNextButton.setImage("asset://Layout/pf_icon_next.svg", MemoryManager.getPixelCountForMediumIcon(), getResources().getColor(R.color.background_cyan));
        mNextButton.getImageButton().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutSizes.appIconHeight));
        mNextButton.setImagePadding(0, 0, 0, 0);
        mNextButton.setText(getResources().getString(R.string.adjust_menu_next), GeneralUtility.getDefaultTypeface(), Gravity.CENTER);
        mNextButton.setTextColors(getResources().getColor(R.color.text_black), getResources().getColor(R.color.background_cyan));
        mNextButton.getTextLabel().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mNextButton.getTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutSizes.appIconTextSize);
        mNextButton.getTextLabel().setPadding(0, LayoutSizes.appIconPadding, 0, 0);
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Make sure any loose ends are cleared
                mDotView.performTouchCancel();
                
                // ask if mouth is opened before entering INNER_LIP step
                EStep nextStep = getNextStep(mCurrentStep, true);
                // getNextStep returns the current step when no later step remains, e.g. at
                // INNER_LIP (6) the index reaches 7, which is past the end, so it falls back to 6.
                if (mCurrentStep.equals(nextStep)) {
                    // Last stage and user press next, save adjustment and finish
                    finishAdjustment();
                } else {
                    // INNER_LIP is never entered directly; the dialog's answer decides between
                    // that step and finishing.
                    if (nextStep.equals(EStep.INNER_LIP)) {
                        askIsMouthOpen();
                    } else {
                        goToStep(nextStep);
                    }
                }
            }
        });
        
        mModelView = (BitmapView)findViewById(R.id.adjust_bitmap_view);
        
        // Note that mCircleView is initially hidden
        mCircleView = (CircleView)findViewById(R.id.adjust_circle_view);
        // The circle only becomes visible and touchable in the iris steps, which goToStep sets up.
        mCircleView.setVisibility(View.INVISIBLE);
        mCircleView.allowTouch(false);
        
        mDotView = (DotView)findViewById(R.id.adjust_dot_view);
        mDotView.easyTouch = true;
        mDotView.drawMoveLine = true;
        mDotView.scaleOpenCurve = true;
        // Routes curve edits to curveUpdated below.
        mDotView.delegate = this;
        
        setupCustomPaintsForDotView();
        
        mAnimator = new ScrollZoomAnimator(mModelView);

        mZoomSyncher = new SynchMatrixListener();
        mZoomSyncher.add(mModelView);
        mZoomSyncher.add(mDotView);
        // CircleView registers itself, so all three layers take part in the same shared zoom.
        mCircleView.addToSynchMatrixListener(mZoomSyncher);
        
        // Note that AdjustView is initially hidden
        mCurrentStep = EStep.IDLE;
        // Starting from IDLE means show() searches forward from ordinal 0 for the first unskipped
        // step.
        mSkipSteps = new ArrayList<EStep>();
        setVisibility(View.INVISIBLE);
    }
    
    /**
     * May stay null; finishAdjustment checks before calling it.
     */
    Delegate delegate;
    public void setDelegate(Delegate del) {
        delegate = del;
    }

    
    /**
     * Picks the bounding box of the feature that nextStep edits (eye and brow for both the eye and
     * iris steps of a side), enlarges it and animates the zoom to it; without face points it only
     * logs.
     */
    void animateTransition(EStep nextStep) {
        if (mFacePoints == null) {
            Log.e(TAG, "Cannot animate transition because mFacePoints is null");
        } else {
            RectF dstRect = new RectF();
            
            switch (nextStep) {
            case LEFT_EYE:
            case LEFT_IRIS:
                mFacePoints.getEyeAndBrowBox(dstRect, true);
                break;
            case RIGHT_EYE:
            case RIGHT_IRIS:
                mFacePoints.getEyeAndBrowBox(dstRect, false);
                break;
            case OUTER_LIP:
                mFacePoints.getOuterLipBox(dstRect);
                break;
            case INNER_LIP:
                mFacePoints.getInnerLipBox(dstRect);
                break;
            default:
                break;
            }
            
            // Enlarges the box by the factor 1.5 so the zoom leaves room around the feature
            // instead of cropping at its edges.
            GeneralUtility.expandRectF(dstRect, 1.5f);
            mAnimator.zoomTo(dstRect, 500);
        }
    }
    
    /**
     * Yes records an open mouth and moves on to INNER_LIP; No records a closed mouth and finishes
     * at once, so the inner lip step is never shown.
     */
    void askIsMouthOpen() {
        if (!mIsDialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.adjust_dialog_title))
                    .setMessage(getResources().getString(R.string.adjust_dialog_message))
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Update facePoints according to user selection
                            updateIsMouthOpen(true);
                            goToStep(EStep.INNER_LIP);
                        }
                    }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateIsMouthOpen(false);
                            finishAdjustment();
                        }
                    });
            // Either button closes the dialog, which fires the dismiss listener and clears
            // mIsDialogShown so the question can be asked again.
            AlertDialog dialog = builder.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsDialogShown = false;
                }
            });
            // Set right after show(), so a second call while the dialog is open returns without
            // building another dialog.
            mIsDialogShown = true;
        }
    }
    
    public void finishAdjustment() {
        // Acts only while VISIBLE, and the first thing it does is hide the view, so a repeated
        // call does nothing and the delegate is notified once per show().
        if (this.getVisibility() == View.VISIBLE) {
            this.setVisibility(View.GONE);
            
            // Going to IDLE first saves the edits of the step being left and clears both overlays,
            // before the bitmap is dropped and the delegate runs.
            goToStep(EStep.IDLE);
            
            mModelView.setDrawable(null);
            if (delegate != null) {
                delegate.onAdjustmentComplete(this);
            }
        }
    }

    /**
     * Moves the ordinal one at a time in the chosen direction until it reaches a step that is not
     * skipped. For example, with RIGHT_IRIS skipped, going forward from RIGHT_EYE (3) passes index
     * 4 and returns OUTER_LIP (5). Going back stops at IDLE at the latest, and going forward
     * returns curStep when every later step is skipped, which callers read as no further step.
     */
    EStep getNextStep(EStep curStep, boolean forNext) {
        int stepIndex = curStep.ordinal();
        boolean found = false;
        while(!found) {
            if (forNext) {
                stepIndex++;
            } else {
                stepIndex--;
            }
            // Going back from IDLE gives -1, which is clamped to 0, so IDLE is returned whether or
            // not it is in the skip list.
            if (stepIndex < 0) {
                stepIndex = 0;
                found = true;
            }
            if (stepIndex >= EStep.values().length) {
                // Running off the end returns the starting step, e.g. at OUTER_LIP with INNER_LIP
                // skipped: 6 is skipped, 7 is past the end, so 5 is returned.
                stepIndex = curStep.ordinal();
                found = true;
            }
            EStep checkStep = EStep.values()[stepIndex];
            if(!mSkipSteps.contains(checkStep)) {
                found = true;
            }
        }
        return EStep.values()[stepIndex];
    }
    
    /**
     * Does nothing if asked for the current step; otherwise saves, resets the overlays, loads the
     * next step's points from mFacePoints, updates the Back button and zooms. Any step but IDLE
     * dereferences mFacePoints, so show() must have set it.
     */
    void goToStep(EStep nextStep) {
        if (mCurrentStep != nextStep) {
            // Must come before mDotView.clear() and mCircleView.clear() below, because saving
            // reads the points still held by those views.
            saveCurrentAdjustment();
            
            // Make sure both buttons are shown when going to next step, and update as needed
            mBackButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
            
            mCircleView.setVisibility(View.INVISIBLE);
            mCircleView.allowTouch(false);
            mCircleView.clear();
            mDotView.clear();
            
            // Updated before the Back-button check below, which looks back from the new step.
            mCurrentStep = nextStep;
            
            RectF eyeBox = new RectF();
            int refMaxRadius;
            switch (nextStep) {
            case LEFT_EYE:
                setupTopLabel(R.string.adjust_left_eye);
                // The eye goes in as curve index 0 and the brow as index 1; saveCurrentAdjustment
                // reads getPoints(0) and getPoints(1) in that same order.
                mDotView.addCurve(mFacePoints.getLeftEye(), true);
                mDotView.addCurve(mFacePoints.getLeftBrow(), false);
                break;
            case LEFT_IRIS:
                setupTopLabel(R.string.adjust_left_pupil);
                mFacePoints.getEyeBox(eyeBox, true);
                // The cast applies to the max before the integer division, e.g. an 81 x 40 box
                // gives (int)81 / 2 = 40.
                refMaxRadius = (int) Math.max(eyeBox.width(), eyeBox.height()) / 2;
                mCircleView.setVisibility(View.VISIBLE);
                mCircleView.allowTouch(true);
                mCircleView.setCircle(mFacePoints.getIrisRadius(true), mFacePoints.getIrisCenter(true), refMaxRadius);
                break;
            case RIGHT_EYE:
                setupTopLabel(R.string.adjust_right_eye);
                mDotView.addCurve(mFacePoints.getRightEye(), true);
                mDotView.addCurve(mFacePoints.getRightBrow(), false);
                break;
            case RIGHT_IRIS:
                setupTopLabel(R.string.adjust_right_pupil);
                mFacePoints.getEyeBox(eyeBox, false);
                refMaxRadius = (int) Math.max(eyeBox.width(), eyeBox.height()) / 2;
                mCircleView.setVisibility(View.VISIBLE);
                mCircleView.allowTouch(true);
                mCircleView.setCircle(mFacePoints.getIrisRadius(false), mFacePoints.getIrisCenter(false), refMaxRadius);
                break;
            case OUTER_LIP:
                setupTopLabel(R.string.adjust_outer_lip);
                mDotView.addCurve(mFacePoints.getOuterLip(), true);
                break;
            case INNER_LIP:
                setupTopLabel(R.string.adjust_inner_lip);
                mDotView.addCurve(mFacePoints.getInnerLip(), true);
                break;
            default:
                break;
            }
            
            // If there is no previous step, hide the back button
            EStep check = getNextStep(mCurrentStep, false);
            // Back is hidden when nothing before this step is unskipped, e.g. at RIGHT_EYE with
            // both left steps skipped the search passes 2 and 1 and lands on IDLE.
            if (check.equals(EStep.IDLE)) {
                mBackButton.setVisibility(View.INVISIBLE);
            }
            mCircleView.invalidate();
            mDotView.invalidate();
            // Runs for IDLE too, as when finishAdjustment returns here.
            animateTransition(nextStep);
        }
    }
    
    /**
     * Copies the edited geometry of mCurrentStep into mFacePoints; IDLE writes nothing. The number
     * pairs chain end to end (0+4, 4+4, 8+3, 11+3, 14+7, 21+4), so a change to one pair must agree
     * with the others and with FacePoints.
     */
    void saveCurrentAdjustment() {
        switch (mCurrentStep) {
        case LEFT_EYE:
            Vector2D[] curve;
            // curve, radius and center are declared in earlier cases and reused by later ones
            // through the shared switch scope, so moving or removing a case can break the ones
            // that follow it.
            curve = Vector2D.toVector2Ds(mDotView.getPoints(0));
            mFacePoints.setFacePoints(curve, 0, 4);
            curve = Vector2D.toVector2Ds(mDotView.getPoints(1));
            mFacePoints.setFacePoints(curve, 8, 3);
            break;

        case LEFT_IRIS:
            int radius = mCircleView.getCurrentRadius();
            Vector2D center = mCircleView.getCenter(0);
            mFacePoints.setIris(center, radius, true);
            break;

        case RIGHT_EYE:
            curve = Vector2D.toVector2Ds(mDotView.getPoints(0));
            mFacePoints.setFacePoints(curve, 4, 4);
            curve = Vector2D.toVector2Ds(mDotView.getPoints(1));
            mFacePoints.setFacePoints(curve, 11, 3);
            break;

        case RIGHT_IRIS:
            radius = mCircleView.getCurrentRadius();
            center = mCircleView.getCenter(0);
            mFacePoints.setIris(center, radius, false);
            break;

        case OUTER_LIP:
            curve = Vector2D.toVector2Ds(mDotView.getPoints(0));
            mFacePoints.setFacePoints(curve, 14, 7);
            break;

        case INNER_LIP:
            curve = Vector2D.toVector2Ds(mDotView.getPoints(0));
            mFacePoints.setFacePoints(curve, 21, 4);
            break;

        default:
            break;
        }
    }
    
    /**
     * Gives the same limits to all three layers so that one of them can't zoom past where the
     * others stop and fall out of sync.
     */
    public void setZoomRange(float min, float max) {
        mModelView.setMinZoom(min);
        mModelView.setMaxZoom(max);
        mDotView.setMinZoom(min);
        mDotView.setMaxZoom(max);
        mCircleView.setMinZoom(min);
        mCircleView.setMaxZoom(max);
    }

    /**
     * Builds the white and dark gray stroke, fill, curve and move-line paints; the order of
     * arguments to setCustomPaints must match its parameters, and the sixth paint is passed as
     * null.
     */
    private void setupCustomPaintsForDotView() {
        final float strokeWidth = DeviceInfo.dpToPixels(2);
        
        // Setup node stroke paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setColor(getResources().getColor(R.color.background_white));
        paint.setStrokeWidth(strokeWidth);
        Paint nodeStrokePaint = paint;
        
        // Setup node highlighted stroke paint
        Paint nodeStrokePaintHighlight = new Paint(nodeStrokePaint);
        nodeStrokePaintHighlight.setColor(getResources().getColor(R.color.background_dark_gray));
        
        // Setup node fill paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setColor(getResources().getColor(R.color.background_dark_gray));
        Paint nodeFillPaint = paint;
        
        // Setup node fill highlighted paint
        Paint nodeFillPaintHighlight = new Paint(nodeFillPaint);
        nodeFillPaintHighlight.setColor(getResources().getColor(R.color.background_white));
        
        // Setup closed curve paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setColor(getResources().getColor(R.color.background_white));
        paint.setStrokeWidth(strokeWidth);
        Paint closedCurvePaint = paint;
        
        // Setup open curve paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setColor(getResources().getColor(R.color.background_white));
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Cap.ROUND);
        Paint openCurvePaint = paint;
        
        // Setup move paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setStrokeCap(Cap.ROUND);
        paint.setColor(getResources().getColor(R.color.background_white_faint));
        Paint movePaint = paint;
        
        mDotView.setCustomPaints(nodeStrokePaint, nodeStrokePaintHighlight, 
                nodeFillPaint, nodeFillPaintHighlight, closedCurvePaint, null, openCurvePaint, movePaint);
    }
    
    /**
     * Text-only label: the image container is hidden so only the step name shows.
     */
    private void setupTopLabel(int textLabelResId) {
        mTextLabel.setText(textLabelResId);
        mImageLabel.setVisibility(View.GONE);
    }
    
    /**
     * Decodes the image, treating IOException and OutOfMemoryError alike by leaving bmp null; in
     * that case the image label is hidden and the text label keeps its old text, because the text
     * is set only on success.
     */
    private void setupTopLabel(String imageLabelResCode, String textLabel) {
        Bitmap bmp = null;
        try {
            bmp = BitmapUtils.decode(imageLabelResCode, Config.RGB_565, false, MemoryManager.getPixelCountForLargeIcon());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // Reports the out-of-memory event to MemoryManager instead of letting the error
            // propagate.
            MemoryManager.onOutOfMemoryDetected(true);
        }
        
        if (bmp == null) {
            mImageLabel.setVisibility(View.GONE);
        } else {
            ImageView imageStepImage = (ImageView)mImageLabel.findViewById(R.id.adjust_step_image);
            // Keeps the bitmap's aspect ratio at the fixed label width, e.g. width 288 with a 200
            // x 100 bitmap gives height 144.
            imageStepImage.getLayoutParams().height = (int)((double)imageStepImage.getLayoutParams().width * bmp.getHeight() / bmp.getWidth());
            imageStepImage.setImageBitmap(bmp);
            
            mTextLabel.setText(textLabel);
            mImageLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored while already shown; otherwise expects mCurrentStep to be IDLE, which is where init
     * and finishAdjustment leave it.
     */
    public void show(ModelData modelData) {
        if (this.isShown()) {
            Log.d(TAG, "AdjustView already shown");
        } else {
            mFacePoints = modelData.getFacePoints();
            Bitmap bmp = modelData.getOriginalBitmap();
            CropDrawable dr = new CropDrawable(bmp);
            mModelView.setDrawable(dr);
            
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            // Both overlays work in the bitmap's pixel size, which is what lets their points map
            // onto the face points.
            mDotView.setContentSize(width, height);
            mCircleView.setContentSize(width, height);
            
            // Made visible before the step search so that, if every step is skipped,
            // finishAdjustment passes its visibility check and still notifies the delegate.
            this.setVisibility(View.VISIBLE);
            mModelView.fitContents();
            
            // Show first visible step
            EStep firstStep = getNextStep(mCurrentStep, true);
            if (firstStep.equals(mCurrentStep)) {
                // No step to show
                finishAdjustment();
            } else {
                goToStep(firstStep);
            }
        }
    }
    
    public void addStepToSkip(EStep step) {
        // IDLE is refused so the skip list only ever holds real steps.
        if (step.equals(EStep.IDLE)) {
            Log.e(TAG, "Cannot skip idle state");
        } else if (!mSkipSteps.contains(step)) {
            mSkipSteps.add(step);
        }
    }
    
    public void removeStepToSkip(EStep step) {
        // Removing a step that is not in the list leaves the list unchanged.
        mSkipSteps.remove(step);
    }
    
    void updateIsMouthOpen(boolean isOpen) {
        // Reached when the dialog is answered before show() has set any face points.
        if (mFacePoints == null) {
            Log.d(TAG, "Cannot update IsMouthOpen because mFacePoint is null");
        } else {
            mFacePoints.setIsMouthOpen(isOpen);
        }
    }
    
    /**
     * Averages the x positions of the control points of eye and lip curves
     * in DotView, keeping the same facePoints.
     */
    @Override
    public boolean curveUpdated(DotView dotview, int curve_index, Curve curve, Path path) {
        // Returns true exactly in the eye and lip steps, where xAvgControls ran; the iris steps
        // and IDLE leave the curve as it is and return false.
        boolean updated = false;
        switch (mCurrentStep) {
        case LEFT_EYE:
        case RIGHT_EYE:
            curve.xAvgControls();
            updated = true;
            break;
        case OUTER_LIP:
            curve.xAvgControls();
            updated = true;
            break;
        case INNER_LIP:
            curve.xAvgControls();
            updated = true;
            break;
        default:
            break;
        }
        return updated;
    }
    
}
