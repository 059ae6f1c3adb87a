/*
 * Robolectric tests that open PhotoPickerActivity with the is_model_photos and input_directory
 * extras and read its grid. open builds the activity and drains the main looper, thumb reads the
 * bitmap a cell shows, and pick taps a cell, checks that the picker finished with RESULT_OK and
 * returns selected_file. NATIVE graphics mode gives real bitmaps, so pixel colours can be checked.
 */
package com.selverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

/** The photo picker shows a folder's images and returns the chosen one as selected_file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Activity picker;
	GridView grid;

	void open(boolean models, String dir) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
				.putExtra("is_model_photos", models).putExtra("input_directory", dir);
		picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
		// Runs tasks queued on the main looper during setup, so cells hold whatever images they
		// will get before the test reads them.
		ShadowLooper.idleMainLooper();
		// The grid is taken as the first child of the content view; the test relies on that
		// layout.
		grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
	}

	Bitmap thumb(int position) {
		ImageView iv = (ImageView) grid.getChildAt(position);
		return iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}

	String pick(int position) {
		// position is passed both as the position and as the id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getStringExtra("selected_file");
	}

	@Test
	public void modelPhotosFromAssets() {
		open(true, "libs/Models");
		assertEquals(1, grid.getChildCount());
		Bitmap thumb = thumb(0);
		// A thumbnail's area must not exceed 100 dp squared; at density 2 that is 200 × 200 =
		// 40000 px.
		int size = (int) (100 * picker.getResources().getDisplayMetrics().density);
		assertTrue(thumb.getWidth() * thumb.getHeight() <= size * size);
		assertEquals("asset://libs/Models/newModel.jpg", pick(0));
	}

	@Test
	public void photosFromAFolder() throws Exception {
		File dir = tmp.getRoot();
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		// Both files hold PNG data, even a.jpg, and a red pixel is still expected from each. The
		// upper-case .PNG checks that the extension test ignores case.
		for (String name : new String[] { "a.jpg", "b.PNG" }) {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		// bad.jpg is listed but gets no thumbnail, while notes.txt and the folder sub.jpg are left
		// out, giving 3 cells.
		new FileOutputStream(new File(dir, "bad.jpg")).write("no image".getBytes());
		new File(dir, "notes.txt").createNewFile();
		new File(dir, "sub.jpg").mkdir();

		open(false, dir.getPath());
		assertEquals(3, grid.getChildCount());
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			shown[i] = new File((String) grid.getItemAtPosition(i)).getName();
			if (shown[i].equals("bad.jpg"))
				assertNull(thumb(i));
			else
				assertEquals(0xFFFF0000, thumb(i).getPixel(5, 5));
		}
		// The grid order is not asserted, so b.PNG is found by name.
		int b = Arrays.asList(shown).indexOf("b.PNG");
		assertEquals(new File(dir, "b.PNG").getPath(), pick(b));

		// a folder that is not there: an empty grid
		open(false, new File(dir, "none").getPath());
		// getCount asks the adapter, so this checks for no items, not just for no laid-out cells.
		assertEquals(0, grid.getCount());
	}
}
