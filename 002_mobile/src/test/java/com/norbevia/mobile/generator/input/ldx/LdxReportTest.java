package com.norbevia.mobile.generator.input.ldx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocumentBasedReport;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.generator.MultiDocument;
import com.norbevia.mobile.prompts.PListBox;
import com.norbevia.mobile.prompts.Prompt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LdxReportTest {

	private static final String GATEWAY = "http://localhost:9300/p2pd/servlet/dispatch";

	/** Two pages: a title text and a list of two rows, then a text and an image. */
	private static final String TWO_PAGES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<document xmlns=\"urn:layoutData\">"
			+ "<pages>"
			+ "<page><id>page1</id><body>"
			+ "<txt><val>Revenue by region</val></txt>"
			+ "<lst>"
			+ "<colTitle><item><txt><val>Region</val></txt></item></colTitle>"
			+ "<colTitle><item><txt><val>Revenue</val></txt></item></colTitle>"
			+ "<row><cell><item><txt><val>North</val></txt></item></cell>"
			+ "<cell><item><txt><val>120</val></txt></item></cell></row>"
			+ "<row><cell><item><txt><val>South</val></txt></item></cell>"
			+ "<cell><item><txt><val>80</val></txt></item></cell></row>"
			+ "</lst>"
			+ "</body></page>"
			+ "<page><id>page2</id><body>"
			+ "<txt><val>Store front</val></txt>"
			+ "<img><url>http://localhost/images/store.png</url></img>"
			+ "</body></page>"
			+ "</pages>"
			+ "</document>";

	private static IReport createReport(ReportCompiler reportCompiler, int maxPages, String outputType) {
		return reportCompiler.createReport(new RenderRow().setField(RenderRow.RenderField.RENDERID, 7),
				"/Public Folders/Sales/Revenue", GATEWAY, GATEWAY, "i1234", "/content/report[@name='Revenue']",
				maxPages, "", null, 0, "Revenue", outputType);
	}

	private static RunResponse output(String xml) {
		return new RunResponse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String vm(ReportCompiler compiler, Document doc, int page) throws CMException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		compiler.generateVM(doc, new PrintStream(bytes, true, StandardCharsets.UTF_8), page);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static String html(ReportCompiler compiler, Document doc, int page) throws CMException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		compiler.generateHTML(doc, new PrintStream(bytes, true, StandardCharsets.UTF_8), page);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	void compilesLayoutDataPageByPageIntoVmAndHtml() throws CMException {
		ReportCompiler compiler = new ReportCompiler(ReportCompiler.INPUTTYPE_LDX);
		IReport report = createReport(compiler, 50, null);

		assertSame(report, compiler.getReport());
		assertEquals(2, report.processReportOutput(0, output(TWO_PAGES), true));
		assertEquals("Revenue", report.getLabel());
		assertNull(report.getErrorMsg());

		MultiDocument multi = (MultiDocument) ((IDocumentBasedReport) report).getDocument();
		Document vmDoc = multi.getDocument("vm");
		Document htmlDoc = multi.getDocument("html");

		String vm1 = vm(compiler, vmDoc, 0);
		assertTrue(vm1.contains(".Title \"Revenue\""), vm1);
		assertTrue(vm1.contains(".PageCount 2"), vm1);
		assertTrue(vm1.contains("PageBegin 0"), vm1);
		assertTrue(vm1.contains("Text \"Revenue by region\""), vm1);
		assertEquals(3, vm1.split("\tTableRow").length - 1, vm1); // title row and two data rows
		int north = vm1.indexOf("Text \"North\""), south = vm1.indexOf("Text \"South\"");
		assertTrue(vm1.indexOf("Text \"Region\"") < north && north < vm1.indexOf("Text \"120\"")
				&& vm1.indexOf("Text \"120\"") < south && south < vm1.indexOf("Text \"80\""), vm1);
		assertFalse(vm1.contains("Store front") || vm1.contains("Image "), vm1);

		String vm2 = vm(compiler, vmDoc, 1);
		assertTrue(vm2.contains("PageBegin 1"), vm2);
		assertTrue(vm2.contains("Text \"Store front\""), vm2);
		assertTrue(vm2.contains("\tImage http://localhost/images/store.png"), vm2);
		assertFalse(vm2.contains("North") || vm2.contains("TableBegin"), vm2);

		String html1 = html(compiler, htmlDoc, 0);
		assertTrue(html1.contains("<title>Revenue</title>"), html1);
		assertTrue(html1.contains("Revenue by region") && html1.contains("North") && html1.contains("80"), html1);
		assertFalse(html1.contains("Store front"), html1);

		String html2 = html(compiler, htmlDoc, 1);
		assertTrue(html2.contains("Store front") && html2.contains("src=\"http://localhost/images/store.png\""), html2);
		assertFalse(html2.contains("North"), html2);
	}

	@Test
	void stopsAddingPagesAtTheReportMaximum() throws CMException {
		ReportCompiler reportCompiler = new ReportCompiler(ReportCompiler.INPUTTYPE_LDX_PAGED);
		IReport report = createReport(reportCompiler, 1, ReportCompiler.OUTPUTTYPE_VM);

		assertEquals(1, report.processReportOutput(0, output(TWO_PAGES), true));
	}

	@Test
	void errorDocumentSetsTheReportError() throws CMException {
		ReportCompiler reportCompiler = new ReportCompiler(ReportCompiler.INPUTTYPE_RAW);
		IReport report = createReport(reportCompiler, 50, ReportCompiler.OUTPUTTYPE_VM);

		String error = "<rds:error xmlns:rds=\"urn:rds\"><rds:message>RQP-DEF-0177 query failed</rds:message></rds:error>";
		assertEquals(0, report.processReportOutput(0, output(error), true));
		assertEquals("RQP-DEF-0177 query failed", report.getErrorMsg());
	}

	@Test
	void malformedOutputIsACompilerError() {
		ReportCompiler reportCompiler = new ReportCompiler(ReportCompiler.INPUTTYPE_LDX);
		IReport report = createReport(reportCompiler, 50, ReportCompiler.OUTPUTTYPE_VM);

		CMException ex = assertThrows(CMException.class,
				() -> report.processReportOutput(0, output("<document><pages><page>"), true));
		assertEquals(1152, ex.getErrorCode());
	}

	@Test
	void widgetOutputIsParsedIntoThePageThatHoldsTheWidget(@TempDir Path dir) throws CMException, IOException {
		// In testing mode a widget's output is read from the file its URI names.
		Path widgetOutput = dir.resolve("widget.xml");
		Files.write(widgetOutput, ("<document><pages><page><body><txt><val>Widget text</val></txt>"
				+ "</body></page></pages></document>").getBytes(StandardCharsets.UTF_8));
		ReportCompiler compiler = new ReportCompiler(ReportCompiler.INPUTTYPE_LDX);
		IReport report = createReport(compiler, 50, ReportCompiler.OUTPUTTYPE_VM);
		String dashboard = "<document><pages><page><body><txt><val>Dashboard</val></txt>"
				+ "<widget><widgetURI>" + widgetOutput + "</widgetURI></widget>"
				+ "</body></page></pages></document>";

		assertEquals(1, report.processReportOutput(0, output(dashboard), true));

		assertTrue(report.isBuxReport());
		String vm = vm(compiler, (Document) ((IDocumentBasedReport) report).getDocument(), 0);
		assertTrue(vm.indexOf("Text \"Dashboard\"") < vm.indexOf("Text \"Widget text\""), vm);
		assertTrue(vm.indexOf("Text \"Widget text\"") < vm.indexOf("PageEnd"), vm);
	}

	@Test
	void valuePromptTakesItsPrepopulateAndNoAdornFlags() throws CMException {
		ReportCompiler reportCompiler = new ReportCompiler(ReportCompiler.INPUTTYPE_LDX);
		IReport report = createReport(reportCompiler, 50, ReportCompiler.OUTPUTTYPE_HTML);
		String prompt = "<document><pages><page><body>"
				+ "<p_value><pname>Region</pname><noadorn>true</noadorn><prepopulate>true</prepopulate></p_value>"
				+ "</body></page></pages></document>";

		report.processReportOutput(0, output(prompt), true);

		Prompt found = findPrompt(report.getPage((Document) ((IDocumentBasedReport) report).getDocument(), 0));
		assertTrue(((PListBox) found).getPrePopulate());
		assertTrue(found.isNoAdorn());
	}

	@Test
	void chartColumnValuesAreKeptForNewAndEmptyColumns() {
		LdxCGSColumns columns = new LdxCGSColumns();
		columns.addValue(0, "c1", "North");
		columns.add(new LdxCGSColumn());
		columns.addValue(1, "c1", "120");
		columns.addValue(0, "c2", "South");

		assertEquals("North", columns.getValue(0, "c1"));
		assertEquals("South", columns.getValue(0, "c2"));
		assertEquals("120", columns.getValue(1, "c1"));
	}

	private static Prompt findPrompt(IElement element) {
		Prompt prompt = ((com.norbevia.mobile.generator.Element) element).getPrompt();
		for (int i = 0; prompt == null && i < element.numChildren(); i++) {
			prompt = findPrompt(element.getChild(i));
		}
		return prompt;
	}
}
