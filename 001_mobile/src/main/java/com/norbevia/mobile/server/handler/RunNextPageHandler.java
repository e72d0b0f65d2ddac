/*
 * Continues an existing render onto its next page when the client asks for "nextPage" or
 * "forward". handleRequest checks the request through validateRequest, looks up the render's
 * portal item, and saves the row with a new output type mask and AVAILABLE status. It then has
 * SCReportManager run the next page on that row. A finished render that is a prompt page comes
 * back as HTML from the temporary store. Any other render comes back as a small XML render
 * element, with an in-progress element added while the render is still running.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.tabs.TabInfoList;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.base64;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/*
 * Handles a next/forward page request.
 * The existing render row is reused and run again for the next page.
 */
public class RunNextPageHandler extends BaseHandler{
 
    protected Exception m_exception; 
    protected final IMobileDatabase database;
    protected final IInputStreamFactory inputStreamFactory;
    protected final IC8Configuration c8Configuration;
    protected final SCReportManager reportManager;
    protected final SCConfiguration configuration;
    protected final IPersistenceStore tmpStore;
    
    public RunNextPageHandler(SCConfiguration configuration, IMobileDatabase database, IInputStreamFactory inputStreamFactory, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IThreadPool threadPool){
    	this.database = database;
    	this.inputStreamFactory = inputStreamFactory;
    	this.c8Configuration = c8Configuration;
    	this.configuration = configuration;
    	this.tmpStore = tmpStore;
    	
    	C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
        
    	// The report manager is built here, not injected: it gets a new portal tree query machine
    	// factory and null as its third argument, and threadPool is used only here.
    	reportManager = new SCReportManager(inputStreamFactory, database, null, c8Configuration, tmpStore, configuration, threadPool,portalTreeQueryMachineFactory);
    }
    
    @Override
    public SCResponse handleRequest(SCUserSession session, ISCRequest req) throws Exception
    {
    	// Missing waitfor falls back to the minimum value and is written back under the first name
    	// in PARAM_WAITFOR, so later readers of the request see the same value that is passed to
    	// addInProgToResponse.
    	String waitfor = req.getStringParameter(CMUrlConstants.PARAM_WAITFOR,CMUrlConstants.PARAM_WAITFOR_MIN_VALUE);
    	req.setStringParameter(CMUrlConstants.PARAM_WAITFOR[0],waitfor);
    	// -1 when the parameter is absent; validateParameters separately rejects a request with no
    	// source render id.
    	int renderID = req.getIntParameter(CMUrlConstants.PARAM_SOURCE_RENDER_ID,-1);
    	// Throws CMException on any failed check, so past this line renderRow is non-null and its
    	// status is not AVAILABLE, INPROGRESS or PENDING.
    	IRenderRow renderRow = validateRequest(req, renderID);
    	
    	// get report data
        C8.PortalItem item = session.getC8PortalTree().findItem(null, renderRow.getStringField(RenderRow.RenderField.CMPATH), null);
        if(item == null) 
        	throw new CMException(1000, "could find the portal item for render "+renderID);
        int outputTypeMask = 
            OutputTypeManager.getInstance().getGeneratedPageOutputTypeForPlatform(session.getPlatformID(), item.itemType, false);
        
        renderRow.setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, outputTypeMask);
        // Marking the row AVAILABLE and saving it before the run makes validateRender refuse a
        // repeat of this request while the next page is being produced.
        renderRow.setField(RenderRow.RenderField.STATUS, RenderState.AVAILABLE.getCode());
        database.updateRenderRow(renderRow);
        // run render
        C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), req.createRequestCopy());
        renderRow = runRequest(req,c8Connection,  item,  renderRow);
        
        // runNextPageReport records a failure on the returned row instead of throwing, so it is
        // rethrown here.
        if (renderRow.getException() != null){
        	throw renderRow.getException();
        }
        
        int renderIDInt = renderRow.getIntField(RenderRow.RenderField.RENDERID);
        
		if (RenderWatcher.isRenderComplete(renderIDInt, 0)
				&& renderRow.getBooleanField(RenderRow.RenderField.IS_PROMPT_PAGE)) {
			try {
				return SCResponse.fromHtml(obtainPromptPage(renderIDInt, tmpStore, session.isWebApp(),
						c8Configuration.getC8GatewayUrl(), c8Configuration.getC8DispatcherUrl()));
			} catch (IOException e) {
				// Logged at level 3 with the render id, then rethrown so the caller still sees the
				// IOException.
				VM.log(RunNextPageHandler.class, 3, "error retrieving prompt page from temporary store for render:"+renderRow.getIntField(RenderRow.RenderField.RENDERID));
				throw e;
			}
		}else{
			// Other outcomes get the XML render element, with an in-progress element added when
			// the render has not completed.
			String response = generateRenderResponse(renderRow); 
			return BaseHandler.buildResponse( (addInProgToResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID),response,waitfor)), req.getFormat());
		}
    }
    
    private IRenderRow runRequest(ISCRequest req, C8Connection c8Connection, C8.PortalItem item, IRenderRow renderRow) throws CMException{
    	// Next pages are always requested in "html" format.
    	IRenderRow row = reportManager.runNextPageReport("html", req, c8Connection, this.inputStreamFactory, item,true, renderRow);
    	return row;
    }
    
    /*
     * returns existing render row
     * throws a CMException if failed.
     */
    protected IRenderRow  validateRequest(ISCRequest request, int renderID) throws CMException{
        //validate parameters in request: action, sourcerenderid, pageindex
        if(!validateParameters(request)) 
        	throw new CMException(1000, "invalid parameters");
        
        //validate the source render
        IRenderRow renderRow = database.loadRender(renderID);
        if(!validateRender(renderRow, request)) 
        	throw new CMException(1000, "The same request has been issued or being processed.");
          
        //validate max page cap generation
        if(hitMaxPageCap(request)) 
        	throw new CMException(1180, "You have reached the Maximum number of pages allowed.");
         
        // The passport check comes last, after the page cap, so an over-cap request reports the
        // cap error even when the passport has also changed.
        if(passportExpire(renderRow, request))
        	throw new CMException(1181, "Your current session has expired since the last run.");
        
        return renderRow;
    }
    

    /**
     * Anonymous sessions never expire here. Otherwise the session counts as expired only when the
     * cookie holds a passport that differs, ignoring case, from the one stored on the render row.
     * A missing cookie passport counts as not expired.
     */
    protected boolean passportExpire(IRenderRow renderRow, ISCRequest request){
    	if (request.getSession().isAnonymous()){
    		return false;
    	}
    	String oldPassport = request.getCookies().getPassport();
        if (oldPassport != null && !oldPassport.equalsIgnoreCase(renderRow.getStringField(RenderRow.RenderField.PASSPORT))){
        	return true;
        }else{
        	return false;
        }
    }
    
    
    
    /**
     * The next page would be pageIndex + 1. With Reports.MaxPages set to 10, pageIndex 9 gives 10
     * >= 10 and hits the cap. When the setting is absent, the default -1 makes any pageIndex of -2
     * or more hit the cap.
     */
    private boolean hitMaxPageCap(ISCRequest request){
    	int pageIndex = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, -1);
    	if((pageIndex+1) >= this.configuration.getInt("Reports.MaxPages",-1)) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * Returns one or two strings. While the render is not complete it returns the XML plus an
     * in-progress element. The tracking value uses this node's GUID, base64-encoded; render 42
     * gives "5;42;<encoded guid>;1;working".
     */
    protected String [] addInProgToResponse(int renderID, String xml, String waitfor) throws XMLStreamException{
        
    	String guid = NodeID.getSelf().getGuid();
    	String pp64guid = base64.encode(2, guid.getBytes());
    	String ppsTrackingVal = "5;"+renderID+";"+pp64guid+";1;working";
    	String inprog = null;
        if(!RenderWatcher.isRenderComplete(renderID, 0))
        {
        	inprog = generateRenderInProgress(renderID,pp64guid,ppsTrackingVal,waitfor);
        	String[] responseList = new String[2]; 
            responseList[0] = xml;
            responseList[1] = inprog;
            return responseList;
        }else{
        	return new String[]{xml};
        }
            
    }   
    

    /*
     * validate the parameters in the request.
     */
    protected boolean validateParameters(ISCRequest request) throws CMException{
        // All three checks must pass. The action must equal "nextPage" or "forward" exactly, with
        // case mattering. The source render id must be present. The page index must be given,
        // since -1 is the absent default.
        boolean valid = true;
        // get the arguments
        String action = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_UI_ACTION, null);
        valid = action != null && (action.equals("nextPage") || action.equals("forward"));
        String sourceId = request.getStringParameter(CMUrlConstants.PARAM_SOURCE_RENDER_ID, null);
        valid &= sourceId != null;
        int pageIndex = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, -1);
        valid &= pageIndex != -1;
        return valid;
    }

    /**
     * Only a render whose status is none of AVAILABLE, INPROGRESS or PENDING can continue. The
     * requested page must also be the last one produced, so a repeated or stale request is
     * refused.
     */
    protected boolean validateRender(IRenderRow render, ISCRequest request){
        if (render == null || request == null){
        	return false;
        }
        
    	int status  = render.getIntField(RenderRow.RenderField.STATUS);
        boolean isValid = status != RenderState.AVAILABLE.getCode() 
                        && status != RenderState.INPROGRESS.getCode() 
                        && status != RenderState.PENDING.getCode();
      
        if (isValid){
	        // check total count
	    	int pageIndex = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, -1);
	        String tabId = request.getStringParameter(CMUrlConstants.PARAM_TAB_ID, null);
	        // Without a tab the check is against the whole render: RENDERSIZE 3 accepts only
	        // pageIndex 2.
	        if(tabId == null){
	        	if(pageIndex != render.getIntField(RenderRow.RenderField.RENDERSIZE)-1)
	        		return false;
	        }else{
	        	// Tab entries are keyed by the MD5 hash of the tab id. An unknown tab is rejected,
	        	// and a known tab needs pageIndex equal to its pageCount - 1.
	        	String idHash = CMStringHelper2.md5Hash(tabId);
	        	TabInfoList tabInfoList = render.getTabInfoList();
	        	TabInfoList.TabInfo tabInfo = tabInfoList.getTabInfo(idHash);
	        	
	        	if(tabInfo == null)
	        		return false;
	        	
	        	if(pageIndex != tabInfo.pageCount-1)
	        		return false;
	        	
	        }
	        return true;
        }else{
        	return false;
        }
    }

	@Override
	protected String generateRenderResponse(IRenderRow renderRow) throws XMLStreamException {
		// Writes one empty render element with no XML declaration.
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter responseWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
		responseWriter.writeStartElement("render");
		responseWriter.writeAttribute("status", Integer.toString(renderRow
				.getIntField(RenderRow.RenderField.STATUS)));
		responseWriter.writeAttribute("renderTime", ""+CMStringHelper2.formatDateTime(renderRow.getRenderTime()));
		responseWriter.writeAttribute("id", ""
				+ Integer.toString(renderRow
						.getIntField(RenderRow.RenderField.RENDERID)));
		// The thumbnail link always points at page 1 of the render.
		responseWriter.writeAttribute("img", "/mobileService/renders/"
				+ renderRow.getIntField(RenderRow.RenderField.RENDERID)
				+ "/pages/1/thumb.png");

		responseWriter.writeEndElement();
		// Flushing before close and toString makes sure the buffered element has reached the
		// StringWriter.
		responseWriter.flush();
		responseWriter.close();

		return stringWriter.toString();
	}

	@Override
	public String getName() {
		return "nextPageHandler";
	}


}
