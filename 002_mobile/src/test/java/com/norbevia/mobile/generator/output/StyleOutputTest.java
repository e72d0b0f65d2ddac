package com.norbevia.mobile.generator.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.mobile.generator.output.html.HtmlStyle;
import com.norbevia.mobile.generator.output.html.HtmlStyleParser;
import com.norbevia.mobile.generator.output.vm.VmStyle;
import com.norbevia.mobile.generator.output.vm.VmStyleParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Styles of a report page as the HTML and VM generators write them.
 */
class StyleOutputTest {

	@Test
	void normalWeightAndStyleStayOff() {
		HtmlStyle html = new HtmlStyle();
		html.setName("s1");
		html.setBold(false);
		html.setItalics(true);
		ByteArrayOutputStream css = new ByteArrayOutputStream();
		html.generateProgram(0, new PrintStream(css, true));
		assertEquals(".s1, table>tbody>tr>td.s1{font-style:italic;}", css.toString());

		VmStyle vm = new VmStyle();
		vm.setBold(false);
		vm.setItalics(true);
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		vm.generateProgram(-1, new PrintStream(code, true));
		assertEquals("\tFont ITALIC\n", code.toString());
	}

	@Test
	void oneWordPatternIsItsColor() {
		assertEquals(HtmlStyleParser.instance().parseColor("red"), HtmlStyleParser.instance().parsePatternColor("red"));
		assertEquals(VmStyleParser.instance().parseColor("red"), VmStyleParser.instance().parsePatternColor("red"));
	}
}
