package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow.RenderField;

import java.util.List;

/**
 * <p>Filter responsible for handling existing Norbevia workspaces.</p>
 * 
 *
 */
public class TitanCWFilter implements ITitanFilter {
    
    /**
     * <p>Checks to see if the given supportedItemType is a Norbevia Workspace.</p>
     * 
     * @param the supportedItemType to check for validity.
     * 
     * @return true if the supportedItemType is of type Norbevia Workspace, false otherwise.
     */
    public static boolean isCWReport(int itemType) {
        // 56 is the Norbevia Workspace type.
        return  56 == itemType;
    }

    @Override
    public boolean filter(PortalItem input, List<PortalItem> output) {
        // Claimed items are added to the output as they are.
        if(input != null && isCWReport(input.getSupportedItemType())) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean filter(PortalItemRow input, List<PortalItemRow> output) {
        if(input != null && isCWReport(input.getPortalItemType())) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean filter(IRenderRow input, List<IRenderRow> output) {
        if(input != null && isCWReport(input.getIntField(RenderField.PORTALITEM_TYPE))) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
}
