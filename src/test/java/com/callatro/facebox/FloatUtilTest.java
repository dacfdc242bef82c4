/*
 * Checks FloatUtil's byte layout: 1.0f becomes its IEEE 754 bits, 0x3f800000, lowest byte first.
 * Negative, tiny and huge floats survive a round trip.
 */
package com.callatro.facebox;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FloatUtilTest {
	@Test
	public void floatsRoundTripLowestByteFirst() {
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 0x3f }, FloatUtil.putFloatArray(new float[] { 1.0f }));
		float[] floats = { -0.5f, 123.456f, Float.MIN_VALUE, -3.4e38f };
		byte[] bytes = FloatUtil.putFloatArray(floats);
		assertArrayEquals(floats, FloatUtil.getFloatArray(bytes), 0);
		// Trailing bytes that do not fill a whole float are dropped.
		byte[] longer = java.util.Arrays.copyOf(bytes, bytes.length + 3);
		assertArrayEquals(floats, FloatUtil.getFloatArray(longer), 0);
	}
}
