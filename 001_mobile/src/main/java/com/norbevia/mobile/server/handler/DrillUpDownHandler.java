/*
 * Serves drill up and drill down requests on an existing render, choosing one of two paths by
 * whether the request carries viewer drill parameters. Without them, the CMS path loads the source
 * render by ID, reads its saved report or widget state from the database and hands that state to
 * the report manager. With them, the viewer path resolves the report from the viewer's object path
 * and passes the viewer drill parameters instead of saved state. The viewer path is taken only
 * when OutputTypeManager reports fidelity enabled for the session's platform. Both paths offer a
 * JSON check-existing mode that returns, without running anything, the newest drill render made
 * after the source render, or ID 0.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.DrillUpDownParam;
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.drill.ViewerDrillUpDownParam;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.net.URLDecoder;

public class DrillUpDownHandler implements IHandler
{
    protected Exception m_exception;
    
    /**
     * Tag passed to VM.log for this handler's messages.
     */
    private final static Class CLASS = DrillUpDownHandler.class;

	private final IMobileDatabase database;
	private final IInputStreamFactory inputStreamFactory;
	private final IC8Configuration c8Configuration;
	/**
	 * Built once in the constructor and shared by both drill paths and every request.
	 */
	private final SCReportManager reportManager;
	private final IConfiguration configuration;

    public DrillUpDownHandler(SCConfiguration configuration, IMobileDatabase database, IInputStreamFactory inputStreamFactory, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IThreadPool threadPool)
    {
		this.database = database;
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
		this.configuration = configuration;
		C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
		this.reportManager = new SCReportManager(inputStreamFactory, database, null, c8Configuration, tmpStore, configuration, threadPool, portalTreeQueryMachineFactory);
    }

    @Override
	public String getName() {
        return "drill up/down";
    }

    @Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
    	String viewerDrillContext = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_DRILL_PARAMS, null);
    	// The presence of the viewer drill parameters alone decides which path handles the
    	// request.
    	boolean viewerBased = viewerDrillContext != null;
    	
    	if(!viewerBased)
    	{
    		return drillWithCMS(session, request);
    	}

		// A viewer-based request on a platform without fidelity enabled has no valid path, so it
		// fails with a plain Exception.
		if (OutputTypeManager.getInstance().isFidelityEnabled(session.getPlatformID(), 50))
    	{
    		return drillWithViewer(session, request);
    	}
    	
    	throw new Exception("conflicting settings");
    }


	private SCResponse drillWithViewer(SCUserSession session, ISCRequest request) throws CMException, IOException, Exception 
	{
        // Unlike the CMS path, the format defaults to "json" here, so a request without one takes
        // the JSON branches below.
        String outputFormat = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, "json");
        String checking = request.getStringParameter(CMUrlConstants.PARAM_RENDER_CHECK_EXISTING, "false");
        
        // The path is URL-decoded only when it starts with '%'; for example "%2Fcontent" becomes
        // "/content", while an unencoded path is used as given.
        String cmPath = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_UI_OBJECT, "");
        if (cmPath.startsWith("%"))
        	cmPath = URLDecoder.decode(cmPath, "UTF-8");
        
        // The drill direction defaults to "DOWN" when the request does not name one.
        String direction = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_DRILL_OPTION, "DOWN");
        String drillContext = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_DRILL_PARAMS, null);
        String mobSrdId = request.getStringParameter(CMUrlConstants.PARAM_SOURCE_RENDER_ID, null);

        // The session is checked before its portal tree is used.
        session.sanityCheck();
        

        C8.PortalItem item = session.getC8PortalTree().findItem(null, cmPath, null);
        // An unknown viewer object path stops the request with CMException 1000, whose message
        // includes the path.
        if (item == null)
        	throw new CMException(1000, "drill up/down: could not find portal item for:" + cmPath);

        // The check-existing lookup keys on the user, the source render's store ID and the
        // fingerprint of the same viewer drill parameters a real run would use.
        if(outputFormat != null && outputFormat.equals("json") && checking.equals("true"))
        {
        	IRenderRow srcRender = loadSourceRender(session, request);
        	IDrillUpDownParam param = new ViewerDrillUpDownParam(cmPath, mobSrdId, direction, drillContext);
        	IRenderRow render = database.getLatestDrillTargetRender(session.getUserId(), srcRender.getStringField(RenderRow.RenderField.STOREID), param.toFingerPrint());
        	
        	int id;
        	// A drill render counts only when it is strictly newer than the source render.
        	// Example: source rendered at 10:00 and latest drill render at 09:58 gives id 0, which
        	// the render response treats as none found.
        	if (render != null && render.getRenderTime().after(srcRender.getRenderTime()))
        		id = render.getIntField(RenderRow.RenderField.RENDERID);
        	else
        		id = 0;
        	
        	return SCResponse.xml2json(reportManager.getRunRenderResponse(id), false);
        }

        IDrillUpDownParam params = new ViewerDrillUpDownParam(cmPath, mobSrdId, direction, drillContext);
        // loadSourceRender throws rather than returning null, so the run below always has a source
        // render.
        IRenderRow render = loadSourceRender(session, request);
        
		C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy() );
		// Viewer drills pass null where the CMS path passes the saved state it reads from the
		// database.
		IRenderRow renderRow = reportManager.runDrillUpDownReport(outputFormat, request, request.getCookies().getHash(), c8Connection,inputStreamFactory, item, render, params, null);
		
        if((outputFormat != null) && outputFormat.equals("json"))
        {
            // For JSON, a failed run is rethrown to the caller rather than answered with a render
            // response.
            if(renderRow.getException() != null)
            {
                throw renderRow.getException();
            }
            
            IRenderRow target = renderRow;
            int id = (target != null) ? target.getIntField(RenderRow.RenderField.RENDERID) : 0;
            return SCResponse.xml2json(reportManager.getRunRenderResponse(id), false);
        }            
        
        // Non-JSON formats get the render response as XML.
        return SCResponse.fromXml(reportManager.getRunRenderResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID)));
	}


	/**
	 * Parses the source render ID parameter and loads that render. A non-numeric ID or any failure
	 * while loading becomes CMException 1137. A missing parameter, a null session or an ID with no
	 * stored render also raise 1137, with both values in the details. It never returns null.
	 */
	private IRenderRow loadSourceRender(SCUserSession session,
				ISCRequest request) throws CMException {
			
		String srcid = request.getStringParameter(CMUrlConstants.PARAM_SOURCE_RENDER_ID, null);
		IRenderRow srcRender = null;
		if (srcid != null)
		{
			try
			{
				int srcRenderId = Integer.parseInt(srcid);
				srcRender  = database.loadRender(srcRenderId);
			}
			catch (Exception e) 
			{
				String details = "invalid source render id: " + srcid;
				VM.log(CLASS, 3, "invalid source render id: " + srcid);
				throw new CMException(1137, details);
			}
		}
		if (session == null || srcRender == null)
		{
			String details = "Either session or source render is null. session:" + session + " source render:" + srcRender;
			VM.log(CLASS, 3, details);
			throw new CMException(1137, details);
		}
		return srcRender;
	}

	/**
	 * Drills from a render stored in the mobile database, named by the render ID parameter, and
	 * replays its saved state through the report manager.
	 */
	private SCResponse drillWithCMS(SCUserSession session, ISCRequest request) throws CMException, IOException, Exception 
	{
        String context = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_XML, null);
        // -1 marks an absent render ID, widget ID or page index.
        int renderID = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
        int widgetID = request.getIntParameter(CMUrlConstants.PARAM_WIDGETID, -1);
        int pageIndex = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, -1);
        String direction = request.getStringParameter(CMUrlConstants.PARAM_DRILL_DIRECTION, "DOWN");
        String outputFormat = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
        String checking = request.getStringParameter(CMUrlConstants.PARAM_RENDER_CHECK_EXISTING, "false");
        
        // A render ID is required on this path; without one the request fails with CMException
        // 1137.
        if(renderID == -1) 
        {
            String details = "missing render ID";
            VM.log(CLASS, 3, details);
            throw new CMException(1137, new String[]{String.valueOf(renderID)}, details);                        
        }
        
        // Same newer-than-source rule as the viewer path, but the fingerprint is built from render
        // ID, direction, context, widget and page.
        if(outputFormat != null && outputFormat.equals("json") && checking.equals("true"))
        {
        	IRenderRow srcRender = database.loadRender(renderID);
        	IDrillUpDownParam param = new DrillUpDownParam(renderID, direction, context, widgetID, pageIndex);
           
        	// A null session or an unknown source render fails with CMException 1137, carrying the
        	// render ID as an argument.
        	if (session != null && srcRender != null)
        	{
        		IRenderRow render = database.getLatestDrillTargetRender(session.getUserId(), srcRender.getStringField(RenderRow.RenderField.STOREID), param.toFingerPrint());
        	
        		int id;
        		if (render != null && render.getRenderTime().after(srcRender.getRenderTime()))
        			id = render.getIntField(RenderRow.RenderField.RENDERID);
        		else
        			id = 0;
        	
        		return SCResponse.xml2json(reportManager.getRunRenderResponse(id), false);
        	}
        	else
        	{
        		String details = "Either session or source render is null. session:" + session + " source render:" + srcRender;
        		VM.log(CLASS, 3, details);
        		throw new CMException(1137, new String[]{String.valueOf(renderID)}, details);
        	}
        }
        
        IRenderRow render = database.loadRender(renderID);
        // When the render cannot be loaded, the error code depends on inbox membership: 1136 with
        // the server-unreachable ID appended when the render is not in the user's inbox, and 1137
        // when it is.
        if (render == null)
        {
            String details = "could not load render for renderID:" + renderID;
            VM.log(CLASS, 3, details);
            if(!database.renderIsInUsersInbox(renderID, session.getUserId()))
              throw new CMException(1136, new String[]{ String.valueOf(renderID)}, details + " " + CMIDs.SERVER_UNREACHABLE );
            else
              throw new CMException(1137, new String[]{String.valueOf(renderID)}, details );                        
              
        }       
        
        byte[] blob;
        // A widget ID selects the resource read with type 15, logged as BUX state, for that widget
        // and page. Otherwise the type 13 report state for the page is read.
        if(widgetID != -1)
        {
            blob = database.getResourceBytes(renderID, -1, 15, widgetID, pageIndex);
            VM.log(CLASS, 0, "Read BUX state from database, renderID:" + renderID + " widgetID:" + widgetID + " pageIndex:" + pageIndex);
        }
        else
        {
            blob = database.getResourceBytes(renderID, -1, 13, -1, pageIndex);
            VM.log(CLASS, 0, "Read report state from database, renderID:" + renderID + " pageIndex:" + pageIndex);
        }

        // The saved bytes are decoded with the platform's default charset.
        String stateData = new String(blob);

        IDrillUpDownParam params = new DrillUpDownParam(renderID, direction, context, widgetID, pageIndex);
        
		C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy() );
		// The portal item comes from the CM path stored on the source render, not from a request
		// parameter.
		C8.PortalItem item = session.getC8PortalTree().findItem(null, render.getStringField(RenderRow.RenderField.CMPATH), null);
		// The saved state and the drill parameters are both handed to the report manager, which
		// performs the drill run.
		IRenderRow renderRow = reportManager.runDrillUpDownReport(outputFormat, request, request.getCookies().getHash(), c8Connection,inputStreamFactory, item, render, params, stateData);
		
        // For JSON, a run exception is rethrown; otherwise the render ID is turned into a JSON
        // render response.
        if((outputFormat != null) && outputFormat.equals("json"))
        {
            if(renderRow.getException() != null)
            {
                throw renderRow.getException();
            }
            
            IRenderRow target = renderRow;
            int id = (target != null) ? target.getIntField(RenderRow.RenderField.RENDERID) : 0;
            return SCResponse.xml2json(reportManager.getRunRenderResponse(id), false);
        }            
        
        return SCResponse.fromXml(reportManager.getRunRenderResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID)));
	}

}
