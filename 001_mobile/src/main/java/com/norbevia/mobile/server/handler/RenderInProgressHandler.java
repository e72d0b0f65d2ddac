/*
 * Answers clients polling whether a render has finished, on the node that owns it. handleRequest
 * fills in the request's session if it is missing and wraps the result of handleRequestImpl with
 * the request format. handleRequestImpl first returns a redispatch property map when the request
 * names a different node. It then clamps the wait time and asks RenderWatcher whether the render
 * is complete. It replies with an in-progress document, an HTML prompt page, or an XML status
 * built by the add writers.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.StringUtil;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.base64;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RenderInProgressHandler extends BaseHandler
{
    private static Class<RenderInProgressHandler> CLASS = RenderInProgressHandler.class;

    private final IMobileDatabase database;
    /**
     * tmpStore is searched for a prompt page once a render completes, and c8config supplies the
     * gateway and dispatcher URLs for that page.
     */
    private final IPersistenceStore tmpStore;
    private final IC8Configuration c8config;
    
    public RenderInProgressHandler( IMobileDatabase database, IPersistenceStore tmpStore, IC8Configuration c8config )
    {
        this.database = database;
        this.tmpStore = tmpStore;
        this.c8config = c8config;
    }
        
    public String getName()
    {
        return "renderInProgress";
    }

    public SCResponse handleRequest( SCUserSession session, ISCRequest req ) throws Exception
    {                
        // The code below reads the user id and web-app flag from the request's session, so the
        // caller's session is attached when the request has none.
        if (req.getSession() == null) {
            req.setSession(session);
        }
        return BaseHandler.buildResponse( handleRequestImpl( req ), req.getFormat() );
    }
    
    /**
     * Writes a renderInProgress element whose status is doesNotExist, with the requested id in a
     * renderId child. It is used both when no render row exists and when the render is not in the
     * user's inbox.
     */
    private void addDoesNotExistBody( XMLStreamWriter responseWriter, int renderID ) throws XMLStreamException
    {
    	responseWriter.writeStartElement( "renderInProgress" );
    	responseWriter.writeStartElement( "status" );
    	responseWriter.writeCharacters( "doesNotExist" );
    	responseWriter.writeEndElement();
    	responseWriter.writeStartElement( "renderId" );
        responseWriter.writeCharacters( Integer.toString( renderID ) );
        responseWriter.writeEndElement();
        responseWriter.writeEndElement();
    }
    
    /**
     * Writes a render element with a renderID child, and a storeId child only when the store id is
     * non-null.
     */
    private void addRender( XMLStreamWriter responseWriter, IRenderRow render ) throws XMLStreamException
    {
        int renderId = render.getIntField( RenderRow.RenderField.RENDERID );
        String storeID = render.getStringField( RenderRow.RenderField.STOREID );
                
        responseWriter.writeStartElement( "render" );
        responseWriter.writeStartElement( "renderID" );
        responseWriter.writeCharacters( Integer.toString( renderId ) );
        responseWriter.writeEndElement();
        
        if( storeID != null )
        {
        	responseWriter.writeStartElement( "storeId" );
            responseWriter.writeCharacters( storeID );
            responseWriter.writeEndElement();
        }
       
        responseWriter.writeEndElement();
    }
    
    /**
     * Wraps the render element in a renderInProgress element with status notInProgress.
     */
    private void addCompletedBody( XMLStreamWriter responseWriter, IRenderRow render ) throws XMLStreamException
    {
        responseWriter.writeStartElement( "renderInProgress" );
        responseWriter.writeStartElement( "status" );
        responseWriter.writeCharacters( "notInProgress" );
        responseWriter.writeEndElement();
        addRender( responseWriter, render );
        responseWriter.writeEndElement();
    }
    
    private Object handleRequestImpl( ISCRequest request ) throws Exception 
    {        
    	// Check P64GUID.  If it is not the current node, redispatch to the correct one
    	String guid = NodeID.getSelf().getGuid();
        // This node's GUID, base64-encoded, is compared with the P64GUID parameter and also passed
        // to the in-progress reply.
        String selfpp64guid = base64.encode(2, guid.getBytes());
        final String bAction = request.getStringParameter( CMUrlConstants.PARAM_VIEWER_B_ACTION, "" );
        
        // Requests whose action ends in ".absolute" were already redispatched and are not
        // redirected again.
        if (!bAction.endsWith(".absolute"))
        {
	        final String targetPp64guid = request.getStringParameter( CMUrlConstants.PARAM_P64GUID, null );
        
	        // A missing or empty P64GUID, or one equal to this node's, falls through to local
	        // handling. Any other value returns a map asking the caller to redispatch with the
	        // action mobileService.absolute, which the ".absolute" check above then lets through.
	        if( targetPp64guid != null && !targetPp64guid.equals("") && !selfpp64guid.equals(targetPp64guid) )
	        {
	        	Map<String, String> propMap = new HashMap<String, String>();
	            propMap.put("mob_redispatch", "true");
	            propMap.put("mob_soap_action", "mobileService.absolute");
	            return propMap;
	        }
        }
    	
        // The wait time defaults when absent and is clamped to the configured minimum and maximum.
        // A non-numeric value makes parseInt throw NumberFormatException.
        String waitForSeconds = request.getStringParameter( CMUrlConstants.PARAM_WAITFOR, null );
        if( waitForSeconds == null ){
        	waitForSeconds = CMUrlConstants.PARAM_WAITFOR_DEFAULT_VALUE;
        }
        else if(  Integer.parseInt( waitForSeconds ) < Integer.parseInt( CMUrlConstants.PARAM_WAITFOR_MIN_VALUE ) ){
        	waitForSeconds = CMUrlConstants.PARAM_WAITFOR_MIN_VALUE;
        }
        else if(  Integer.parseInt( waitForSeconds ) > Integer.parseInt( CMUrlConstants.PARAM_WAITFOR_MAX_VALUE ) ){
        	waitForSeconds = CMUrlConstants.PARAM_WAITFOR_MAX_VALUE;
        }
        
        String ppsTrackingVal = request.getStringParameter( CMUrlConstants.PARAM_PPS_TRACKING, null );
        if ( ppsTrackingVal == null ){
        	ppsTrackingVal = "";
        }
        
    	final String[]     pathInfo = request.getPathInfo();
        final String path = pathInfo[SCRequest.PathVars.PATHPARAM_PATH.getParamType()];
        // Cancel paths return null; every other subpath is a status poll.
        final String subPath = removePathPrefix( "/renderinprogress/", path );
        
        if( StringUtil.isMatch( subPath, "cancel(/|$)") )
        {
             // cancelling is not supported
             return null;        
        }
        else
        {
            // The render id is required and must be numeric; a missing or non-numeric parameter
            // makes parseInt throw NumberFormatException.
            final String renderIDParam = request.getStringParameter( CMUrlConstants.PARAM_RENDERID, null );
            final int renderID = Integer.parseInt( renderIDParam );
            int timeLimit = Integer.parseInt( waitForSeconds );
                                   
            // RenderWatcher is given the render id and the clamped wait time. A render it reports
            // as incomplete gets an in-progress reply carrying this node's id, the tracking value
            // and the wait time.
            if( !RenderWatcher.isRenderComplete( renderID, timeLimit ) )
            {    
            	String inprog = generateRenderInProgress( renderID, selfpp64guid, ppsTrackingVal, waitForSeconds );
                return inprog;
            }            
                       
            IRenderRow render = database.loadRender(renderID);
            // A render outside the user's inbox is treated like a missing one, so the reply is the
            // same in both cases.
            if( render != null && !database.renderIsInUsersInbox( renderID, request.getSession().getUserId() ) )
            {
                render = null;
            }
                
            // XML SCResponse
            StringWriter sw = new StringWriter();
            XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
            XMLStreamWriter responseWriter = xmlof.createXMLStreamWriter( sw );   
            
            if( render == null )
            	addDoesNotExistBody( responseWriter, renderID );
            else
            {
            	// When a prompt page is found in the temp store for this render, an HTML reply is
            	// returned in place of the XML status.
            	String promptPage = obtainPromptPage( renderID, tmpStore, request.getSession().isWebApp(), 
                                                      this.c8config.getC8GatewayUrl(), this.c8config.getC8DispatcherUrl() );

                if( promptPage != null )
                {
                    return SCResponse.fromHtml( promptPage );
                }
                else
                {
	                addCompletedBody( responseWriter, render );                                
                }
            }
            
            // flush pushes buffered XML into the StringWriter before its text is read.
            responseWriter.flush();
            responseWriter.close();
            String inprog = sw.toString();
                                             
            return inprog;           
        }        
    }
    
}
