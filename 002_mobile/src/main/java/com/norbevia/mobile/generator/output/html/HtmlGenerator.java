/*
 * Drives HTML output for a document page by page, walking each page's element tree twice. Pass
 * zero writes to a discarding stream, so elements only mark the named styles they use. Pass one
 * writes the header, including a style block of used styles, then the page HTML and the closing
 * tags. Styles that produce no CSS are marked deleted while the header is written, before the
 * elements render, so pass one leaves their class names out. The gateway URL is kept per instance
 * and also in a static field shared by all instances.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.Generator;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.generator.IStyle;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import groovy.text.SimpleTemplateEngine;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Vector;

public class HtmlGenerator extends Generator {

	private static final Class CLASS = HtmlGenerator.class;

	public HtmlGenerator(boolean testing, ReportCompiler reportCompiler, IVMWriter writer) {
		super(reportCompiler, writer);
		gte = null;
		setPass(PASS_ZERO);
		setCurrentDocument(null);
		setTesting(testing);
	}
	
	public HtmlGenerator(SimpleTemplateEngine gte, boolean testing, ReportCompiler reportCompiler, IVMWriter writer) {
		super(reportCompiler, writer);
		this.gte = gte;
		setPass(PASS_ZERO);
		setCurrentDocument(null);
		setTesting(testing);
	}
	
	/**
	 * limitPrompt is only stored and exposed through getLimitedInlinePrompts; the shorter
	 * constructors leave it false, and the first one sets no template engine.
	 */
	public HtmlGenerator(SimpleTemplateEngine gte, boolean testing, ReportCompiler reportCompiler, IVMWriter writer, boolean limitPrompt) {
		super(reportCompiler, writer);
		this.gte = gte;
		setPass(PASS_ZERO);
		setCurrentDocument(null);
		setTesting(testing);
		this.limitedInlinePrompts = limitPrompt;
	}
	
	/**
	 * Get the groovy template engine associated to this HTML generator.
	 */
	public SimpleTemplateEngine getTemplateEngine() {
		return gte;
	}
	
	public boolean getLimitedInlinePrompts() {
		return limitedInlinePrompts;
	}

	/*
	 *	IGenerator
	 */

	public void generate(Document doc, PrintStream out) throws CMException {
		IReport report = doc.getReport();
		// Pages for which getPage returns null are logged and skipped; getPage is called twice for
		// each page that is kept.
		for (int i = 0; i < report.getPageCount(); i++) {
			if (report.getPage(doc, i) == null) {
				VM.log(CLASS, 2, "skipping page " + i + " because it did not contain any data");
				continue;
			}
			generate(doc, out, i, report.getPage(doc, i));
		}
	}

	public void generate(Document doc, PrintStream out, int pageIndex) throws CMException {
		IReport report = doc.getReport();

		IElement page = null;
		// If getPage throws ArrayIndexOutOfBoundsException, page 0 is rendered instead, while
		// pageIndex still drives the Page meta and the header and footer decisions.
		try {
			page = report.getPage(doc, pageIndex);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// fall back to the first page
			page = report.getPage(doc, 0);
		}

		if (page == null) {
			VM.log(CLASS, 2, "skipping page " + pageIndex + " because it did not contain any data");
			return;
		}

		generate(doc, out, pageIndex, page);
	}

	public void generate(Document doc, PrintStream out, int pageIndex, IElement page) throws CMException {
		IReport report = doc.getReport();
		setCurrentDocument(doc);
		setRenderID(report.getRenderID());
		gatewayUrl = report.getGatewayUrl();
		// Every call overwrites the static copy, so with several generators it holds the URL from
		// the most recent generate.
		m_gatewayUrl = gatewayUrl;

		PrintStream nullStream = new PrintStream(new OutputStream() {
			public void write(int b) {
			}
		});
		
		/*
		 *	First run through the DOM and generate it in order to pick up the
		 *	information on stylesheets we need to show.
		 */

		setPass(PASS_ZERO);
		setCurrentPage(page);
		getCurrentPage().generateProgram(this, nullStream);

		/*
		 *	Second, run through the DOM and generate it for real.
		 */

		setPass(PASS_ONE);

		// In testing, only the first page gets a header and only the last page gets a footer, so
		// consecutive pages form one HTML document; for three pages, page 0 opens it and page 2
		// closes it. The page number is one-based, so pageIndex 0 is written as Page 1.
		if (!isTesting() || (isTesting() && pageIndex == 0)) {
			generateHeader(report, pageIndex + 1, out);
		}
		
		getCurrentPage().generateProgram(this, out);

		if (!isTesting() || (isTesting() && pageIndex == report.getPageCount() - 1)) {
			generateFooter(out);
		}
	}

	/**
	 * Calls are ignored outside pass zero or before a document is set, and names the document does
	 * not know are skipped silently.
	 */
	public void markStyleAsUsed(String styleName) {
		if (getPass() != PASS_ZERO)
			return;
		if (getCurrentDocument() == null) {
			return;
		}
		
		HtmlStyle style = (HtmlStyle)getCurrentDocument().findNamedStyle(styleName, false);
		if (style != null)
			style.markAsUsed();
	}

	/**
	 * This url is given to javascript as a path to the gateway.
	 */
	public String getGatewayUrl() {
		return gatewayUrl;
	}

	public void generateHeader(IReport report, int page, PrintStream out) {
		String timestampString = CMStringHelper2.formatDateTime(Calendar.getInstance());
		if (!isTesting()) {
			out.print("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		}
		out.print("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\" xmlns:svg=\"http://www.w3.org/2000/svg\" >");
		out.print("<head>");
		out.print("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		out.print("<title>" + XMLHelper.encodeXml(report.getLabel()) + "</title>");
		out.print("<meta name=\"Version\" content=\"" + Integer.toString(0) + "\" />");
		out.print("<meta name=\"Title\" content=\"" + XMLHelper.encodeXml(report.getLabel()) + "\" />");
		out.print("<meta name=\"Timestamp\" content=\"" + XMLHelper.encodeXml(timestampString) + "\" />");
		out.print("<meta name=\"StoreID\" content=\"" + report.getStoreID() + "\" />");
		out.print("<meta name=\"GatewayUrl\" content=\"" + XMLHelper.encodeXml(gatewayUrl) + "\" />");
		out.print("<meta name=\"CMPath\" content=\"" + XMLHelper.encodeXml(report.getCmPath()) + "\" />");
		out.print("<meta name=\"SourcePath\" content=\"" + XMLHelper.encodeXml(report.getSourcePath()) + "\" />");
		out.print("<meta name=\"DRILLSTR\" content=\"" + XMLHelper.encodeXml(report.getDrillParams()) + "\" />");
		out.print("<meta name=\"Page\" content=\"" + page + "\" />");
		out.print("<meta name=\"RenderID\" content=\"" + report.getRenderID() + "\" />");

		String hasMorePages = "false";
		// hasmorepages is true only when a compiler is present and reports a next page.
		if (reportCompiler != null && reportCompiler.getHasNextPage())
			hasMorePages = "true";

		out.print("<meta name=\"hasmorepages\" content=\"" + hasMorePages + "\" />");
		out.print("<meta name=\"sourceCode\" content=\"" + report.getSourceCode() + "\" />");

		Vector drillTargets = getCurrentDocument().getDrillTargets();
		out.print("<meta name=\"drillTargetCount\" content=\"" + drillTargets.size() + "\" />");
		
		if (report.getBurstValue() != null)
			out.print("<meta name=\"BURSTVALUE\" content=\"" + XMLHelper.encodeXml(report.getBurstValue()) + "\" />");

		for (int i = 0; i < drillTargets.size(); i++) {
			DrillTargetInfo target = (DrillTargetInfo) drillTargets.elementAt(i);
			String label = target.getLabel();
			// A null label is written as the literal text null, because string concatenation turns
			// the null reference into that word.
			out.print("<meta name=\"drillTarget" + i + "\" content=\"" + (label != null ? XMLHelper.encodeXml(label) : label) + "\" />");
			out.print("<meta name=\"drillTargetXML" + i + "\" content=\"" + CMUrlHelper.encodeUrl(target.toXML()) + "\" />");
		}

		out.print("<style id=\"page-style\" type=\"text/css\">");
		generateStylesSubroutines(out);
		out.print("</style>");
		out.print("</head>");
		out.print("<body>");
	}

	public void generateFooter(PrintStream out) {
		out.print("</body>");
		out.print("</html>");
	}

	/*
	 *	Protected
	 */

	protected void generateStylesSubroutines(PrintStream out) {
		IStyle[] styles = getCurrentDocument().getNamedStyles();
		for (int i = 0; i < styles.length; i++) {
			if (styles[i].isUsed() || isTesting()) {
				boolean styleHasEffect = ((HtmlStyle) styles[i]).generateProgram(
					getCurrentDocument().getPageIndex(),
					out,
					isTesting()
				);
				if (!styleHasEffect) {
					styles[i].markAsDeleted();
				}
			}
		}
	}

	/* 
	 * Static fields
	 */
	public static String m_gatewayUrl;

	/* 
	 * Final fields
	 */
	private final SimpleTemplateEngine gte;
	
	/*
	 * Private
	 */
	private boolean limitedInlinePrompts = false;
	private String gatewayUrl;
}
