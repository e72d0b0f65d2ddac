/*
 * Recognises a 200 response whose body contains the chunkedRequest start tag and parses it to
 * record that element's id and length attributes, which getChunkId and getLength return
 * afterwards. The handler produces no follow-up request, so handle returns null after parsing, and
 * the recorded values remain from the last parse until another one sets them.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChunkedRequestHandler implements IRecoverableResponseHandler {

	/**
	 * Matched as raw text, so attribute order matters: a body written as <chunkedRequest
	 * length=... id=...> does not match.
	 */
	private static final String SIGNATURE = "<chunkedRequest id=";
	
	private final ICMXMLParserFactory xmlPFact;
	
	private int id;
	private int length;

	/**
	 * Create chunk request handler.
	 * 
	 * @param service not used
	 * @param xmlPFact factory for the XML parser
	 */
	public ChunkedRequestHandler(final MobileServiceProxy service, final ICMXMLParserFactory xmlPFact) {
		this.xmlPFact = xmlPFact;
	}

	public boolean canHandle(final IServerResponse response) throws CMException {
		if (response.getResponseCode() != 200)
			return false;
		if (response.responseBodyContains(SIGNATURE)) 
			return true;
		return false;
	}

	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException
	{
		final InputStream in = response.getInputStream();
		final IXMLParser p = xmlPFact.create();
		final MyHandler h = new MyHandler();
		try 
		{
			p.parse (in, h);
			return null;
		}
		catch (final IOException se)
		{
			VM.log (getClass(), 3, se);
			throw new CMException (1009, se);
		}
		catch (final SAXException se)
		{
			// A CMException raised during the parse arrives wrapped in the SAXException and is
			// rethrown unchanged; any other cause, or none, is reported as code 1009.
			final Exception e = se.getException ();
			if (e == null)
			{
				VM.log (getClass(), 3, se);
				throw new CMException (1009, se);
			}
			else
			{
				if (e instanceof CMException)
				{
					VM.log (getClass(), 3, "SAX exception '" + se.toString () + "'", e);
					throw (CMException) e;
				}
				VM.log (getClass(), 3, "SAX exception '" + se.toString () + "'", e);
				throw new CMException (1009, se.toString(), e);
			}
		}
	}

	public int getChunkId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Nested class. SAX handler for our chunk element.
	 */
	private class MyHandler
	extends DefaultHandler
	{
		MyHandler()
		{
			super();
		}


		public void startElement(String uri, String localName, String qname, Attributes atts) throws SAXException {
			// The qualified name is compared ignoring case, so a prefixed tag such as
			// ns:chunkedRequest is not matched.
			if(qname.equalsIgnoreCase("chunkedRequest")) {
				id = Integer.parseInt(atts.getValue("id"));
				length = Integer.parseInt(atts.getValue("length"));
			}
		}
	}
}
