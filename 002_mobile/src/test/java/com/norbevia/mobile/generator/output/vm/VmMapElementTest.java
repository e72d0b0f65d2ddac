/*
 * Checks the navigation program that a chart's image map writes, and checks that a copy made with
 * the copy constructor writes exactly the same text. Each test fills a VmMapElement with small
 * square areas, copies it, and renders both into strings with the same helper. The first test
 * expects areas that share a label to become one spot. The second test expects overlapping areas
 * to be joined under one label while each area keeps its own drill context.
 */
package com.norbevia.mobile.generator.output.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.generator.Area;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The navigation program of a chart's image map, as the original map and a copy of it write it.
 */
class VmMapElementTest {

	/**
	 * Builds a 10 by 10 square polygon whose corners run clockwise from (left, top). For example,
	 * area("North", 20, 0) gives the corners (20,0), (30,0), (30,10) and (20,10).
	 */
	private static Area area(String label, int left, int top) {
		Area area = new Area();
		area.label = label;
		area.poly = new int[] { left, top, left + 10, top, left + 10, top + 10, left, top + 10 };
		return area;
	}

	private static String program(VmMapElement map) {
		// The print stream flushes automatically, so all the program text is already in the byte
		// buffer when it is decoded as UTF-8.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		map.generateProgram(null, new PrintStream(bytes, true, StandardCharsets.UTF_8), 100, 100);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	void barsOfOneLabelMakeOneSpotInTheMapAndItsCopy() {
		VmMapElement map = new VmMapElement(new VmDocument(null, new ReportCompiler(ReportCompiler.INPUTTYPE_LDX)), null);
		map.addArea(area("North", 0, 0));
		map.addArea(area("North", 20, 0));
		map.addArea(area("South", 40, 0));
		VmMapElement copy = new VmMapElement(map);

		String original = program(map);
		// Splitting on the spot marker gives one more piece than there are spots, so two spots
		// give three pieces and a count of 2. The two "North" bars at x=0 and x=20 are expected to
		// form one spot.
		assertEquals(2, original.split("\tSpotBegin").length - 1, original);
		assertTrue(original.contains("Label \"North\"") && original.contains("Label \"South\""), original);
		assertEquals(original, program(copy));
	}

	@Test
	void drillTargetsOfAreasInOneBoxAreWrittenOnceInTheMapAndItsCopy() {
		VmDocument doc = new VmDocument(null, new ReportCompiler(ReportCompiler.INPUTTYPE_LDX));
		DrillTargetInfo target = new DrillTargetInfo();
		target.setCMPath("/content/report[@name='Orders']");
		// The target is registered first, so it sits at index 0, which is the index that each
		// area's DrillContext refers to through setDrillIndex(0).
		doc.addDrillTarget(target);
		VmMapElement map = new VmMapElement(doc, null);
		for (String label : new String[] { "Revenue", "Orders" }) {
			// Both areas take the same square at (0,0), so they fall in one box.
			Area area = area(label, 0, 0);
			DrillContext drill = new DrillContext();
			drill.setDrillIndex(0);
			drill.addParameter("Region", label);
			area.addDrillTarget(drill);
			map.addArea(area);
		}
		VmMapElement copy = new VmMapElement(map);

		String original = program(map);
		// The areas are added as Revenue and then Orders, yet the joined label is expected as
		// "Orders | Revenue".
		assertTrue(original.contains("Label \"Orders | Revenue\""), original);
		// Two drill contexts are expected, one for each area, because their Region parameters
		// differ.
		assertEquals(2, original.split("\tDrillContextBegin").length - 1, original);
		assertEquals(original, program(copy));
	}
}
