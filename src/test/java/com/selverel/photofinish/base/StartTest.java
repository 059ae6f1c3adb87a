/*
 * Starts the app and checks the first editor state: a 360 px wide default model with a detected
 * face box and mask, the Perfect tool chosen and highlighted, its effect paint given a shader, and
 * the main menu laid out with five entries. Every check reads fields of MainActivity directly
 * after AppRunner.start returns.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Paint;
import android.graphics.RectF;

import com.selverel.photofinish.base.MainActivity.Tool;
import com.selverel.photofinish.base.widgets.PhotoFinishView;

/** The app starts into the editor with the default model and the Perfect tool rendered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsDefaultModelWithPerfectRendered() throws Exception {
		MainActivity activity = AppRunner.start();

		assertEquals(360, activity.mCurrentModel.getWorkingBitmap().getWidth());
		RectF face = new RectF();
		activity.mCurrentModel.getFacePoints().getFaceBox(face);
		// A face box over 100 px each way shows the face points were found on the model, not left
		// empty.
		assertTrue(face.width() > 100 && face.height() > 100);
		assertNotNull(activity.mCurrentModel.getFaceMaskBitmap());

		assertEquals(Tool.PERFECT, activity.mCurTool);
		assertTrue(activity.mMenuTool.getChildAt(Tool.PERFECT.ordinal()).isSelected());
		// mEffectPaint is private to PhotoFinishView, so it is read through reflection; a set
		// shader shows the tool's effect was built for rendering.
		Field effect = PhotoFinishView.class.getDeclaredField("mEffectPaint");
		effect.setAccessible(true);
		assertNotNull(((Paint) effect.get(activity.mPhotoFinishView)).getShader());

		assertEquals(5, activity.mMenuMain.getChildCount());
		// The fourth main-menu entry starts disabled.
		assertFalse(activity.mMenuMain.getChildAt(3).isEnabled());
	}
}
