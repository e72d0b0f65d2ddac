package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.norbevia.mobile.vm.VMPoint;

import org.junit.jupiter.api.Test;

public class WordWrapperTest {

	// Each character is 10 wide and each line 10 high.
	private final WordWrapper wrapper = new WordWrapper(new ITextSizer() {
		public VMPoint measureText(Object context, String text) { return new VMPoint(getWidth(context, text), 10); }
		public int getWidth(Object context, String text) { return 10 * text.length(); }
		public int getHeight(Object context, String text) { return 10; }
	});

	@Test
	public void wrapsAtNewlinesAndWidthAndCutsAtTheHeight() {
		// Width 200 fits 20 characters, so only the newlines break lines.
		assertArrayEquals(new String[] { "aa bb cc", "dd ee", "ff" }, wrapper.wrapText(null, "aa bb cc\ndd ee\nff", 200, 100));
		// Width 60 fits 6 characters. Trailing spaces give no extra empty line.
		assertArrayEquals(new String[] { "alpha", "beta", "gamma" }, wrapper.wrapText(null, "alpha beta gamma  ", 60, 100));
		// Height 20 fits two lines. The last one kept ends in "..." even though it is wider than
		// 60.
		assertArrayEquals(new String[] { "alpha", "beta..." }, wrapper.wrapText(null, "alpha beta gamma delta", 60, 20));
	}
}
