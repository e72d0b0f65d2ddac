/*
 * Parses a report whose namespace is declared as the default, with no prefix, and checks that
 * XPath can still select its elements through the astro prefix.
 */
package com.norbevia.mobile.astro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class XMLHandlerTest {

	@Test
	public void namespaceOfTheSpecStaysBoundForXPath() throws Exception {
		SimpleXMLHandler handler = new SimpleXMLHandler(
				"<report xmlns='http://example.com/schemas/report/1/'><layouts><layout/><layout/></layouts></report>");

		// The prefix can only resolve because the handler keeps the document's namespace bound to
		// astro; the expected 2 counts the two empty layout elements.
		assertEquals(2, Dom4jUtil.getInstance().getNodes("/astro:report/astro:layouts/astro:layout", handler.getDocument()).size());
	}
}
