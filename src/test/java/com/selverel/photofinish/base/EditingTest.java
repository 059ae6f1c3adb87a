/*
 * Drives the editor the way a user does, with taps and touch gestures. Touches go to the window's
 * decor view through AppRunner.touch, and the downTime field ties together the events of one
 * gesture. win converts a photo pixel to window coordinates through the photo view's current
 * matrix, so gestures and screen samples can be stated in photo pixels at any zoom. Edits reach
 * the working bitmap only when the tool changes, so tests call tapTool before comparing pixels.
 * They wait on the undo manager's saving and loading flags or on the effect shader before checking
 * results. Private fields are read by reflection through get.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.photofinish.base.MainActivity.Tool;
import com.selverel.photofinish.base.data.ModelData;
import com.selverel.photofinish.base.drawable.CloneCircleDrawable;
import com.selverel.photofinish.base.tools.CloneCircle;
import com.selverel.photofinish.base.utils.LayoutSizes;
import com.selverel.photofinish.base.widgets.PhotoFinishView;
import com.selverel.photofinish.base.widgets.ToolImageButton;
import com.selverel.utils.FilePaths;

/**
 * Editing the default model from the start with the touches and taps a user gives.
 * The GPU stand-in hands back its input, so the effects that show are Clone's copy and Erase's
 * original.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingTest {
	/**
	 * Child indices in the main menu; index 0 is the Photo entry.
	 */
	static final int UNDO = 3, COMPARE = 4, CLEAR = 1;

	/**
	 * Set at the start of each test; every helper reads it.
	 */
	MainActivity a;
	/**
	 * Set on ACTION_DOWN and reused by every later event of the same gesture.
	 */
	long downTime;

	// ---- Paint an effect

	@Test
	public void paintEffectThenEraseAndPinchZoomWithoutPainting() throws Exception {
		a = AppRunner.start();
		// work is the model's live bitmap and changes as edits are written; orig is a frozen copy
		// for comparison.
		Bitmap work = a.mCurrentModel.getWorkingBitmap(), orig = copy(work);

		// One finger paints; the brush ring is drawn at the finger while it is down.
		float[] from = win(120, 266), to = win(240, 266);
		// The brush ring is sampled this many pixels above the finger; the pixel there is read
		// before and after the finger goes down.
		float ring = (float) (0.4 * com.selverel.utils.DeviceInfo.ppc() * 1.25);
		int noRing = AppRunner.screen(a).getPixel((int) from[0], (int) (from[1] - ring));
		touch(MotionEvent.ACTION_DOWN, from);
		int onRing = AppRunner.screen(a).getPixel((int) from[0], (int) (from[1] - ring));
		// The ring lightens its pixel by more than 20 on the 0 to 255 brightness scale.
		assertTrue(brightness(onRing) > brightness(noRing) + 20);
		move(from[0], from[1], to[0], to[1]);
		touch(MotionEvent.ACTION_UP, to);

		// The Perfect stroke saved the photo for undo first. Its effect is the filtered photo put
		// back through the face mask; the stand-in's filter hands back its input, so changing the
		// tool writes the stroke into the photo without a change.
		waitSaved();
		// The first undo file holds the photo as it was before the stroke.
		assertTrue(orig.sameAs(BitmapFactory.decodeFile(new File(new File(FilePaths.getDefaultSaveDirectory(), "undo"), "bmp_1.png").getPath())));
		cloneOntoFace();
		// Within 2 per channel, so the Perfect stroke left that pixel as it was.
		assertClose(orig.getPixel(180, 266), work.getPixel(180, 266), 2);

		// Erase writes the clone into the photo; two fingers then zoom instead of painting, and the
		// clone layer follows.
		tapTool(Tool.ERASE);
		// Tapping Erase wrote the clone into work; this copy is the cloned state.
		Bitmap cloned = copy(work);
		float fit = AppRunner.scale(a.mPhotoFinishView);
		pinch(20, 100);
		// A pinch from 20 to 100 px spreads the fingers 5 times as far, so the zoom goes to 5
		// times the fit scale.
		assertEquals(5 * fit, AppRunner.scale(a.mPhotoFinishView), fit * 0.01f);
		assertEquals(AppRunner.matrix(a.mPhotoFinishView), AppRunner.matrix(a.mCloneTool));

		// Erase paints the original back under its stroke only.
		stroke(win(170, 240), win(190, 240));
		tapTool(Tool.SMOOTH);
		int o = orig.getPixel(180, 240);
		// Under the stroke, the pixel is less than half as far from the original as the cloned
		// pixel was.
		assertTrue(distance(o, work.getPixel(180, 240)) < distance(o, cloned.getPixel(180, 240)) / 2);
		assertClose(cloned.getPixel(180, 265), work.getPixel(180, 265), 4);
		// Row 265 lies below the stroke at row 240, so it keeps the clone, which differs from the
		// original by more than 50.
		assertTrue(distance(orig.getPixel(180, 265), work.getPixel(180, 265)) > 50);
		// The tool change starts a render.
		assertTrue(a.mLoadingView.isLoading());
		waitRendered(Tool.SMOOTH);
		tapTool(Tool.BRIGHTEN);
		waitRendered(Tool.BRIGHTEN);

		// Zoom stays in bounds.
		Bitmap before = copy(work);
		pinch(10, 200);
		// A pinch from 10 to 200 px would be 20 times; it stops at maxZoom. The next pinch from
		// 200 to 1 px stops at minZoom.
		assertEquals(LayoutSizes.maxZoom * fit, AppRunner.scale(a.mPhotoFinishView), fit * 0.01f);
		pinch(200, 1);
		assertEquals(LayoutSizes.minZoom * fit, AppRunner.scale(a.mPhotoFinishView), fit * 0.01f);
		tapTool(Tool.PERFECT);
		// Pinching only zooms; no pixel of the photo changed.
		assertTrue(before.sameAs(work));
	}

	// ---- Clone

	@Test
	public void cloneCopiesSourceCircleOntoDestination() throws Exception {
		a = AppRunner.start();
		Bitmap work = a.mCurrentModel.getWorkingBitmap(), orig = copy(work);
		tapTool(Tool.CLONE);
		// Both circles are read from the tool's drawable by reflection.
		CloneCircle src = circle("mSourceCircle"), dst = circle("mDestinationCircle");

		// Both circles with their satellites (resize arrow, confirm) are drawn over the photo.
		Bitmap shot = AppRunner.screen(a);
		// The expected colours of the two satellites, within 8 per channel.
		assertClose(0xffff8c00, pixelAt(shot, src.satellite.getCenter().x, src.satellite.getCenter().y), 8);
		assertClose(0xff2ecc40, pixelAt(shot, dst.satellite.getCenter().x, dst.satellite.getCenter().y), 8);
		// The destination's lower edge, on the ring, is drawn bright.
		assertTrue(brightness(pixelAt(shot, dst.getCenter().x, dst.getCenter().y + dst.getRadius())) > 200);

		// A circle dragged past the photo's edge stays inside; the arrow satellite, dragged towards
		// its circle, shrinks both circles.
		float r = src.getRadius();
		stroke(win(src.getCenter().x, src.getCenter().y), win(-100, -100));
		// Dragging to (-100, -100) stops the centre at (r, r), where the circle just touches the
		// top-left corner.
		assertEquals(r, src.getCenter().x, 0.5f);
		assertEquals(r, src.getCenter().y, 0.5f);
		stroke(win(dst.getCenter().x, dst.getCenter().y), win(180, 266));
		assertEquals(180, dst.getCenter().x, 0.5f);
		float sx = src.satellite.getCenter().x, sy = src.satellite.getCenter().y;
		// Unit vector from the satellite towards the circle's centre; moving 20 px along it
		// shrinks the radius by 20, e.g. 60 to 40.
		float ux = (src.getCenter().x - sx) / r, uy = (src.getCenter().y - sy) / r;
		stroke(win(sx, sy), win(sx + 20 * ux, sy + 20 * uy));
		assertEquals(r - 20, src.getRadius(), 0.5f);
		// The destination's radius follows the source's exactly.
		assertEquals(src.getRadius(), dst.getRadius(), 0f);
		r = src.getRadius();

		// The confirm satellite copies the source area onto the destination (written on the next
		// tool change); the copy is saved for undo first.
		confirm(dst);
		tapTool(Tool.PERFECT);
		int source = orig.getPixel((int) src.getCenter().x, (int) src.getCenter().y), was = orig.getPixel(180, 266), now = work.getPixel(180, 266);
		// The pixel moved to within 70 % of its old colour distance from the source colour.
		assertTrue(distance(now, source) < distance(was, source) * 0.7);
		// x = 300 lies outside the destination circle, so it is unchanged.
		assertEquals(orig.getPixel(300, 266), work.getPixel(300, 266));
	}

	// ---- Undo

	@Test
	public void undoRestoresStateBeforeLastStroke() throws Exception {
		a = AppRunner.start();
		Bitmap work = a.mCurrentModel.getWorkingBitmap(), orig = copy(work);
		View undo = a.mMenuMain.getChildAt(UNDO);
		// Nothing has been saved yet, so undo starts disabled.
		assertFalse(undo.isEnabled());

		cloneOntoFace();
		assertTrue(undo.isEnabled());
		tapTool(Tool.ERASE);
		Bitmap cloned = copy(work);
		stroke(win(120, 240), win(240, 240));
		waitSaved();
		// The clone and the Erase stroke each wrote the photo as it was, earlier edits included.
		File dir = new File(FilePaths.getDefaultSaveDirectory(), "undo");
		assertTrue(orig.sameAs(BitmapFactory.decodeFile(new File(dir, "bmp_1.png").getPath())));
		assertTrue(cloned.sameAs(BitmapFactory.decodeFile(new File(dir, "bmp_2.png").getPath())));

		// Undo drops the stroke, then the clone; the button goes grey with nothing left.
		tap(undo);
		// Undo restores from file asynchronously.
		waitLoaded();
		tapTool(Tool.SMOOTH);
		// One undo left the photo as it was after the clone; the undo button stays enabled because
		// one step remains.
		assertTrue(cloned.sameAs(work));
		assertTrue(undo.isEnabled());
		waitRendered(Tool.SMOOTH);
		tap(undo);
		waitLoaded();
		assertTrue(orig.sameAs(work));
		// The second undo used the last step.
		assertFalse(undo.isEnabled());
	}

	// ---- Compare

	@Test
	public void compareShowsOriginalUntilPressedAgainOrEdited() throws Exception {
		a = AppRunner.start();
		View compare = a.mMenuMain.getChildAt(COMPARE);
		cloneOntoFace();
		tapTool(Tool.ERASE);
		int edited = pixelAt(AppRunner.screen(a), 180, 240), original = a.mCurrentModel.getOriginalBitmap().getPixel(180, 240);
		// Clone and Erase left this pixel more than 100 from the original.
		assertTrue(distance(edited, original) > 100);

		tap(compare);
		assertTrue(compare.isSelected());
		// Compare shows the original photo, within 4 per channel.
		assertClose(original, pixelAt(AppRunner.screen(a), 180, 240), 4);
		tap(compare);
		assertFalse(compare.isSelected());
		assertEquals(edited, pixelAt(AppRunner.screen(a), 180, 240));

		tap(compare);
		touch(MotionEvent.ACTION_DOWN, win(180, 400));
		// A touch on the photo ends compare, and the edit shows again.
		assertFalse(compare.isSelected());
		assertEquals(edited, pixelAt(AppRunner.screen(a), 180, 240));
	}

	// ---- Clear

	@Test
	public void clearAsksThenResetsPhotoAndHistory() throws Exception {
		a = AppRunner.start();
		Bitmap work = a.mCurrentModel.getWorkingBitmap(), orig = copy(work);
		cloneOntoFace();
		tapTool(Tool.PERFECT);
		waitRendered(Tool.PERFECT);
		Bitmap edited = copy(work);
		assertFalse(edited.sameAs(orig));

		tap(a.mMenuMain.getChildAt(CLEAR));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.dialog_clearphoto_title), Shadows.shadowOf(dialog).getTitle());
		// No keeps both the edits and the undo history.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edited.sameAs(work));
		assertTrue(a.mMenuMain.getChildAt(UNDO).isEnabled());

		tap(a.mMenuMain.getChildAt(CLEAR));
		// Kept so the render after Clear can be shown to be a new shader object.
		Shader old = effectShader();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(orig.sameAs(work));
		assertFalse(a.mMenuMain.getChildAt(UNDO).isEnabled());
		// Clear also deletes every undo file.
		assertEquals(0, new File(FilePaths.getDefaultSaveDirectory(), "undo").list().length);
		waitRendered(Tool.PERFECT);
		assertNotSame(old, effectShader());
	}

	// ---- helpers: the user's touches, what the screen shows, waiting

	void touch(int action, float... xy) {
		// Only a down event starts a gesture; moves and ups reuse its time.
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		// Sent to the decor view, so the event passes through the whole hierarchy, the drawer
		// included.
		AppRunner.touch(a.getWindow().getDecorView(), downTime, action, xy);
	}

	void move(float x0, float y0, float x1, float y1) {
		// Ten equal steps that end exactly at the target, e.g. 120 to 240 moves 12 px per step.
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
	}

	void stroke(float[] from, float[] to) {
		touch(MotionEvent.ACTION_DOWN, from);
		move(from[0], from[1], to[0], to[1]);
		touch(MotionEvent.ACTION_UP, to);
		// Lets the work the stroke posted run.
		ShadowLooper.idleMainLooper();
	}

	void tap(float[] p) {
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
		ShadowLooper.idleMainLooper();
	}

	void tap(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// The view's centre in window coordinates.
		tap(new float[] { loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f });
	}

	void tapTool(Tool tool) {
		((ToolImageButton) a.mMenuTool.getChildAt(tool.ordinal())).getImageButton().performClick();
		// Confirms the click actually switched the tool.
		assertEquals(tool, a.mCurTool);
	}

	CloneCircle circle(String name) throws Exception {
		// Reads the drawable from the tool, then the named circle from the drawable.
		return (CloneCircle) get(get(a.mCloneTool, "mCloneDrawable"), name);
	}

	/** Taps the confirm satellite and waits until the copy is saved for undo. */
	void confirm(CloneCircle dst) throws Exception {
		tap(win(dst.satellite.getCenter().x, dst.satellite.getCenter().y));
		AppRunner.idleDrawing(a, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Done when the tool is idle and the save enabled undo.
				return !a.mCloneTool.isBusy() && a.mMenuMain.getChildAt(UNDO).isEnabled();
			}
		});
	}

	/** Clone from the photo's blue top-left corner onto the face's middle. */
	void cloneOntoFace() throws Exception {
		tapTool(Tool.CLONE);
		CloneCircle src = circle("mSourceCircle"), dst = circle("mDestinationCircle");
		// The source goes to the top-left corner, where it is clamped; the destination goes to the
		// face's middle.
		stroke(win(src.getCenter().x, src.getCenter().y), win(-100, -100));
		stroke(win(dst.getCenter().x, dst.getCenter().y), win(180, 240));
		confirm(dst);
	}

	/**
	 * Two fingers on the photo's centre, spread from one distance apart to another (kept off the
	 * screen's left edge, where the side drawer takes a swipe).
	 */
	void pinch(float fromSpan, float toSpan) {
		int[] loc = new int[2];
		a.mPhotoFinishView.getLocationInWindow(loc);
		float cx = loc[0] + a.mPhotoFinishView.getWidth() / 2f, cy = loc[1] + a.mPhotoFinishView.getHeight() / 2f;
		// Puts pointer index 1 into the action's index bits for the second finger's down and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, cx - fromSpan / 2, cy, cx + fromSpan / 2, cy);
		for (int i = 1; i <= 10; i++) {
			// Half the span at step i, e.g. from 20 to 100 px, step 1 gives 14 px and step 10
			// gives 50 px.
			float s = (fromSpan + (toSpan - fromSpan) * i / 10) / 2;
			touch(MotionEvent.ACTION_MOVE, cx - s, cy, cx + s, cy);
		}
		// The second finger lifts first, then the first finger.
		touch(MotionEvent.ACTION_POINTER_UP | second, cx - toSpan / 2, cy, cx + toSpan / 2, cy);
		touch(MotionEvent.ACTION_UP, cx - toSpan / 2, cy);
		ShadowLooper.idleMainLooper();
	}

	/** Window position of a photo pixel as the photo view shows it now. */
	float[] win(float x, float y) {
		float[] p = { x, y };
		// Maps photo coordinates to the view's own, then the view's window offset is added.
		AppRunner.matrix(a.mPhotoFinishView).mapPoints(p);
		int[] loc = new int[2];
		a.mPhotoFinishView.getLocationInWindow(loc);
		return new float[] { p[0] + loc[0], p[1] + loc[1] };
	}

	int pixelAt(Bitmap shot, float x, float y) {
		float[] p = win(x, y);
		// Float positions are truncated to whole pixels.
		return shot.getPixel((int) p[0], (int) p[1]);
	}

	void waitRendered(final Tool tool) throws Exception {
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Rendering counts as done only when loading has ended and the view holds an
				// effect shader.
				return !a.mLoadingView.isLoading() && effectShader() != null;
			}
		});
		assertEquals(tool, a.mCurTool);
	}

	void waitSaved() throws Exception {
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !a.mUndoManager.mIsSaving;
			}
		});
	}

	void waitLoaded() throws Exception {
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !a.mUndoManager.mIsLoading;
			}
		});
	}

	Shader effectShader() throws Exception {
		return ((Paint) get(a.mPhotoFinishView, "mEffectPaint")).getShader();
	}

	static Bitmap copy(Bitmap b) {
		// A mutable ARGB_8888 copy, so later edits to the source do not change it.
		return b.copy(Bitmap.Config.ARGB_8888, true);
	}

	static int brightness(int c) {
		// Mean of the three channels, 0 to 255.
		return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
	}

	static int distance(int c, int d) {
		// Sum of the channel differences, 0 to 765; alpha is ignored.
		return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d)) + Math.abs(Color.blue(c) - Color.blue(d));
	}

	static void assertClose(int expected, int actual, int tolerance) {
		// The failure message shows both colours in hex; alpha is not compared.
		assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
	}

	static Object get(Object o, String name) throws Exception {
		// Walks up the class chain, since the field may be declared in a superclass; the first
		// class that declares the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only if no class in the chain declares the field.
		throw new NoSuchFieldException(name);
	}

	// ---- Clone: the confirm tick clones on a tap, not when the finger slides off it

	@Test
	public void confirmTickClonesOnTapButNotOnSlideOff() throws Exception {
		a = AppRunner.start();
		tapTool(Tool.CLONE);
		CloneCircle dst = (CloneCircle) get(get(a.mCloneTool, "mCloneDrawable"), "mDestinationCircle");
		// the destination dragged onto the face brings its tick onto the photo
		stroke(win(dst.getCenter().x, dst.getCenter().y), win(180, 266));
		float[] tick = win(dst.satellite.getCenter().x, dst.satellite.getCenter().y);
		// A press on the tick that slides 40 px off before lifting starts no clone.
		stroke(tick, new float[] { tick[0] + 40, tick[1] });
		assertFalse(a.mCloneTool.isBusy());
		tap(tick);
		assertTrue(a.mCloneTool.isBusy());
	}

	@Test
	public void effectViewsDrawWithEffectSetBeforeAnyReset() {
		Bitmap effect = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		CloneCircleDrawable clone = new CloneCircleDrawable();
		clone.setContentSize(40, 30);
		clone.setActivate(true);
		// The effect is set after activation and before any model exists.
		clone.updateEffectPaint(effect);
		clone.draw(canvas);
		ModelData model = new ModelData();
		model.setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		PhotoFinishView view = new PhotoFinishView(RuntimeEnvironment.getApplication(), null);
		view.setModel(model);
		// Set after setModel, before the view has ever been laid out or drawn.
		view.updateEffectPaint(effect);
		view.draw(canvas);
	}
}
