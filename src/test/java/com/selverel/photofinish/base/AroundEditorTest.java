/*
 * Tests the layers around the editor, each starting from AppRunner.start. They cover the premium
 * star's popup and its cached ad image, and the side drawer that the menu key opens with its rate
 * and premium store links. They check the order in which Back closes the drawer, the popup, the
 * adjust screen and finally asks to exit. The last test switches the shared store setting to
 * SlideME, which removes the star and the drawer, and restores it afterwards. Key presses are sent
 * as a down and up pair through dispatchKeyEvent.
 */
package com.selverel.photofinish.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.libs.modipage.ModiPage;
import com.selverel.utils.AppKeys;

/** The premium popup, the side drawer, the back order and exit, all from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AroundEditorTest {
	/**
	 * Prefix of a store intent's data; the tests append the package name.
	 */
	static final String STORE_PAGE = "market://details?id=";

	static void press(MainActivity a, int key) {
		// Both halves of a press, as hardware delivers it; handlers may act on either one.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	static void pressMenuKey(MainActivity a) {
		press(a, KeyEvent.KEYCODE_MENU);
	}

	static void pressBack(MainActivity a) {
		press(a, KeyEvent.KEYCODE_BACK);
	}

	static ModiPage page(MainActivity a) {
		// Child 0 is the editor content; child 1 is the sliding page.
		return (ModiPage) a.mModiPageDrawer.getChildAt(1);
	}

	/**
	 * Used with idleDrawing, since the drawer's slide only moves on while the window is drawn.
	 */
	static Callable<Boolean> drawerOpen(final MainActivity a, final boolean open) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.mModiPageDrawer.isDrawerOpen() == open;
			}
		};
	}

	@Test
	public void starOpensPremiumPopupAndBackClosesIt() throws Exception {
		MainActivity a = AppRunner.start();
		assertFalse(a.isPremium());
		View star = a.findViewById(R.id.premium_button);
		assertEquals(View.VISIBLE, star.getVisibility());

		star.performClick();
		assertEquals(View.VISIBLE, a.mPremiumPopup.getVisibility());
		ImageView image = (ImageView) a.mPremiumPopup.getChildAt(0);
		Bitmap ad = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// the 600x800 ad fills 80 % of a phone screen's limiting side, here its width
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// E.g. a 480 px wide screen gives a 384 px ad and, at 3:4, a 512 px height.
		assertEquals((int) (dm.widthPixels * 0.8), ad.getWidth());
		assertEquals((int) (ad.getWidth() / 0.75), ad.getHeight());
		// its colour (#1F3A5F, RGB_565)
		int px = ad.getPixel(ad.getWidth() / 2, 10);
		// Each channel may be off by up to 7, because RGB_565 drops the low bits of each colour.
		assertTrue(Math.abs(Color.red(px) - 0x1F) < 8 && Math.abs(Color.green(px) - 0x3A) < 8
				&& Math.abs(Color.blue(px) - 0x5F) < 8);

		// the ad opens the premium app's store page
		image.performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE + "com.selverel.photofinish.pro", store.getDataString());

		pressBack(a);
		assertEquals(View.GONE, a.mPremiumPopup.getVisibility());
		// Once closed, the popup no longer consumes Back, so the press passes on.
		assertFalse(a.mPremiumPopup.onBackPressed());

		// a second press shows the cached ad again; a tap beside it closes the popup
		star.performClick();
		assertEquals(View.VISIBLE, a.mPremiumPopup.getVisibility());
		// The very same bitmap object, so the ad is not built again.
		assertSame(ad, ((BitmapDrawable) image.getDrawable()).getBitmap());
		a.mPremiumPopup.performClick();
		assertEquals(View.GONE, a.mPremiumPopup.getVisibility());
	}

	@Test
	public void menuKeyOpensDrawerWhoseRateEntryStopsTheReminder() throws Exception {
		final MainActivity a = AppRunner.start();
		// the drawer holds the editor and the page: app name, then the entries in the highlight colour
		assertSame(a.mModiPageDrawer, a.findViewById(R.id.main_layout).getParent().getParent());
		ModiPage page = page(a);
		assertEquals(a.getString(R.string.app_name), ((TextView) page.getChildAt(0)).getText().toString());
		assertEquals(a.getResources().getColor(R.color.highlight_light),
				((TextView) page.getChildAt(1)).getCurrentTextColor());

		pressMenuKey(a);
		AppRunner.idleDrawing(a, drawerOpen(a, true));
		// When open, the page's left edge is at the screen's left.
		assertEquals(0, page.getLeft());

		// the rate entry opens the app's store page and stops the reminder for good
		page.getChildAt(1).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE + a.getPackageName(), store.getDataString());
		// Even with these counts written, askRateApp must show no dialog once the rate entry was
		// used.
		a.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("Rate_Launch_Count", 20)
				.putLong("Rate_First_Launch", 1).commit();
		a.mAppRater.askRateApp();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the premium entry opens the premium app's page
		page.getChildAt(2).performClick();
		assertEquals(STORE_PAGE + "com.selverel.photofinish.pro",
				shadowOf(a).getNextStartedActivity().getDataString());

		pressBack(a);
		AppRunner.idleDrawing(a, drawerOpen(a, false));
		// When closed, the page lies wholly left of the screen.
		assertTrue(page.getRight() <= 0);
		assertFalse(a.isFinishing());
		// Closing the drawer consumed Back, so no exit dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backClosesLayersInOrderThenAsksToExit() throws Exception {
		final MainActivity a = AppRunner.start();
		a.findViewById(R.id.premium_button).performClick();
		pressMenuKey(a);
		AppRunner.idleDrawing(a, drawerOpen(a, true));

		// the drawer first, then the popup
		pressBack(a);
		AppRunner.idleDrawing(a, drawerOpen(a, false));
		assertEquals(View.VISIBLE, a.mPremiumPopup.getVisibility());
		pressBack(a);
		assertEquals(View.GONE, a.mPremiumPopup.getVisibility());

		// Photo > Adjust opens the adjust screen; Back closes it and the tool renders again
		a.mMenuMain.getChildAt(0).performClick();
		// Index 4 of the Photo dialog opens the adjust screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertTrue(a.mAdjustView.isShown());
		// Clears the dialog record so the later null check sees only dialogs raised after this
		// point.
		ShadowAlertDialog.reset();
		pressBack(a);
		assertFalse(a.mAdjustView.isShown());
		// while the tool renders (loading) Back is ignored
		assertTrue(a.mLoadingView.isLoading());
		pressBack(a);
		// Back during loading raised no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppRunner.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !a.mLoadingView.isLoading();
			}
		});

		// at last Back asks to exit: No stays, Yes finishes
		pressBack(a);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit);
		// The negative button is No: the dialog closes and the activity stays.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(a.isFinishing());
		pressBack(a);
		// The positive button is Yes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void slideMeBuildHasNeitherStarNorDrawer() throws Exception {
		// AppKeys is shared static state, so the finally block puts GooglePlay back for the other
		// tests.
		AppKeys.getShared().appStore = AppKeys.AppStore.SlideME;
		try {
			MainActivity a = AppRunner.start();
			assertEquals(View.GONE, a.findViewById(R.id.premium_button).getVisibility());
			// No drawer is built for this store.
			assertNull(a.mModiPageDrawer);
			pressMenuKey(a);
			pressBack(a);
			// With no drawer the menu key changes nothing, and Back goes straight to the exit
			// dialog.
			assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			AppKeys.getShared().appStore = AppKeys.AppStore.GooglePlay;
		}
	}
}
