/*
 * Tightens DefaultTarget for the "RIM" platform by also rejecting type 57, for portal items,
 * portal rows and render rows alike.
 */
package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.model.data.SavedOutputType;

public class RIMTarget extends DefaultTarget {

    @Override
    public boolean accepts(PortalItem item, boolean bForBrowsing, boolean bShowHidden) {
        int itemType =   validItemType(item, bForBrowsing,bShowHidden);
        
        // validItemType yields 50 for anything DefaultTarget would reject, so both branches return
        // false and only the remaining types pass.
        if (50 == itemType) {
            return false;
        } else if (57 == itemType) {//Active Reports are not shown on RIM
            return false;
        }
        return true;
    }

    @Override
    public boolean accepts(PortalItemRow item) {
        if(!super.accepts(item)) {
            return false;
        }
        return item.getPortalItemType() != 57;
    }

    @Override
    public boolean accepts(IRenderRow item) {
        if (!super.accepts(item)) {
            return false;
        }
        // A render row passes only when it has no saved output type, its source code is not 4, its
        // status is not AVAILABLE and its item type is not 57. All four values are read even when
        // an earlier check fails.
        boolean saved = item.getSavedOutputType() == SavedOutputType.NONE.getType();
        boolean source = item.getIntField(RenderField.SOURCECODE) != 4;
        boolean unknownState = item.getIntField(RenderField.STATUS) != RenderState.AVAILABLE.getCode();
        boolean initialItemType = (item.getIntField(RenderField.PORTALITEM_TYPE) != 57);
        return saved && source && unknownState && initialItemType;
    }
}
