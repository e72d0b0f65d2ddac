/*
 * Recognises a successful prompt-description response and parses its body into Prompts. canHandle
 * inspects the status, the content type and markers in the body. handle then creates a fresh
 * parser from the factory and feeds the stream to the one PromptsContentHandler kept for the
 * object's life, after which getPrompts returns the result.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.prompts.Prompts;
import com.norbevia.mobile.prompts.PromptsContentHandler;
import com.norbevia.mobile.request.IRecoverableResponseHandler;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class XMLPromptHandler implements IRecoverableResponseHandler
{
	private static Class CLASS=XMLBrowseTreeNodePromptHandler.class;
	
	private static final String SIGNATURE = "<rds:GetPromptDescriptionResponse";
	
	private final ICMXMLParserFactory xmlParserFactory;
	private final PromptsContentHandler promptsContentHandler;
	
	private Prompts prompts;
	
	public XMLPromptHandler(ICMXMLParserFactory xmlParserFactory)
	{
		this.xmlParserFactory = xmlParserFactory;
		this.promptsContentHandler = new PromptsContentHandler();
	}
	
	/**
	 * All four checks must hold. The content type is compared ignoring case, so "TEXT/XML" passes,
	 * but a value with a suffix such as "text/xml; charset=utf-8" does not.
	 */
	public boolean canHandle(IServerResponse response) throws CMException
	{
		// Does the response code indicate success?
		if (response.getResponseCode() == 200 &&
			response.getContentType().equalsIgnoreCase("text/xml") && // make sure we're parsing XML
			response.responseBodyContains("<response status=\"success\">") && // has the signature of a successful query
			response.responseBodyContains(SIGNATURE)) // has the signature of a prompt description
		{
			return true;
		}
		return false;	
	}

	public Prompts getPrompts() {
		return prompts;
	}
	
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException
	{
		IXMLParser parser = xmlParserFactory.create();

		try
		{
			InputStream in = response.getInputStream();	
			parser.parse(in, promptsContentHandler);  
			// Set prompts now that we are done parsing
			this.prompts = promptsContentHandler.getPrompts();
			
		}
		catch (IOException ioe)
		{
			// On a read or parse failure the error is only logged, and prompts keeps its earlier
			// value, which is null before any successful parse.
			VM.log(CLASS, 3, ioe);
		}
		catch (SAXException saxe)
		{
			VM.log(CLASS, 3, saxe);
		}
		
		// Returns null whether or not parsing succeeded.
		return null;
	}

	
	
}
