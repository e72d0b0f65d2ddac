/*
 * Lists, adds and deletes a user's favourite reports, then replies with the user's current
 * favourites rendered by BrowsePortalHandler as XML. The method parameter defaults to "list". Any
 * other value first resolves the report from the portal tree by store ID and path and matches it
 * against the stored favourites. The match is then deleted when the method is "delete"; for any
 * other method the item is added when it has no match.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;

public class FavouriteHandler implements IHandler
{
    private static Class CLASS = FavouriteHandler.class; 
	private final IMobileDatabase database;
    
    public FavouriteHandler(IMobileDatabase database)
    {
		this.database = database;
    }
    
    @Override
	public String getName()
    {
        return "favourites";
    }
    
    @Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
		SCReportManager manager = null;
		try
		{
		    int userID = session.getUserId();
		    
		    String method = request.getStringParameter(CMUrlConstants.PARAM_METHOD, "list");
		    String reportPath= request.getStringParameter(CMUrlConstants.PARAM_REPORT_PATH, null);
		    String storeID = request.getStringParameter(CMUrlConstants.PARAM_RESOURCE, null);
		    
		    PortalItemRow[] portalItems = null;
		    
		    // Favourites are loaded before any change so the requested report can be matched
		    // against them.
		    portalItems = database.listFavourites(userID);
		    
		    PortalItemRow portalItem = null;
		    
	        if(!"list".equals(method))
	        {
			    C8.PortalItem item = null;
			    
		        try
		        {
				    item = session.getC8PortalTree().findItem(storeID, reportPath, null);			              
		    
				    // Matching is by CM path; if several favourites share it, the last one in the
				    // list is kept.
				    for(int i = 0; i < portalItems.length; i++)
				    {
				        if(portalItems[i].getCMPath().equals(item.cmPath))
				        {
				            portalItem = portalItems[i];
				        }
				    }			              

		        }
		        catch (CMException cme)
		        {
				    // No C8 portal item was found for the request parameters, so match the
				    // stored favourite by store ID, source path or CM path instead.
				    for(int i = 0; i < portalItems.length; i++)
				    {
				        // The request's report path is compared against both the stored source
				        // path and the stored CM path; again the last match wins.
				        if(portalItems[i].getStoreID().equals(storeID) || 
				           portalItems[i].getSourcePath().equals(reportPath) ||
				           portalItems[i].getCMPath().equals(reportPath))
				        {
				            portalItem = portalItems[i];
				        }
				    }					                
		        }
		        
			    if("delete".equals(method))
			    {
			        // Deleting a report that is not among the favourites does nothing, and the
			        // current list is still returned.
			        if(portalItem != null)
			        {
		        		database.deleteFavourite(userID, portalItem);
			        }
			    }
			    else
			    {
			        // Adding needs a resolved portal item: when findItem threw, item stays null
			        // and the request fails with CMException 1101. An item already among the
			        // favourites is not added a second time.
			        if(item == null)
			        {
			            String details="unable to retrieve C8 portal item - " + storeID + " - " + reportPath;
			            VM.log(CLASS, 3, details);
			            throw new CMException(1101, new String[]{details});			                
			        }
			        else if(portalItem == null)
			        {
		        		database.addFavourite(userID, item);
			        }
			    }
	        }

		    String result = null;
		    
		    // The list is read again so the reply reflects any add or delete made above.
		    portalItems = database.listFavourites(userID);
		    if(portalItems != null && portalItems.length > 0)
		    {
			    C8.PortalItem[] items = new C8.PortalItem[portalItems.length];
			    for(int i = 0; i < portalItems.length; i++)
			    {
			        items[i] = new C8.PortalItem();
			        items[i].defaultName = portalItems[i].getLabel();
			        items[i].cmPath = portalItems[i].getCMPath();
			        items[i].sourcePath = portalItems[i].getSourcePath();
			        items[i].storeID = portalItems[i].getStoreID();
			        items[i].itemType = 51;
			        // renderAsXML leaves out items without permissions; a favourite is a report to read and run
			        items[i].permissions = new String[] { "read", "execute" };
			    }
			    result = BrowsePortalHandler.renderAsXML(items, null);
		    }
		    else
		    {
		        // With no favourites the reply is an empty XML body.
		        result = "";
		    }
		    
		    return SCResponse.fromXml(result);
		}
		finally
		{
		    if(manager != null)
		    {
		        manager.dispose();
		    }
		}
    }

}
