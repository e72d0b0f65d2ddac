/*
 * Measures text against an untyped context object, either as a VMPoint or as separate width and
 * height values.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VMPoint;

public interface ITextSizer
{
    public VMPoint measureText(Object gCxt, String text);
    public int getWidth(Object fmCxt, String text);
    public int getHeight(Object fmCxt, String text);
}
