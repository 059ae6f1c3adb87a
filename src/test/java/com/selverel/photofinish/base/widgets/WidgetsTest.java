/*
 * Checks widgets on a plain Robolectric activity: FadingTextView's fade out and in, the app font
 * and label sizing that setText gives LabelledImageButton and ToolImageButton, a tool label that
 * stays shown after a quick re-press, and an SVG drawable that draws the same twice and restores
 * the canvas. Time moves only through idle, which advances the main looper's clock, so animations
 * and delayed posts run only as far as the test lets them. LayoutSizes.calculateSizes runs before
 * the buttons are built, since their sizes read from it.
 */
package com.selverel.photofinish.base.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.libs.utils.FontUtils;
import com.selverel.libs.utils.svg.CaveRock;
import com.selverel.libs.widget.LabelledImageButton;
import com.selverel.photofinish.base.utils.LayoutSizes;

/** FadingTextView, the setText(String) overloads of the image buttons and SmartTextView; the tool label and SVG art they show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	/**
	 * JUnit makes a new test object per test, so each test gets its own activity.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void fadingTextViewFadesOutAndIn() {
		FadingTextView text = new FadingTextView(activity);
		text.setText("Hello");
		activity.setContentView(text);
		// Lets the first layout pass run before the fade starts.
		idle(50);

		// Robolectric runs a view animation to its end within one idle of the main looper
		text.doFadeOut();
		// Still visible straight after the call: the view turns invisible only when the animation
		// ends.
		assertEquals(View.VISIBLE, text.getVisibility());
		idle(50);
		assertEquals(View.INVISIBLE, text.getVisibility());

		text.doFadeIn();
		idle(50);
		assertEquals(View.VISIBLE, text.getVisibility());
	}

	@Test
	public void setTextUsesTheAppFontAndLabelSizeFollowsButton() {
		LayoutSizes.calculateSizes();
		FrameLayout root = new FrameLayout(activity);
		LabelledImageButton labelled = new LabelledImageButton(activity);
		ToolImageButton tool = new ToolImageButton(activity);
		// 100x200 buttons, so the label height below works out to 0.3 * 200 = 60 and its text to
		// 30.
		root.addView(labelled, new FrameLayout.LayoutParams(100, 200));
		root.addView(tool, new FrameLayout.LayoutParams(100, 200));
		activity.setContentView(root);

		labelled.setText("Back");
		tool.setText("Smooth", Gravity.LEFT);
		idle(50);

		Typeface font = FontUtils.getRobotoBlackTypeFace();
		assertTrue(font.isBold());
		assertNotSame(Typeface.DEFAULT_BOLD, font);
		TextView label = labelled.getTextLabel();
		assertEquals("Back", label.getText().toString());
		assertSame(font, label.getTypeface());
		assertEquals(Gravity.CENTER, label.getGravity());
		// the label takes 0.3 of the button's height and its text half of that
		assertEquals(60, label.getHeight(), 1);
		assertEquals(label.getHeight() / 2f, label.getTextSize(), 0.01f);

		TextView toolLabel = tool.getTextLabel();
		assertEquals("Smooth", toolLabel.getText().toString());
		assertSame(font, toolLabel.getTypeface());
		// Only the horizontal bits are compared, since vertical gravity may be set as well.
		assertEquals(Gravity.LEFT, toolLabel.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// an explicit size is kept through layout
		assertEquals(LayoutSizes.toolIconTextSize, toolLabel.getTextSize(), 0.01f);
	}

	@Test
	public void toolLabelStaysWhilePressedAgainSoonAfterRelease() {
		LayoutSizes.calculateSizes();
		ToolImageButton tool = new ToolImageButton(activity);
		tool.setText("Smooth");
		activity.setContentView(tool);
		View image = tool.getImageButton();
		// Pressed 300 ms, released 500 ms, then pressed again; after 2000 ms more the label must
		// still be visible.
		image.setPressed(true);
		idle(300);
		image.setPressed(false);
		idle(500);
		image.setPressed(true);
		idle(2000);
		assertEquals(View.VISIBLE, tool.getTextLabel().getVisibility());
	}

	@Test
	public void svgDrawsTheSameEachTimeAndLeavesTheCanvasAsItWas() throws Exception {
		Drawable svg = CaveRock.decode("asset://Layout/pf_clonetool_confirm.svg");
		svg.setAlpha(128);
		svg.setBounds(0, 0, 40, 40);
		Bitmap first = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		Bitmap second = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		svg.draw(new Canvas(first));
		svg.draw(new Canvas(second));
		// Two draws at alpha 128 give identical pixels, so a draw leaves no state behind that
		// changes the next one.
		assertTrue(first.sameAs(second));

		svg.setAlpha(255);
		Canvas canvas = new Canvas(first);
		svg.draw(canvas);
		// An identity matrix after the draw shows any transform the drawable applied was undone.
		assertTrue(canvas.getMatrix().isIdentity());
	}
}
