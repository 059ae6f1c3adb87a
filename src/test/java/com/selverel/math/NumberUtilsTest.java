/*
 * Checks that NumberUtils.clamp, for float and double, returns the value when it lies between the
 * bounds and otherwise the nearer bound, whichever order the bounds are given in.
 */
package com.selverel.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** clamp is called with its bounds in either order (CloneCircle: max, min; LayoutSizes: min, max). */
public class NumberUtilsTest {

	@Test
	public void clampTakesBoundsInEitherOrder() {
		// 5 is below both bounds, so the lower bound 10 comes back though it is passed last.
		assertEquals(10f, NumberUtils.clamp(5f, 30f, 10f), 0f);
		assertEquals(30f, NumberUtils.clamp(50f, 30f, 10f), 0f);
		assertEquals(20f, NumberUtils.clamp(20f, 30f, 10f), 0f);
		assertEquals(10f, NumberUtils.clamp(5f, 10f, 30f), 0f);
		assertEquals(30f, NumberUtils.clamp(50f, 10f, 30f), 0f);

		assertEquals(1.0, NumberUtils.clamp(0.0, 1.0, 2.0), 0);
		assertEquals(2.0, NumberUtils.clamp(3.0, 1.0, 2.0), 0);
		assertEquals(1.0, NumberUtils.clamp(0.0, 2.0, 1.0), 0);
		assertEquals(2.0, NumberUtils.clamp(3.0, 2.0, 1.0), 0);
		assertEquals(1.5, NumberUtils.clamp(1.5, 2.0, 1.0), 0);
	}
}
