package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow.RenderField;

import java.util.List;

/**
 * <p>Filter that lets every item through that is not a report.</p>
 * 
 *
 */
public class TitanDefaultFilter implements ITitanFilter {

    /*
     * <p>Checks to see if the supportedItemType is a report type.</p>
     * <p>Reports are:
     *      Active Report, Norbevia Workspace, Regular Report
     * </p>
     * 
     * @param The supportedItemType to check.
     * 
     * @return true if the type is one of the report types, false otherwise.
     */
    private boolean isReport(int supportedItemType) {
        // Report types are 57, 56 and the regular report set in TitanReportFilter.
        return TitanARFilter.isARReport(supportedItemType)
                || TitanCWFilter.isCWReport(supportedItemType)
                || TitanReportFilter.isRegularReport(supportedItemType);
    }
    
    @Override
    public boolean filter(PortalItem input, List<PortalItem> output) {
        // Claims and keeps every non-null item that is not a report. Placed last in the chain, it
        // catches everything the others decline.
        if(input != null && !isReport(input.getSupportedItemType())) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean filter(PortalItemRow input, List<PortalItemRow> output) {
        if(input != null && !isReport(input.getPortalItemType())) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean filter(IRenderRow input, List<IRenderRow> output) {
        if(input != null && !isReport(input.getIntField(RenderField.PORTALITEM_TYPE))) {
            output.add(input);
            return true;
        } else {
            return false;
        }
    }
    
}
