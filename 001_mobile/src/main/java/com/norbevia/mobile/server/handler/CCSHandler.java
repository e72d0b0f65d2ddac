/*
 * Forwards a CCS request for a resource to the dispatcher's "/rds" endpoint and returns the prompt
 * response. A report path, when given, is resolved through the session's portal tree, and its
 * store ID is appended to the resource path. The reply element is returned as JSON when the format
 * is "json", and as XML otherwise.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.vm.VM;

import org.dom4j.Element;

public class CCSHandler implements IHandler
{
    private final IC8Configuration c8Configuration;
    private final IInputStreamFactory inputStreamFactory;

    private static final Class CLASS = CCSHandler.class;
	/**
	 * Builds a CCS request handler.
	 */
	public CCSHandler(IC8Configuration configuration, IInputStreamFactory inputStreamFactory)
	{
		this.c8Configuration = configuration;
		this.inputStreamFactory = inputStreamFactory;
	}
	
	@Override
	public String getName() 
	{
		return "CCS request";
	}
		
	@Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) 
		throws Exception
	{
	    
	    // Each parameter is null when absent; the report path, body and format are optional.
	    String ccsPath = request.getStringParameter( CMUrlConstants.PARAM_RESOURCE, null );
	    String cmPath = request.getStringParameter( CMUrlConstants.PARAM_REPORT_PATH, null );
	    String xmlData = request.getStringParameter( CMUrlConstants.PARAM_CONTENT_BODY, null );
	    String fmt = request.getStringParameter( CMUrlConstants.PARAM_FORMAT, null );
	    
	    if ( cmPath != null )
	    {
	        C8.PortalItem item = session.getC8PortalTree().findItem(null,cmPath,null);
	        // The store ID is joined with no separator: a resource "abc/" and an ID "X" give
	        // "abc/X".
	        ccsPath += item.storeID;
	    }
	    
	    if ( xmlData != null )
        {
	        // The body is reformatted before it is logged and sent, so the service receives the
	        // pretty-printed form.
	        xmlData = DOM4JUtil.prettyPrint(xmlData);
	        
            VM.log(CLASS,0,"xmlData: " + xmlData);
        }
	    
	    CCSService ccs = new CCSService(request,request.getCookies().getHash(),c8Configuration.getC8DispatcherUrl() + "/rds",inputStreamFactory);
	    
	    Element prompt = ccs.getPromptResponseElement(ccsPath,xmlData);
	    
	    // The guard stops the whole response from being pretty-printed when nothing would be
	    // logged.
	    if (VM.wouldLog(CLASS,0))
	    {
	        VM.log(CLASS,0,"CCS Response:\n" + DOM4JUtil.prettyPrint(prompt) + "\n");
	    }
	    
	    // The format match ignores case, and a missing or different format falls back to XML.
	    if( fmt != null && fmt.equalsIgnoreCase("json") ) {
            return SCResponse.xml2json(DOM4JUtil.prettyPrint(prompt),true);
	    } else {
	        return SCResponse.fromXml(DOM4JUtil.prettyPrint(prompt));
	    }
	}

}
