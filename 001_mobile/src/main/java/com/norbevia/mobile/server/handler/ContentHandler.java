/*
 * Lists the portal items under a requested path as a "<content>" XML document for the signed-in
 * user. The handler normalises the path, reads items from the session's browse tree and filters
 * them by platform and by the hidden-objects setting. It pairs each report with one of the user's
 * existing renders by content path. Report outputs are collected only for the "IOS" platform. Each
 * listed item is written with its properties, its render ID when one matches, and its
 * report-output XML.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8PortalTree;
import com.norbevia.mobile.c8.ConsumerRooter;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8PortalTree;
import com.norbevia.mobile.c8.ICMQueryMachine;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.c8.ReportOutputManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.filter.ItemFilters;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentHandler
    extends BaseHandler 
{

    private IMobileDatabase m_database; 
    private IC8Configuration m_c8config;
    public ContentHandler(IMobileDatabase database, IInputStreamFactory isf, IC8Configuration c8config)
    {
        m_database = database;
        m_c8config = c8config;       
    }
    
    /**
     * Items whose permissions are null or empty are left out. A null array gives an empty string,
     * so the document becomes "<content></content>".
     */
    private String renderAsXML(C8.PortalItem[] items, Map<String, IRenderRow> r, ReportOutputManager roManager, String sourcePath)
    {
        StringBuffer result = new StringBuffer();
        if(items != null)
        {
            for(int i=0;i<items.length;++i)
            {
                if( items[i].permissions != null && items[i].permissions.length > 0 ) 
                {
                    result.append(SLHelper.openTag("item"));
                    
                    boolean bReport;
                    // This returns whether the item counts as a report, and a matching render ID
                    // is added only in that case.
                    bReport = BrowsePortalHandler.addItemPropsAsXML(items[i], result, sourcePath);
                    
                    if(bReport && r.containsKey(items[i].cmPath))
                    {
                        result.append("<render>" + r.get(items[i].cmPath).getIntField(RenderRow.RenderField.RENDERID) + "</render>");
                    }
            
                    // Report-output XML is written for every listed item, whether or not it is a
                    // report.
                    result.append(roManager.renderToXML(items[i].storeID));                
                    result.append(SLHelper.closeTag("item"));
                }
            }
        }
        return result.toString();
    }
   
    
    
    private String handleRequestImpl(SCUserSession session, ISCRequest request)
       throws CMException
    {
        Map args = request.getParameters();
        String sourcepath = (String)args.get("mob_rp");
        String platformId = (String)args.get( "platform" );
        // A platform parameter also updates the session, so later requests without one reuse this
        // value.
        if( platformId != null )
        {
            session.setPlatformID( platformId );
        }
        else
        {
            platformId = session.getPlatformID();
        }
                                
        // For example, a missing path becomes "/", and "reports/sales" becomes "/reports/sales".
        if (sourcepath == null)
        {
            sourcepath = "/";
        }
        else if (!sourcepath.startsWith("/")) 
        {
            sourcepath = "/" + sourcepath;
        }
                
        
        // This stays null unless the tree is a C8PortalTree whose query machine is a
        // ConsumerRooter. In that case the public root's source path, not the requested path, is
        // passed to renderAsXML.
        String localizedSourcePath = null;
        
        IC8PortalTree portalTree = session.getBrowseC8PortalTree();
                        
        C8.PortalItem[] items = portalTree.find(sourcepath);
        
        if ( portalTree instanceof C8PortalTree )
        {
            C8PortalTree c8Tree = (C8PortalTree)portalTree;
            ICMQueryMachine cr = c8Tree.getQueryMachine();
            if( cr instanceof ConsumerRooter )
            {
                ConsumerRooter root = (ConsumerRooter) cr;
                C8.PortalItem p = root.getPublicRoot();
                localizedSourcePath = p.sourcePath;
            }
        }
        // Filtering works on a copy and uses the platform already stored in the session.
        items = ItemFilters.getItemFilters(session.getPlatformID(), true, session.getShowHiddenObjects(), m_c8config).applyCopy(items);

        IRenderRow[] renders = m_database.browseRenders(session.getUserId(), true, 
                OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform(session.getPlatformID()));
        LinkedHashMap<String, IRenderRow> urenders = new LinkedHashMap<String, IRenderRow>();
        // Only the first render found for each content path is kept, and renders whose source code
        // is 2 are skipped. When two renders share a path, the one returned first wins.
        for(IRenderRow rr : renders)
        {
            if( rr.getIntField(RenderRow.RenderField.SOURCECODE) != 2
                    && !urenders.containsKey(rr.getStringField(RenderRow.RenderField.CMPATH)))
            {
                urenders.put(rr.getStringField(RenderRow.RenderField.CMPATH), rr);
            }
        }
        
        ReportOutputManager roManager = new ReportOutputManager(request.createRequestCopy(), m_c8config.getC8ServerLocale());
        String platformID = session.getPlatformID();
        // The match on "IOS" is exact and case-sensitive. For other platforms no outputs are built
        // before renderAsXML queries the manager.
        if("IOS".equals(platformID))
        {
            roManager.buildReportOutputs(items);
        }
        return "<content>" + renderAsXML(items, urenders, roManager, localizedSourcePath) + "</content>";
    }    
    
	@Override
	public String getName() 
	{
		return "content";
	}
	
	@Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception 
    {
	    // buildResponse converts the XML string into the format the request asked for.
	    return buildResponse( handleRequestImpl(session, request), request.getFormat() );        
    }

}
