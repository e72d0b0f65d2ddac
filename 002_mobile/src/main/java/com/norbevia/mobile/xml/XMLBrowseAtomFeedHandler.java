/*
 * Response handler that accepts a successful XML atom feed response and parses its body into the
 * AtomFeedNode given at construction. canHandle checks status, content type and two body markers;
 * handle creates a parser from the factory and streams the body through an XMLAtomFeedNodeHandler.
 * I/O and SAX errors are logged at level 3 rather than thrown, and handle returns null in every
 * case.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.model.data.AtomFeedNode;
import com.norbevia.mobile.request.IRecoverableResponseHandler;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class XMLBrowseAtomFeedHandler implements IRecoverableResponseHandler
{
	private static Class                CLASS      = XMLBrowseAtomFeedHandler.class;
	private static final String         SIGNATURE  = "<atom:feed";
	
	private final ICMXMLParserFactory   xmlPFact;
	private final XMLAtomFeedNodeHandler atomFeedNodeHandler;
	
	public XMLBrowseAtomFeedHandler(AtomFeedNode node, ICMXMLParserFactory xmlPFact)
	{
	    this.xmlPFact = xmlPFact;
	    
		atomFeedNodeHandler = new XMLAtomFeedNodeHandler(node);
	}

	@Override
	public boolean canHandle(IServerResponse response) throws CMException
	{	    
	    // All four tests must pass, checked left to right: HTTP 200, content type text/xml
	    // compared without case, a success response element and the atom:feed opening marker in
	    // the body.
	    if (response.getResponseCode() == 200 && response.getContentType().equalsIgnoreCase("text/xml") 
                && response.responseBodyContains("<response status=\"success\">") && response.responseBodyContains(SIGNATURE))
			return true;
		return false;
	}

	@Override
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException
	{
	    IXMLParser p = xmlPFact.create();
		InputStream in = null;
		try 
		{
			in = response.getInputStream();
			// Results land in the node passed to the constructor, through the node handler, not in
			// a return value; every handle call on this instance writes into that same node.
			p.parse(in, atomFeedNodeHandler);
		
		} 
		catch (IOException ioe)
		{
			VM.log(CLASS, 3, ioe);
		}
		catch (SAXException saxe)
		{
			VM.log(CLASS, 3, saxe);
		}
		return null;
	}
}
