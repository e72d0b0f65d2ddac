/*
 * Round-trips 100 bytes through CMBase64 with and without line breaks, and checks that the offset
 * and length overload encodes only the chosen slice.
 */
package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

public class CMBase64Test {

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 37);
		return b;
	}

	@Test
	public void defaultBreaksLinesEvery76CharactersAndDecodeSkipsThem() {
		byte[] data = bytes(100);
		String encoded = CMBase64.encodeBytes(data);
		String[] lines = encoded.split("\n");
		// 100 bytes encode to ceil(100 / 3) * 4 = 136 characters, so one full line of 76 and a
		// second of 60.
		assertEquals(2, lines.length);
		assertEquals(76, lines[0].length());
		assertFalse(encoded.contains("\r"));
		assertArrayEquals(data, CMBase64.decode(encoded));
	}

	@Test
	public void option8KeepsOneLine() {
		byte[] data = bytes(100);
		String encoded = CMBase64.encodeBytes(data, 8);
		assertFalse(encoded.contains("\n"));
		assertArrayEquals(data, CMBase64.decode(encoded));
		// Offset 1 and length 2 pick 74 and 75 out of the four bytes, so the result must equal
		// encoding those two alone.
		assertEquals(CMBase64.encodeBytes(new byte[] { 74, 75 }), CMBase64.encodeBytes(new byte[] { 9, 74, 75, 9 }, 1, 2));
	}
}
