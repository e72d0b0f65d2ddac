/*
 * Routes each element to the first ITitanFilter whose filter returns true, and keeps whatever that
 * filter adds to the result. Types 56 and 57 are kept. Regular report types are dropped for portal
 * items and portal rows, but kept for render rows, with their SOURCECODE field changed in place.
 * Every other non-null element is kept by the default filter, and null elements are rejected by
 * all four filters and so dropped.
 */
package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Item filter that routes each item to the first ITitanFilter
 * that handles its supportedItemType.</p>
 * 
 *
 */
public class TitanItemFilter implements IItemFilter {
    
    private List<ITitanFilter> titanFilters;
    
    /**
     * Order matters: report types must be claimed before TitanDefaultFilter, which accepts
     * anything that is not a report type.
     */
    public TitanItemFilter () {
        titanFilters = new ArrayList<ITitanFilter>();
        titanFilters.add(new TitanCWFilter());
        titanFilters.add(new TitanARFilter());
        titanFilters.add(new TitanReportFilter());
        titanFilters.add(new TitanDefaultFilter());
    }
    
    @Override
    public PortalItem[] applyCopy(PortalItem[] input) {
        List<C8.PortalItem> result = new ArrayList<C8.PortalItem>();
        for (PortalItem i : input) {
            for(ITitanFilter policy : titanFilters) {
                if(policy.filter(i, result)) {
                    break;
                }
            }
        }
        return result.toArray(new PortalItem[result.size()]);
    }
    
    @Override
    public PortalItemRow[] applyCopy(PortalItemRow[] input) {
        List<PortalItemRow> result = new ArrayList<PortalItemRow>();
        for (PortalItemRow i : input) {
            for(ITitanFilter policy : titanFilters) {
                if(policy.filter(i, result)) {
                    break;
                }
            }
        }
        return result.toArray(new PortalItemRow[result.size()]);
    }

    @Override
    public IRenderRow[] applyCopy(IRenderRow[] input) {
        List<IRenderRow> result = new ArrayList<IRenderRow>();
        for (IRenderRow i : input) {
            // For a render row with a regular report type, TitanReportFilter turns source code -1
            // into 2 and otherwise ORs in 2, so 1 becomes 3; this changes the caller's row object.
            for(ITitanFilter policy : titanFilters) {
                if(policy.filter(i, result)) {
                    break;
                }
            }
        }
        return result.toArray(new IRenderRow[result.size()]);
    }

}
