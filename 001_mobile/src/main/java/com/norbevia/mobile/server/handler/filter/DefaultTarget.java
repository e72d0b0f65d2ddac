package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;

/**
 * Default platform rules, and the base that the RIM, Web app and iOS targets extend. Rows pass
 * whenever they are non-null.
 */
public class DefaultTarget implements ITarget {

    /**
     * Returns the item's supported type, or 50 when the item must not be shown. A null item, or
     * one with null or empty permissions, always yields 50.
     */
    protected int validItemType(PortalItem item, boolean bForBrowsing, boolean bShowHidden) {
        // Filter out missing items and items that have no permissions; 50 means no supported type.
        if (item == null || item.permissions == null || item.permissions.length < 1) return 50;
        
        // filter out objects that are hidden
        if (!bShowHidden && item.isHidden) return 50;

        int spitSupported = item.getSupportedItemType();

        // if not browsing, hide folders as well.
        if (!bForBrowsing && (spitSupported == 58 || spitSupported == 59)) {
            spitSupported = 50;
        }
        
        //hide portlets always
        if (spitSupported == 62) {
            spitSupported = 50;
        }
        return spitSupported;
    }
    
    @Override
    public boolean accepts(PortalItem item, boolean bForBrowsing, boolean bShowHidden) {
        int itemType = validItemType(item, bForBrowsing, bShowHidden);
        // An item is accepted when its type is anything other than 50.
        return 50 != itemType;
    }

    @Override
    public boolean accepts(PortalItemRow item) {
        return item != null;
    }

    @Override
    public boolean accepts(IRenderRow item) {
        return item != null;
    }
}
