/*
 * Checks that stripHtml drops tags, comments and script bodies, even with a comment or a '<'
 * inside the script, and leaves plain quoted text unchanged.
 */
package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CMHtmlHelperTest {

	@Test
	public void stripHtmlKeepsTheTextAroundCommentsScriptsAndHandlers() {
		assertEquals("xy z", CMHtmlHelper.stripHtml("<b>x</b><!-- c --><i>y</i> z"));
		assertEquals("abc", CMHtmlHelper.stripHtml("a<script><!-- x(); //--></script>b<i>c</i>"));
		assertEquals("ab", CMHtmlHelper.stripHtml("a<script>if (a < b) x();</script>b"));
		assertEquals("use onclick to \"run\" it \"now\"", CMHtmlHelper.stripHtml("use onclick to \"run\" it \"now\""));
	}
}
