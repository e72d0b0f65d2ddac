/*
 * Resolves a render's permissions by loading the render row, taking its CM path and finding that
 * item in the user session's portal tree. It then joins them into a meta element. A static helper
 * separately checks that a report item grants execute.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.c8.C8PortalTreeQueryMachine;
import com.norbevia.mobile.c8.IC8PortalTree;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.SCUserSession;

public class PermissionRetrieverImpl implements PermissionRetriever
{
    @Override
    public String[] getPermissions(IMobileDatabase database, SCUserSession userSession, int renderId) throws CMException
    {
        IRenderRow render = database.loadRender(renderId); 
        String cmPath = render.getCMPath();

        C8PortalTreeQueryMachine portalTree = userSession.getC8PortalTree();
        // The item's permissions array may be null; getMetaPermissionsElement handles that case.
        C8.PortalItem item = portalTree.findItemFromCMQuery(cmPath);
        String[] permissions = item.permissions;
        return permissions;
    }
    
    @Override
    public String getMetaPermissionsElement( IMobileDatabase database, SCUserSession userSession , int renderId ) throws CMException
    {
        String[] permissions = getPermissions(database, userSession, renderId);
        
        StringBuilder builder = new StringBuilder(1024);
        builder.append("<meta ");
        builder.append(" name=\"");
        builder.append("permissions");
        builder.append('\"');
        builder.append(" content=\"");
        // A null array gives an empty content attribute. For example, {"read","execute"} produces
        // <meta  name="permissions" content="read,execute"/>, with two spaces after meta.
        for(int i = 0; permissions != null && i < permissions.length; ++i) {
            if(i>0) builder.append(',');
            builder.append(permissions[i]);
        }
        builder.append('\"');
        builder.append("/>");
        
        String result = builder.toString();
        return result;
    }
    
    public static String permissionsMetaElement(IMobileDatabase database, SCUserSession userSession, int renderId) throws CMException
    {
        // Convenience wrapper that builds a new instance for each call.
        PermissionRetriever retriever = new PermissionRetrieverImpl();
        return retriever.getMetaPermissionsElement(database, userSession, renderId);
    }
    
    public static void checkExecutePermission(SCUserSession userSession, String storeID, String reportPath, String reportSource) throws CMException
    {
        IC8PortalTree portalTree = userSession.getC8PortalTree();
        // Unlike getPermissions, this looks the item up by store ID, path and source instead of a
        // render's CM path.
        C8.PortalItem item = portalTree.findItem(storeID, reportPath, reportSource);
        String[] permissions = item.permissions;
        // Returns only when one entry is exactly "execute". A null list or no match throws
        // CMException with code 1179.
        if(permissions != null)
        {
            for(String permission : permissions)
            {
                if("execute".equals(permission))
                    return;
            }
        }
        throw new CMException(1179);
    }
}
