/*
 * Filters that return a new array of the elements they keep from a portal item, portal row or
 * render row array.
 */
package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;

public interface IItemFilter {
    public PortalItem[] applyCopy(PortalItem[] input);
    public PortalItemRow[] applyCopy(PortalItemRow[] input);
    public IRenderRow[] applyCopy(IRenderRow[] input);
}
