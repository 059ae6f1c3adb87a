/*
 * Checks ButtonDrawable.mix at both ends, and at 128, where each channel lands about halfway.
 */
package com.selverel.libs.drawable;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** mix blends each ARGB channel from its first colour (t = 0) to its second (t = 255). */
public class ButtonDrawableTest {

	@Test
	public void mixGoesFromFirstColourToSecond() {
		// At 128: alpha ff→00 gives 7f, red 00→ff gives 80, green 00→80 gives 40 and blue 00→40
		// gives 20.
		int cyan = 0xff1abc9c, white = 0xffffffff;
		assertEquals(cyan, ButtonDrawable.mix(cyan, white, 0));
		assertEquals(white, ButtonDrawable.mix(cyan, white, 255));
		// Each channel (alpha included) moves its own way: alpha falls, red, green and blue rise.
		assertEquals(0x7f804020, ButtonDrawable.mix(0xff000000, 0x00ff8040, 128));
	}
}
