/*
 * Hosts arbitrary content in a movable overlay that is re-parented into the outermost FrameLayout
 * around a given view and can follow a tracked view. attach picks the host, setPosition turns a
 * position in the host's coordinates into left/top margins, and positionAround places this layout
 * just below the tracked view. Layout and scroll callbacks from the tracked view's tree post a
 * retrack, except while a touch drag is running. A drag feeds events into TouchMoveAllGesture,
 * whose callbacks move the layout, and releasing the touch retracks. The static helpers map points
 * and polygons between views by walking up the parent chain.
 */
package com.selverel.libs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMoveAllGesture;
import com.selverel.math.Polygon;
import com.selverel.math.Vector2D;
import com.selverel.math.Vectord2D;
import com.selverel.utils.DeviceInfo;

/**
 * A {@link FrameLayout} that is added to the outermost {@link FrameLayout} ancestor of the view it is attached
 * to. It can be moved around by touch and can follow a tracked view.
 * 
 */
public class FloatingLayout extends FrameLayout implements TouchMoveAllGesture.OnStartedListener,
		TouchMoveAllGesture.OnUpdatedListener, ViewTreeObserver.OnGlobalLayoutListener,
		ViewTreeObserver.OnScrollChangedListener {

	final static String TAG = FloatingLayout.class.getSimpleName();

	/**
	 * Scratch array used only inside lastFrameLayout, cleared before and after each walk; holds
	 * the last five FrameLayouts met, outermost at index 0.
	 */
	static FrameLayout[] layoutList = new FrameLayout[5];

	/**
	 * View being followed; changed only through positionAround, which also moves the layout and
	 * scroll listeners to it.
	 */
	View trackView;

	/**
	 * touch tracker gesture
	 */
	TouchMoveAllGesture touchMove;

	/**
	 * the current touch event
	 */
	TouchEvent touchEvent;

	/**
	 * Bound to the thread that built the layout; onGlobalLayout posts retracks through it.
	 */
	Handler handler;

	/**
	 * True from the gesture's start callback until the touch ends, and blocks layout-driven
	 * retracks so they do not fight the drag.
	 */
	boolean isMovingByTouch = false;

	boolean mAllowOffscreen = false;

	/**
	 * Defaults used only by the one-argument constructor, giving a 100 by 100 size before setSize
	 * or fixSize.
	 */
	int width = 100;
	int height = 100;

	/**
	 * Requested top-left in the parent's coordinates, padding included; updated at once by
	 * setPosition, while getLeft and getTop change only after the next layout.
	 */
	Vectord2D mPosition;

	/**
	 * set to false to prevent touch move (default true)
	 */
	public boolean touchMoveEnabled;

	/**
	 * if true, animates to new view position (default true)
	 */
	public boolean animateMove;

	public FloatingLayout(Context context) {
		super(context);
		this.touchMove = new TouchMoveAllGesture();
		this.touchEvent = new TouchEvent();
		this.handler = new Handler();
		this.mPosition = new Vectord2D();
		this.touchMoveEnabled = true;
		this.animateMove = true;

		this.setLayoutParams(new LayoutParams(width, height));
		init();
	}

	/**
	 * Layout params here come from inflation; setLayoutParams throws if they are not
	 * FrameLayout.LayoutParams.
	 */
	public FloatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.touchMove = new TouchMoveAllGesture();
		this.touchEvent = new TouchEvent();
		this.handler = new Handler();
		this.mPosition = new Vectord2D();
		this.touchMoveEnabled = true;
		this.animateMove = true;
		init();
	}

	private void init() {
		this.touchMove.setOnStartedListener(this);
		this.touchMove.setOnUpdatedListener(this);
		this.setClickable(true);
	}

	public static View parentView(View v) {
		Object parent = v.getParent();
		if (parent instanceof View) {
			return (View) parent;
		} else {
			return null;
		}
	}

	/**
	 * Returns the outermost FrameLayout among v and its ancestors, or null if there is none.
	 */
	static public FrameLayout lastFrameLayout(View v) {
		FrameLayout frameLayout = null;
		for (int i = 0; i < layoutList.length; i++) {
			layoutList[i] = null;
		}
		if (v instanceof FrameLayout) {
			frameLayout = (FrameLayout) v;
		}

		while (v != null) {
			if (v instanceof FrameLayout) {
				// Shifts earlier finds one slot right, so index 0 always holds the latest, that is
				// the outermost, FrameLayout found so far.
				for (int i = layoutList.length - 1; i > 0; i--) {
					layoutList[i] = layoutList[i - 1];
				}
				frameLayout = (FrameLayout) v;
				layoutList[0] = frameLayout;
			}
			// The walk ends when getParent returns null or a non-View parent, whose cast throws
			// and breaks the loop.
			try {
				v = (View) v.getParent();
			} catch (Exception e) {
				break;
			}
		}
		// Checks only index 0, the outermost FrameLayout.
		for (int i = 0; i >= 0; i--) {
			if (layoutList[i] != null) {
				frameLayout = layoutList[i];
				break;
			}
		}
		for (int i = 0; i < layoutList.length; i++) {
			layoutList[i] = null;
		}
		return frameLayout;
	}

	/**
	 * Detaches from any current parent first, because a view can have only one parent.
	 */
	public void attach(View anyView) {
		if (getParent() != null) {
			((ViewGroup) this.getParent()).removeView(this);
		}
		// anyView needs a FrameLayout ancestor or must be one itself; otherwise parent is null
		// here.
		FrameLayout parent = lastFrameLayout(anyView);
		parent.addView(this);
	}

	/**
	 * Needs layout params already set, as the constructors or attach provide.
	 */
	public void setSize(int width, int height) {
		LayoutParams p = (LayoutParams) this.getLayoutParams();
		p.width = width;
		p.height = height;
		this.setLayoutParams(p);
	}

	public void fixHeight() {
		int w = this.getLayoutParams().width;
		// Exact width from the layout params, height unconstrained, so the content decides the
		// height.
		this.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		int h = this.getMeasuredHeight();
		// A WRAP_CONTENT or MATCH_PARENT width is negative and is stored as 0.
		if (w <= 0) {
			w = 0;
		}
		if (h <= 0) {
			h = 0;
		}
		this.setSize(w, h);
	}

	public void fixSize() {
		// Lets the content pick both sizes up to the same AT_MOST bound, then fixes that measured
		// size into the layout params.
		this.measure(MeasureSpec.makeMeasureSpec(0xFF0000, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0xFF0000, MeasureSpec.AT_MOST));
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		if (w <= 0) {
			w = 0;
		}
		if (h <= 0) {
			h = 0;
		}
		this.setSize(w, h);
	}

	public void wrapContent() {
		LayoutParams p = (LayoutParams) this.getLayoutParams();
		p.width = LayoutParams.WRAP_CONTENT;
		p.height = LayoutParams.WRAP_CONTENT;
		this.setLayoutParams(p);
	}

	/**
	 * FrameLayout places a child at padding plus margin, so the padding is taken off: with parent
	 * padding left 10 and x 50, leftMargin is 40 and the left edge lands at 50.
	 */
	public void setPosition(double x, double y) {
		mPosition.set(x, y);
		LayoutParams p = (LayoutParams) this.getLayoutParams();
		ViewGroup parent = (ViewGroup) this.getParent();
		p.leftMargin = (int) Math.round(mPosition.x - parent.getPaddingLeft());
		p.topMargin = (int) Math.round(mPosition.y - parent.getPaddingTop());
		p.bottomMargin = 0;
		p.rightMargin = 0;
		p.gravity = Gravity.LEFT | Gravity.TOP;
		this.setLayoutParams(p);
	}

	public void moveBy(double dx, double dy) {
		// Skips a zero move so no layout request is made.
		if (dx != 0 || dy != 0) {
			setPosition(mPosition.x + dx, mPosition.y + dy);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The wrapper event is updated first because the gesture reads from it.
		this.touchEvent.onTouchEvent(ev);
		this.touchMove.onTouchEvent(touchEvent);

		final int pointerCount = touchEvent.getPointerCount();

		// On release, dragging ends and the layout returns to its spot under the tracked view, if
		// any.
		if (pointerCount == 0 || touchMove.isIdle()) {
			isMovingByTouch = false;
			retrack();
		}
		// Consumes every event so the whole gesture stays with this layout.
		return true;
	}

	/**
	 * Running drag position, seeded by onStarted; newPos only copies it.
	 */
	Vector2D startPos = new Vector2D();
	Vector2D newPos = new Vector2D();

	@Override
	public void onUpdated(TouchMoveAllGesture gesture, Vector2D offset) {
		if (touchMoveEnabled) {
			newPos.set(startPos);
			// Fractions build up here and are truncated only for setPosition: start 100, offsets
			// 3.7 then 0.5 give 103.7 then 104.2, placed at 103 then 104.
			startPos.add(offset);
			newPos.set(startPos);
			this.setPosition((int) newPos.x, (int) newPos.y);
		}
	}

	@Override
	public void onStarted(TouchMoveAllGesture gesture) {
		startPos.set((float) mPosition.x, (float) mPosition.y);
		this.isMovingByTouch = true;
	}

	public void center() {
		View parent = (View) this.getParent();
		if (parent != null) {
			// Uses the current measured sizes; with no parent nothing happens.
			double x = (parent.getWidth() - this.getWidth()) / 2.;
			double y = (parent.getHeight() - this.getHeight()) / 2.;
			this.setPosition(x, y);
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Any FrameLayout.LayoutParams subclass is accepted; other types throw, since setPosition
		// needs margins and gravity.
		if (params instanceof LayoutParams) {
			super.setLayoutParams(params);
		} else {
			throw new ClassCastException("FloatingLayout must be placed in FrameLayout");
		}
	}

	/**
	 * Shared buffer for the two static mapping helpers; each call overwrites it.
	 */
	static float[] tmpPoint = new float[2];

	/**
	 * transforms the given polygon in place from the coordinates of the from view into the coordinates of the to
	 * view
	 */
	public static void polygonInView(View from, View to, Polygon polygon) {
		// getPointMatrix only appends to the matrix, so it must start as identity.
		Matrix matrix = new Matrix();
		getPointMatrix(from, to, matrix);
		float[] tmp = tmpPoint;
		for (int i = 0; i < polygon.getSides(); i++) {
			tmp[0] = (float) polygon.getX(i);
			tmp[1] = (float) polygon.getY(i);
			matrix.mapPoints(tmp);
			polygon.set(tmp[0], tmp[1], i);
		}
	}

	public static Polygon viewPolygon(View v) {
		// Corners in the view's own coordinates, clockwise from the top-left on screen.
		Polygon poly = new Polygon(4);
		poly.set(0, 0, 0);
		poly.set(v.getWidth(), 0, 1);
		poly.set(v.getWidth(), v.getHeight(), 2);
		poly.set(0, v.getHeight(), 3);
		return poly;
	}

	public void setAllowOffscreen(boolean allow) {
		mAllowOffscreen = allow;
	}

	public void positionAround(View v) {
		// Moves both listeners only when the target changes, so repeated calls with the same view
		// do not register twice.
		if (trackView != v) {

			if (trackView != null) {
				trackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				trackView.getViewTreeObserver().removeOnScrollChangedListener(this);
			}
			this.trackView = v;
			if (trackView != null) {
				trackView.getViewTreeObserver().addOnGlobalLayoutListener(this);
				trackView.getViewTreeObserver().addOnScrollChangedListener(this);
			}
		}

		if (this.trackView != null) {

			View parent = (View) this.getParent();

			viewPolygon(parent);
			Polygon selfPoly = viewPolygon(this);
			Polygon viewPoly = viewPolygon(v);

			// Both shapes are mapped into the parent so centres and bounds can be compared, with
			// rotation and scale included.
			polygonInView(this, parent, selfPoly);
			polygonInView(v, parent, viewPoly);

			Vectord2D viewCenter = new Vectord2D();
			viewPoly.pointAverage(viewCenter);

			Vectord2D translate = new Vectord2D();
			Vectord2D center = new Vectord2D();

			selfPoly.pointAverage(center);
			// translate is the shift that puts this layout's centre on the tracked view's centre.
			translate.diff(viewCenter, center);

			RectF rect = new RectF();
			selfPoly.computeBounds(rect);

			RectF viewRect = new RectF();
			viewPoly.computeBounds(viewRect);

			// x kept inside parent if not mAllowOffscreen
			//
			if (!mAllowOffscreen) {
				// Example: parent width 300, rect from 200 to 260, translate.x 80 gives right 340,
				// so translate.x becomes 300 - 60 - 200 = 40. A layout wider than the parent ends
				// with its right edge on the parent's right edge.
				if (rect.left + translate.x < 0) {
					translate.x = -rect.left;
				}
				if (rect.right + translate.x > parent.getWidth()) {
					translate.x = parent.getWidth() - rect.width() - rect.left;
				}
			}

			// y placed just below the tracked view
			//
			translate.y = viewRect.bottom - rect.top;

			// A shift of (40, 12), length about 42, becomes (10, 3); shifts of length 4 or less
			// are applied whole.
			if (translate.length() > 4 && animateMove) {
				translate.scale(.25);
			}

			translate.x = Math.round(translate.x);
			translate.y = Math.round(translate.y);

			// The move changes layout params, and the resulting layout pass calls onGlobalLayout
			// again, so quarter steps repeat until the remaining shift is short.
			moveBy((int) translate.x, (int) translate.y);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height feed the bounds above, so a size change needs a new placement.
		if (this.trackView != null) {
			this.positionAround(trackView);
		}
	}

	/**
	 * Appends to matrix the transform from from's coordinates to to's, walking up the parents; to
	 * must be an ancestor of from.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getPointMatrix(View from, View to, Matrix matrix) {
		if (matrix == null)
			throw new IllegalArgumentException("matrix must not be null");

		final int API = DeviceInfo.getAPILevel();

		if (API >= Build.VERSION_CODES.HONEYCOMB) {
			// getMatrix exists from Honeycomb on; older levels use offsets only.
			matrix.postConcat(from.getMatrix());
		}

		// A FloatingLayout uses mPosition, so a position just set counts before layout applies the
		// margins.
		if (from instanceof FloatingLayout) {
			FloatingLayout floating = (FloatingLayout) from;
			matrix.postTranslate((float) floating.mPosition.x, (float) floating.mPosition.y);
		} else {
			matrix.postTranslate(from.getLeft(), from.getTop());
		}

		View cur = null;
		Object parent = from.getParent();

		while (parent instanceof View) {
			cur = (View) parent;
			if (cur == to) {
				break;
			}
			// Each ancestor removes its scroll, applies its own transform, then adds its offset in
			// its parent.
			matrix.postTranslate(-cur.getScrollX(), -cur.getScrollY());
			if (API >= Build.VERSION_CODES.HONEYCOMB) {
				matrix.postConcat(cur.getMatrix());
			}
			if (cur instanceof FloatingLayout) {
				FloatingLayout floating = (FloatingLayout) cur;
				matrix.postTranslate((float) floating.mPosition.x, (float) floating.mPosition.y);
			} else {
				matrix.postTranslate(cur.getLeft(), cur.getTop());
			}
			parent = cur.getParent();
		}

		// If to is not an ancestor, the walk ends at the topmost View and this check fails.
		AssertUtils.assertOn(cur == to, "could not find \"to\" view");
	}

	/**
	 * Maps from's origin into to's coordinates by the same walk as getPointMatrix, but with layout
	 * offsets for every view and no check that to was reached. Example with identity transforms:
	 * from at (10, 20) inside a parent scrolled by 5 and placed at (0, 100) gives (10, 115).
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getLocationInView(View from, View to, int[] location) {

		if (location == null || location.length < 2)
			throw new IllegalArgumentException("location must be an array of two integers");

		float[] tmp = tmpPoint;
		tmp[1] = tmp[0] = 0;

		final int API = DeviceInfo.getAPILevel();

		if (API >= Build.VERSION_CODES.HONEYCOMB) {
			from.getMatrix().mapPoints(tmp);
		}

		tmp[0] += from.getLeft();
		tmp[1] += from.getTop();

		View cur;
		Object parent = from.getParent();

		while (parent instanceof View) {
			cur = (View) parent;
			if (cur == to) {
				break;
			}
			tmp[0] -= cur.getScrollX();
			tmp[1] -= cur.getScrollY();
			if (API >= Build.VERSION_CODES.HONEYCOMB) {
				cur.getMatrix().mapPoints(tmp);
			}
			tmp[0] += cur.getLeft();
			tmp[1] += cur.getTop();
			parent = cur.getParent();
		}

		location[0] = Math.round(tmp[0]);
		location[1] = Math.round(tmp[1]);
	}

	/**
	 * With no tracked view this does nothing.
	 */
	public void retrack() {
		positionAround(this.trackView);
	}

	/** While detached the tracked view's tree stops notifying this layout; attached again, it follows once more. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (trackView != null) {
			trackView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			trackView.getViewTreeObserver().addOnScrollChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (trackView != null) {
			trackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			trackView.getViewTreeObserver().removeOnScrollChangedListener(this);
		}
	}

	@Override
	public void onGlobalLayout() {
		// Nothing is done while hidden with GONE or while dragging.
		if (this.getVisibility() != View.GONE) {
			if (!this.isMovingByTouch) {
				// Posted instead of run at once, so the layout-param change happens after the
				// current layout or scroll dispatch.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						FloatingLayout.this.retrack();
					}
				}, 1);
			}
		}
	}

	@Override
	public void onScrollChanged() {
		// A scroll moves the tracked view on screen just as a layout does.
		onGlobalLayout();
	}
}
