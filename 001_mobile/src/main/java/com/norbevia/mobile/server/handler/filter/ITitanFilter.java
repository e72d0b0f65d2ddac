package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;

import java.util.List;

/**
 * <p>The interface used to implement the Titan item filters.</p>
 * 
 *
 */
public interface ITitanFilter {

    /**
     * <p>This method filters the given C8.PortalItem.  Supported Types are handled immediately.</p>
     * 
     * @param the NorbeviaPortalItem to be filtered
     * @param the array to add supported types to after they have been filtered.
     *      
     * @return True if the filter handles the corresponding types, otherwise false.
     */
    public boolean filter(PortalItem input, List<PortalItem> output);
    
    /**
     * <p>This method filters the given PortalItemRow.  Supported Types are handled immediately.</p>
     * 
     * @param the PortalItemRow to be filtered
     * @param the array to add supported types to after they have been filtered.
     *      
     * @return True if the filter handles the corresponding types, otherwise false.
     */
    public boolean filter(PortalItemRow input, List<PortalItemRow> output);
    
    /**
     * <p>This method filters the given RenderRow.  Supported Types are handled immediately.</p>
     * 
     * @param the RenderRow to be filtered
     * @param the array to add supported types to after they have been filtered.
     *      
     * @return True if the filter handles the corresponding type, otherwise false.
     */
    public boolean filter(IRenderRow input, List<IRenderRow> output);
    
}
