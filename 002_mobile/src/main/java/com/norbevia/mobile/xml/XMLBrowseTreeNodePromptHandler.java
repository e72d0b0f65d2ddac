/*
 * Response handler that recognizes a successful XML tree prompt node response and parses its body
 * into the TreePromptNode given at construction. canHandle requires status 200, a text/xml content
 * type, a success response element and the rds:treePromptNode marker; handle builds a parser from
 * the factory and streams the body through a TreePromptNodeHandler. I/O and SAX errors are logged
 * at level 3 and not rethrown, and handle returns null in every case.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.prompts.TreePromptNode;
import com.norbevia.mobile.prompts.TreePromptNodeHandler;
import com.norbevia.mobile.request.IRecoverableResponseHandler;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class XMLBrowseTreeNodePromptHandler implements IRecoverableResponseHandler
{
	private static Class                CLASS      = XMLBrowseTreeNodePromptHandler.class;
    private static final String         SIGNATURE  = "<rds:treePromptNode";
	
    private final ICMXMLParserFactory   xmlPFact;
    private final TreePromptNodeHandler promptsContentHandler;
	
	public XMLBrowseTreeNodePromptHandler(TreePromptNode node, ICMXMLParserFactory xmlPFact)
	{
	    this.xmlPFact = xmlPFact;
	    
	    promptsContentHandler = new TreePromptNodeHandler(node);
	}

	@Override
	public boolean canHandle(IServerResponse response) throws CMException
	{	    
        // The tests run left to right and stop at the first failure, so the body is searched only
        // for 200 responses whose content type is text/xml, matched without regard to case.
        if (response.getResponseCode() == 200 
            && response.getContentType().equalsIgnoreCase("text/xml") 
            && response.responseBodyContains("<response status=\"success\">") 
            && response.responseBodyContains(SIGNATURE))
        {
            return true;
		}
		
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
			// The parsed values go into the node held by promptsContentHandler, which the
			// constructor created once, so every handle call on this instance fills the same node.
			p.parse(in, promptsContentHandler);
		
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
