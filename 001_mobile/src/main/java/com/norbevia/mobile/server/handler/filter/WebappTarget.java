/*
 * Fallback platform target that follows DefaultTarget, except that type 57 portal items and rows
 * are kept only when OutputTypeManager.ENABLE_ACTIVE_REPORTS_FOR_WEB_APP is true. Render rows also
 * face extra output and status checks.
 */
package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.model.data.SavedOutputType;

public class WebappTarget extends DefaultTarget {

    public WebappTarget() {
    }

    @Override
    public boolean accepts(PortalItem item, boolean bForBrowsing, boolean bShowHidden) {
        // validItemType returns 50 for null, permissionless, hidden (unless shown), non-browsing
        // folder and type 62 items. It never turns those cases into 57, so the order of the two
        // tests does not matter.
        int itemType =   validItemType(item, bForBrowsing, bShowHidden);
        
        // 57 is an Active Report
        if (57 == itemType) {
            return OutputTypeManager.ENABLE_ACTIVE_REPORTS_FOR_WEB_APP;
        } else if (50 == itemType) {
            return false;
        }
        
        return true;
    }
   
    @Override
    public boolean accepts(PortalItemRow item) {
        if(!super.accepts(item)) {
            return false;
        }
        
        if (item.getPortalItemType() == 57) {
            return OutputTypeManager.ENABLE_ACTIVE_REPORTS_FOR_WEB_APP;
        }
        return true;
    }

    @Override
    public boolean accepts(IRenderRow item) {
        if (!super.accepts(item)) {
            return false;
        }
        // Same render row test as RIMTarget but without the type 57 check: no saved output type,
        // source code not 4, and status not AVAILABLE.
        boolean saved = item.getSavedOutputType() == SavedOutputType.NONE.getType();
        boolean source = item.getIntField(RenderField.SOURCECODE) != 4;
        boolean unknownState = item.getIntField(RenderField.STATUS) != RenderState.AVAILABLE.getCode();
        return saved && source && unknownState;
    }
}
