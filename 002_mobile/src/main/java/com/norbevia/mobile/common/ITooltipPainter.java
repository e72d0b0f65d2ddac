/*
 * Extends text sizing with painting lines of tooltip text into given bounds and erasing those
 * bounds.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VMRect;

public interface ITooltipPainter extends ITextSizer
{
    public void paintTooltip(Object gCxt, VMRect bounds, String[] text);
    public void eraseTooltip(Object gCxt, VMRect bounds);
}
