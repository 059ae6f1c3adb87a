/*
 * Checks FacePoints three ways: loading a row of points from the model plist asset, building
 * default points from a face box through MFServerFaceDetect.detectFacePointsOffline, and turning
 * the detector's flat integer array into points with getFacePoints. The box getters fill a RectF
 * around each feature, which the tests use to check where the points landed.
 */
package com.selverel.libs.utils.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.RectF;

import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;

/** Face points from the model plist, the defaults from a face box, and the server's numbers. */
@RunWith(RobolectricTestRunner.class)
public class FacePointsTest {

	@Test
	public void loadReadsPlistRowsAndRefusesBadIndices() {
		FacePoints fps = new FacePoints();
		// Row 0 loads, and its first left-eye point is (96,215).
		assertTrue(fps.load("asset://libs/Models/models.plist", 0));
		Vector2D corner = fps.getLeftEye()[0];
		assertEquals(96, corner.x, 0);
		assertEquals(215, corner.y, 0);
		assertTrue(fps.getIrisRadius(true) > 0);

		// Rows outside the plist's range are refused.
		assertFalse(fps.load("asset://libs/Models/models.plist", -1));
		assertFalse(fps.load("asset://libs/Models/models.plist", 99));
	}

	@Test
	public void defaultsSitInsideTheFaceBox() {
		// The asserts below read this box as reaching x 300 and y 380.
		MFRect face = new MFRect(100, 100, 200, 280);
		FacePoints fps = MFServerFaceDetect.detectFacePointsOffline(face);
		RectF l = new RectF(), r = new RectF(), brow = new RectF(), lip = new RectF(), inner = new RectF();
		fps.getEyeBox(l, true);
		fps.getEyeBox(r, false);
		fps.getBrowBox(brow, true);
		fps.getOuterLipBox(lip);
		fps.getInnerLipBox(inner);
		// The left eye box lies wholly left of the right one, and both lie inside the face's
		// sides.
		assertTrue(l.right < r.left && l.left > 100 && r.right < 300);
		assertTrue(brow.bottom < l.top);
		// The lips sit below the eyes and above the face's bottom, with the inner lip inside the
		// outer.
		assertTrue(lip.top > l.bottom && lip.bottom < 380 && lip.contains(inner));
		assertEquals(l.centerX(), fps.getIrisCenter(true).x, 0.01);
	}

	@Test
	public void serverNumbersBecomePoints() {
		MFServerFaceDetect fd = new MFServerFaceDetect();
		// A 31-value array gives null, while the 40 values below give points.
		assertNull(fd.getFacePoints(new int[31]));
		fd.bitmapWidth = 400;
		fd.bitmapHeight = 500;
		// Four box values, then x,y pairs: four left-eye points, four right-eye points, six
		// outer-lip points and four inner-lip points.
		int[] v = { 0, 0, 399, 499, 130, 210, 155, 205, 180, 210, 155, 215, 250, 210, 275, 205, 300, 210, 275, 215,
				170, 310, 185, 300, 200, 302, 215, 300, 230, 310, 200, 320,
				180, 310, 200, 310, 220, 310, 200, 310 };
		FacePoints fps = fd.getFacePoints(v);
		assertEquals(130, fps.getLeftEye()[0].x, 0);
		assertEquals(300, fps.getRightEye()[2].x, 0);
		Vector2D[] lip = fps.getOuterLip();
		// The six outer-lip points from the server come back as seven.
		assertEquals(7, lip.length);
		assertTrue(lip[5].x > lip[6].x); // lower right, lower left
		// an inner lip whose points nearly meet is replaced by the closed default
		v[32] = v[34] = v[36] = v[38] = 200;
		// Indices 32, 34, 36 and 38 are the inner-lip x values, so all four inner points become
		// (200,310).
		RectF inner = new RectF();
		fd.getFacePoints(v).getInnerLipBox(inner);
		assertTrue(inner.width() > 10);
	}
}
