package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow.RenderField;

import java.util.List;

/**
 * <p>Filter responsible for handling existing regular reports.</p>
 * 
 *
 */
public class TitanReportFilter implements ITitanFilter {
    
    /*
     * <p>Checks to see if the given supportedItemType is regular report type we parse.</p>
     * 
     * @param the supportedItemType to check for validity.
     * 
     * @return true if the supportedItemType is a regular report, false otherwise.
     */
    public static boolean isRegularReport(int itemType) {
        // Regular report types are 51 to 55 and 65.
        return itemType == 51
                || itemType == 52
                || itemType == 53
                || itemType == 55
                || itemType == 54
                || itemType == 65;
    }
    

    @Override
    public boolean filter(PortalItem input, List<PortalItem> output) {
        // Claims regular reports without adding them, so portal items and portal rows of these
        // types are removed.
        if(input != null && isRegularReport(input.getSupportedItemType())) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean filter(PortalItemRow input, List<PortalItemRow> output) {
        if(input != null && isRegularReport(input.getPortalItemType())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean filter(IRenderRow input, List<IRenderRow> output) {
        if(input != null && isRegularReport(input.getIntField(RenderField.PORTALITEM_TYPE))) {
            //Force any regular reports through as norbevia reports without any saved output.
            int sourceCode = input.getIntField(RenderField.SOURCECODE);
            // Sets bit 2, or replaces -1 with 2 outright. Example: 1 becomes 3 and -1 becomes 2.
            // The input row is changed in place.
            sourceCode = (sourceCode == -1) ? 2 : sourceCode | 2;
            input.setField(RenderField.SOURCECODE, sourceCode);
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
}
