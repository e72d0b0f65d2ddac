/*
 * Parses a saved-output HTML document without pages and checks that getPage(0) still returns its
 * body with the entity escapes intact and the gJSONTabs script with its current tab id.
 */
package com.norbevia.mobile.server.savedOutput;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HTMLSavedOutputPageParserTest {

	@Test
	void aSavedOutputWithoutPagesKeepsItsEscapedTextAndItsTab() throws Exception {
		String html = "<html><body><p>R&amp;D &lt;b&gt;</p>"
				+ "<script>var gJSONTabs = {\"currentTabId\":\"t2\"};</script></body></html>";
		HTMLSavedOutputPageParser parser = new HTMLSavedOutputPageParser();
		parser.parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));

		String page = parser.getPage(0);
		assertTrue(page.contains("R&amp;D &lt;b&gt;"), page);
		assertTrue(page.contains("\"currentTabId\":\"t2\""), page);
	}
}
