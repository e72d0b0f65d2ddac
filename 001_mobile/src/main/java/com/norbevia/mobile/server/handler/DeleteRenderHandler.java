/*
 * Deletes one of the user's renders through a report manager. The render ID comes from the render
 * ID parameter, or from the resource path when its first segment starts with "render" and its
 * second is a number. A missing ID ends the request with an error. The manager is created for this
 * request only and disposed in a finally block, and an empty XML response marks success.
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
import com.norbevia.mobile.standardedition.StringUtil;
import com.norbevia.mobile.vm.VM;

public class DeleteRenderHandler 
    implements IHandler
{

    private static Class CLASS = DeleteRenderHandler.class;

    private final IMobileDatabase database;
    private final IInputStreamFactory inputStreamFactory;
    private final IC8Configuration c8Configuration;
    private final IPersistenceStore tmpStore;
    
	public DeleteRenderHandler( IMobileDatabase database,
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
		return "delete render";
	}
		
	@Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) 
		throws CMException {
	    SCReportManager manager = null;
	    
	    try {
	        // The ID is -1 when the parameter is absent, and the resource path below can still
	        // supply it.
	        int renderID =  request.getIntParameter( CMUrlConstants.PARAM_RENDERID, -1 );
            
			String resource = request.getStringParameter(CMUrlConstants.PARAM_RESOURCE, null);
			String[] path = StringUtil.getPath(resource);
			
			// For example, the segments "render" and "42" give the ID 42, which overrides the
			// parameter. A non-numeric second segment is logged and the parameter value is kept.
			if (path.length > 1 && path[0].startsWith("render")) {
				try {
					renderID = Integer.parseInt(path[1]);
				}
				catch (Exception e) {
				    VM.log(CLASS,0,"renderID could not be determined from resource path " + resource);
				}
			}
	        
            // The ID is still -1 here only when neither the parameter nor the resource path
            // supplied one.
            if ( renderID == -1)
            {
                String details = "missing render ID";
                
                VM.log(CLASS,3,details);
                
                throw new CMException( 1136, 
                                       new String[] { String.valueOf(renderID) }, 
                                       details );
            }
            
            // The attempt is logged before the manager is created, so it is recorded even if the
            // deletion fails.
            VM.log(CLASS,0,"deleteRender: userID=" + session.getUserId() + ", renderID=" + renderID);
            
	        C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
            manager = new SCReportManager( inputStreamFactory, 
                                           database, 
                                           c8Configuration, 
                                           tmpStore,
                                           portalTreeQueryMachineFactory );
            
            manager.deleteRender( renderID, session.getUserId() );
            
            return SCResponse.fromXml("");
        }
        finally
        {
            // This is skipped when the ID check failed, because no manager exists yet.
            if(manager != null)
            {
                manager.dispose();
            }
        }
	}
}
