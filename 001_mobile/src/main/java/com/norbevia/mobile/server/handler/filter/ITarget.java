/*
 * Per-element acceptance test for one platform; ItemFilter keeps an element only when the chosen
 * implementation's accepts returns true.
 */
package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;

public interface ITarget {

    public boolean accepts(PortalItem item, boolean bForBrowsing, boolean bShowHidden);
    public boolean accepts(PortalItemRow item);
    public boolean accepts(IRenderRow item);
    
}
