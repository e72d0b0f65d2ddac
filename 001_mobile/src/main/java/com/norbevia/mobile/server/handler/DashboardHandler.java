/*
 * Adds a rendered report to the user's dashboard, or removes it when the method parameter is
 * "delete". The render ID is required and must be in the user's inbox before a report manager is
 * created to make the change. The manager is disposed in a finally block whether or not the call
 * succeeds, and an empty XML response marks success.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;

public class DashboardHandler 
    implements IHandler
{
    private static Class CLASS = DashboardHandler.class;

    private final IMobileDatabase database;
    private final IInputStreamFactory inputStreamFactory;
    private final IC8Configuration c8Configuration;
    private final IPersistenceStore tmpStore;
    
	public DashboardHandler( IMobileDatabase database,
	                         IInputStreamFactory inputStreamFactory,
	                         IC8Configuration c8Configuration,
	                         IPersistenceStore tmpStore )
	{
		this.database = database;
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
		this.tmpStore = tmpStore;
	}
	
	@Override
	public String getName() 
	{
		return "dashboard";
	}
		
	@Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception {
	    SCReportManager manager = null;
	    
	    try {
	        // The render ID defaults to -1 when absent. The method defaults to "put", and any
	        // value other than "delete" sets the dashboard.
	        int renderID =  request.getIntParameter( CMUrlConstants.PARAM_RENDERID, -1 );
	        String method = request.getStringParameter(CMUrlConstants.PARAM_METHOD, "put");
            
            if ( renderID == -1)
            {
                String details = "missing render ID";
                
                VM.log(CLASS,3,details);
                
                // The error passes the ID as its argument, and here that ID is always "-1".
                throw new CMException( 1136, 
                                       new String[] { String.valueOf(renderID) }, 
                                       details );
            }
            
            // This check runs before the manager is built, so a refused request leaves nothing to
            // dispose.
            if(!database.renderIsInUsersInbox(renderID, session.getUserId()))
            {
                throw new CMException(1165, "user does not have permission to add dashboard of report");
            }
            
	        // A new factory and manager are created for each request.
	        C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
            manager = new SCReportManager( inputStreamFactory, 
                                           database, 
                                           c8Configuration, 
                                           tmpStore,
                                           portalTreeQueryMachineFactory );
            
            if( "delete".equals( method ) ) {
                manager.removeDashboard( session.getUserId(), renderID );
            } else {
                manager.setDashboard( session.getUserId(), renderID );
            }
            
            // An empty XML body is returned for both put and delete.
            return SCResponse.fromXml("");
        }
        finally
        {
            // The manager is null when an exception was thrown before it was created.
            if(manager != null)
            {
                manager.dispose();
            }
        }
	}
}
