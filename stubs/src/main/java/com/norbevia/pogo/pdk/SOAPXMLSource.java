// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.SOAPXMLSource: a SOAP document held as dom4j that can be written out as UTF-8 XML.
package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public abstract class SOAPXMLSource
{
    protected Document document;

    protected SOAPXMLSource(Document document)
    {
        this.document = document;
    }

    /**
     * Writes the whole document, with its XML declaration, as UTF-8 and flushes the writer; the
     * stream is left open.
     */
    public void writeAsXML(OutputStream os) throws IOException
    {
        XMLWriter writer = new XMLWriter(os, createFormat());
        writer.write(document);
        writer.flush();
    }

    public String getAsString() throws IOException
    {
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter(sw, createFormat());
        writer.write(document);
        writer.flush();
        return sw.toString();
    }

    private static OutputFormat createFormat()
    {
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        return format;
    }
}
