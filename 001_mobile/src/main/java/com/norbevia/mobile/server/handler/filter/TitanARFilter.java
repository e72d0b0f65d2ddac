package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow.RenderField;

import java.util.List;

/**
 * <p>Filter responsible for handling existing Active Reports.</p>
 * 
 *
 */
public class TitanARFilter implements ITitanFilter {

    /**
     * <p>Checks to see if the given supportedItemType is an Active Report.</p>
     * 
     * @param the supportedItemType to check for validity.
     * @return true if the supportedItemType is of type Active Report, false otherwise.
     */
    public static boolean isARReport(int itemType) {
        // 57 is the Active Report type.
        return 57 == itemType;
    }

    @Override
    public boolean filter(C8.PortalItem input, List<C8.PortalItem> output) {
        // A null input is never claimed, so the next filter in the chain is tried.
        if(input != null && isARReport(input.getSupportedItemType())) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean filter(PortalItemRow input, List<PortalItemRow> output) {
        if(input != null && isARReport(input.getPortalItemType())) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean filter(IRenderRow input, List<IRenderRow> output) {
        if(input != null && isARReport(input.getIntField(RenderField.PORTALITEM_TYPE))) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
}
