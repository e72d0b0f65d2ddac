/*
 * Writes a VM program for one page of a report's Document to a PrintStream. generate() first
 * prints a header of ";" comment lines and dot-directives. It then runs the page's program once as
 * pass 0 into a stream that discards all output; in that pass markStyleAsUsed can flag the named
 * styles the page refers to. Next it writes the style subroutines to the real stream. Finally,
 * pass 1 writes the page's drills and program for real and closes with "End". The pass number and
 * current document are shared state that elements read back through this generator.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.Generator;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;

public class VmGenerator extends Generator
{

	private static final Class CLASS = VmGenerator.class;

	public VmGenerator(IVMWriter debugOutput)
	{
		// Pass 0 and a null document leave markStyleAsUsed inert until generate() sets a document.
		super(null, debugOutput);
		setPass(0);
		setCurrentDocument(null);
	}

	public void generate(Document doc, PrintStream outputStream) throws CMException
	{
		// A page number of -1 selects page 0. Unlike an explicit number, a missing page 0 is then
		// skipped without a log entry.
		generate(doc, outputStream, -1);
	}

	public void generate(Document doc, PrintStream outputStream, int pageNumber) throws CMException
	{
		IReport publicReport = doc.getReport();

		// Pass 0 output is thrown away; only its side effects, such as marking styles as used, are
		// kept.
		PrintStream dummyStream = new PrintStream(new OutputStream()
			{
				public void write(int b)
				{
					// discard
				}
			});

		// pass 0
		generateHeader(publicReport, pageNumber, outputStream);

		// The document must be set before pass 0 runs, since markStyleAsUsed returns early while
		// it is null.
		setCurrentDocument(doc);

		setPass(0);

		if (pageNumber >= 0)
		{
			if (publicReport.getPage(doc, pageNumber) == null)
			{
				VM.log(CLASS, 2, "skipping page " + pageNumber + " because it did not contain any data");
			}
			else
			{
				setCurrentPage(publicReport.getPage(doc, pageNumber));
				getCurrentPage().generateProgram(this, dummyStream);
			}
		}
		else
		{
			if (publicReport.getPage(doc, 0) != null)
			{
				setCurrentPage(publicReport.getPage(doc, 0));
				getCurrentPage().generateProgram(this, dummyStream);
			}
		}

		// pass 0 subroutines
		generateStylesSubroutines(outputStream);

		// pass 1
		setPass(1);

		if (pageNumber >= 0)
		{
			if (publicReport.getPage(doc, pageNumber) == null)
			{
				VM.log(CLASS, 2, "skipping page " + pageNumber + " because it did not contain any data");
			}
			else
			{
				outputStream.println();
				outputStream.println("PageBegin " + Integer.toString(pageNumber));

				setCurrentPage(publicReport.getPage(doc, pageNumber));

				getCurrentDocument().generateDrills(this, outputStream);

				getCurrentPage().generateProgram(this, outputStream);
			}
		}
		else
		{
			if (publicReport.getPage(doc, 0) != null)
			{
				outputStream.println();
				outputStream.println("PageBegin " + Integer.toString(0));

				setCurrentPage(publicReport.getPage(doc, 0));

				getCurrentDocument().generateDrills(this, outputStream);

				getCurrentPage().generateProgram(this, outputStream);
			}
		}
		// Written even when the page was skipped, so the program is always terminated.
		outputStream.println("End");

	}

	/**
	 * Looks up the style by name in the current document, passing false to findNamedStyle, and
	 * flags it. Unknown names are ignored.
	 */
	public void markStyleAsUsed(String name)
	{
		// only do this in pass 0
		if (getPass() != 0)
			return;

		if (getCurrentDocument() == null)
			return;

		VmStyle named = (VmStyle)getCurrentDocument().findNamedStyle(name, false);
		if (named != null)
		{
			named.markAsUsed();
		}
	}

	/**
	 * Values from the report go through quoteStringLiteral, except SourceCode and PageCount, which
	 * are printed as they are. The timestamp is formatted once and used for both the comment and
	 * the .Timestamp directive.
	 */
	public void generateHeader(IReport publicReport, int pageNumber, PrintStream outputStream)
	{
		String timestamp = CMStringHelper2.formatDateTime(Calendar.getInstance());

		String toolVersion = new StringBuilder().append(Integer.toString(11)).append(".").append(Integer.toString(2))
			.append("2.").append("2.").append(" build ").append(Integer.toString(7)).toString();

		outputStream.println(";");
		outputStream.println("; " + publicReport.getLabel());
		outputStream.println(";");
		outputStream.println("; " + publicReport.getSourcePath());
		outputStream.println("; " + publicReport.getGatewayUrl());
		outputStream.println("; " + publicReport.getCmPath());
		outputStream.println(";");
		outputStream.println("; generated by mobgen " + toolVersion);
		outputStream.println("; " + timestamp);
		outputStream.println(";");

		outputStream.println();

		outputStream.println("	.Version " + Integer.toString(0));

		outputStream.println("	.Title " + CMStringHelper.quoteStringLiteral(publicReport.getLabel()));

		outputStream.println("	.Timestamp " + CMStringHelper.quoteStringLiteral(timestamp));

		outputStream.println("	.GatewayUrl " + CMStringHelper.quoteStringLiteral(publicReport.getGatewayUrl()));

		outputStream.println("	.CMPath " + CMStringHelper.quoteStringLiteral(publicReport.getCmPath()));

		outputStream.println("	.SourcePath " + CMStringHelper.quoteStringLiteral(publicReport.getSourcePath()));

		outputStream.println("	.DRILLSTR " + CMStringHelper.quoteStringLiteral(publicReport.getDrillParams()));

		// Unlike the other directives, .BURSTVALUE is omitted entirely when the report has no
		// burst value.
		if (publicReport.getBurstValue() != null)
			outputStream.println("	.BURSTVALUE " + CMStringHelper.quoteStringLiteral(publicReport.getBurstValue()));

		outputStream.println("	.StoreID " + CMStringHelper.quoteStringLiteral(publicReport.getStoreID()));

		outputStream.println("	.SourceCode " + publicReport.getSourceCode());

		outputStream.println("	.PageCount " + publicReport.getPageCount());

		outputStream.println("	.ThumbnailSmall -1");

		outputStream.println("	.Dashboard -1");

		outputStream.println("	.Description " + CMStringHelper.quoteStringLiteral(publicReport.getDescription()));

	}

	public void generateFooter(PrintStream outputStream)
	{
	}
}
