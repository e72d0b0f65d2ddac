/*
 * Keeps the elements of an array that a platform target accepts, and returns them in input order
 * in a new array. The platform string picks the target once, at construction. The browsing and
 * hidden flags stored beside it are passed only on the portal item path; the row overloads call
 * the one-argument accepts, so the flags do not affect them. Portal items are gathered in a list,
 * while rows are counted first and then copied into an array of exactly that size.
 */
package com.norbevia.mobile.server.handler.filter;

import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;

import java.util.ArrayList;
import java.util.List;

public class ItemFilter implements IItemFilter {
    
    /**
     * Set by setPlatform from each constructor, and never null afterwards because the final branch
     * always assigns a target.
     */
    protected ITarget platform;
    protected boolean forBrowsing;
    protected boolean showHiddenObjects;
    
    /**
     * Browsing mode keeps folders; hidden items are dropped.
     */
    public ItemFilter(String platformParam) {
        setPlatform(platformParam);
        forBrowsing = true;
        showHiddenObjects = false;
    }
    
    public ItemFilter(String platformParam, boolean bForBrowsing,
            boolean bShowHiddenObjects) {
        setPlatform(platformParam);
        forBrowsing = bForBrowsing;
        showHiddenObjects = bShowHiddenObjects;
    }
    
    /**
     * "IOS" and "RIM" map to their own targets, and any other value falls back to WebappTarget.
     */
    protected void setPlatform(String platformParam) {
        if(CMStringHelper.compareStrings(platformParam, "IOS") == 0) {
            platform = new IOSTarget();
        } else if (CMStringHelper.compareStrings(platformParam, "RIM") == 0) {
            platform = new RIMTarget();
        } else {
            platform = new WebappTarget();
        }
    }

    @Override
    public PortalItem[] applyCopy(PortalItem[] input) {
        List<PortalItem> result = new ArrayList<PortalItem>();
        for (PortalItem i : input) {
            if (platform.accepts(i, forBrowsing,showHiddenObjects)) { 
                result.add(i);
            }
        }
        return result.toArray(new PortalItem[result.size()]);
    }
    
    private int count(PortalItem[] input) {
        int result = 0;
        
        if (input == null) {
            return result;
        }
        
        for (int index = 0; index < input.length; index++) {
            if (platform.accepts(input[index], forBrowsing,showHiddenObjects)) { 
                result++;
            }
        }
        return result;
    }

    @Override
    public PortalItemRow[] applyCopy(PortalItemRow[] input) {
       int iterator = 0;
       // count runs the same one-argument accepts as the copy loop, and the two passes must keep
       // the same test or the loop would overrun the array or leave null slots. For example, with
       // IOSTarget, three rows with one null give length 2, filled at indexes 0 and 1.
       PortalItemRow[] result = new PortalItemRow[count(input)];
       for (int index = 0; index < input.length; index++) {
           if (platform.accepts(input[index])) {
               result[iterator++] = input[index];
           }
       }
       return result;
    }
    
    /**
     * Returns 0 for a null array.
     */
    private int count(PortalItemRow[] input) {
        int result = 0;
        
        if (input == null)
            return result;
        
        for (int index = 0; index < input.length; index++) {
            if (platform.accepts(input[index])) { 
                result++;
            }
        }
        return result;
    }

    @Override
    public IRenderRow[] applyCopy(IRenderRow[] input) {
        int iterator = 0;
        // Uses the same count-then-copy scheme as the portal row overload, so count and this loop
        // must stay in step.
        IRenderRow[] result = new IRenderRow[count(input)];
        for (int index = 0; index < input.length; index++) {
            if (platform.accepts(input[index])) {
                result[iterator++] = input[index];
            }
        }
        return result;
    }
    
    private int count(IRenderRow[] input) {
        int result = 0;
        
        if (input == null)
            return result;
        
        for (int index = 0; index < input.length; index++) {
            if (platform.accepts(input[index])) { 
                result++;
            }
        }
        return result;
    }

}
