/*
 * Runs a fixed chain of item filters, feeding each stage's output array to the next, so an element
 * survives only if every filter keeps it. Both factories put a platform ItemFilter first. They
 * append a TitanItemFilter only when the configuration's getMobileEnableC11RegularReportsFlag is
 * false. The constructor is private, so instances come only from the factories, and the chain does
 * not change after they return.
 */
package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;

import java.util.ArrayList;
import java.util.List;

public class ItemFilters implements IItemFilter {
    
    /**
     * Applied in insertion order, so the Titan filter sees only elements the platform filter
     * already accepted.
     */
    private List<IItemFilter> filters;

    private ItemFilters() {
        this.filters = new ArrayList<IItemFilter>();
    }

    private void addFilter(IItemFilter filter) {
        filters.add(filter);
    }

    /**
     * Uses ItemFilter's default flags: browsing on and hidden items dropped.
     */
    public static IItemFilter getItemFilters(String platformParam, IC8Configuration c8Configuration) {
        ItemFilters filters = new ItemFilters();
        filters.addFilter(new ItemFilter(platformParam));
        if ( ! c8Configuration.getMobileEnableC11RegularReportsFlag()) {
            filters.addFilter(new TitanItemFilter());
        }
        return filters;
    }
    
    public static IItemFilter getItemFilters(String platformParam, boolean bForBrowsing, boolean bShowHiddenObjects, IC8Configuration c8Configuration) {
        ItemFilters filters = new ItemFilters();
        filters.addFilter(new ItemFilter(platformParam, bForBrowsing, bShowHiddenObjects));
        if ( ! c8Configuration.getMobileEnableC11RegularReportsFlag()) {
            filters.addFilter(new TitanItemFilter());
        }
        return filters;
    }
    
    @Override
    public PortalItem[] applyCopy(PortalItem[] input) {
        // Reassigning input hands each stage's result to the next stage.
        for(IItemFilter filter : filters) {
            input = filter.applyCopy(input);
        }
        return input;
    }

    @Override
    public PortalItemRow[] applyCopy(PortalItemRow[] input) {
        for(IItemFilter filter : filters) {
            input = filter.applyCopy(input);
        }
        return input;
    }

    @Override
    public IRenderRow[] applyCopy(IRenderRow[] input) {
        for(IItemFilter filter : filters) {
            input = filter.applyCopy(input);
        }
        return input;
    }
}
