/*
 * Generator whose methods all either do nothing or return null, 0 or false. Header, page, body and
 * footer generation therefore write nothing to the stream. Both superclass constructor arguments
 * are null.
 */
package com.norbevia.mobile.generator.output.rsvp_html;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.Generator;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IReport;

import java.io.PrintStream;

public class RsvpHtmlGenerator extends Generator
{
    public RsvpHtmlGenerator()
    {
        super(null, null);
    }

    public void generateHeader(IReport report, int pageCount, PrintStream out)
    {
    }

    public void generate(Document document, PrintStream out, int ordinalPageIndex) throws CMException
    {
    }

    public String getGatewayUrl()
    {
        return null;
    }

    public void generate(Document document, PrintStream out) throws CMException
    {
    }

    public void generateFooter(PrintStream out)
    {
    }

    /**
     * Reporting pass 0 sends VmElement.generateStyles down its style-marking branch, and the
     * markStyleAsUsed call it makes is ignored here.
     */
    public int getPass()
    {
        return 0;
    }

    public boolean isTesting()
    {
        return false;
    }

    public int getRenderID()
    {
        return 0;
    }

    public int storeBlob(byte[] blob, int renderID) throws CMException
    {
        return 0;
    }

    /**
     * Returns 0 for every element without reading it, so a null element is accepted too.
     */
    public int storeElementBlob(IElement element) throws CMException
    {
        return 0;
    }

	@Override
	public void markStyleAsUsed(String styleName) {
		return;		
	}	
	
	@Override
	public void cache(String hash, Integer renderID) {
		return;
	}        
}
