package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

public class CMPathTokenizerTest {

	@Test
	public void backslashQuotesTheNextCharacterAndATrailingOneIsSkipped() {
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			CMPathTokenizer tokenizer = new CMPathTokenizer(CMPathTokenizer.FLAG_BACKSLASH_QUOTE, "a\\/b/c\\");
			assertEquals("a/b/", tokenizer.getNextPathPart());
			assertEquals("c", tokenizer.getNextPathPart());
			assertNull(tokenizer.getNextPathPart());
		});
	}
}
