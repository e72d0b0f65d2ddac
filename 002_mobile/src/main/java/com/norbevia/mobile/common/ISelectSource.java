/*
 * Declares a setter through which an object is given an ISelectListener.
 */
package com.norbevia.mobile.common;

public interface ISelectSource
{
    public void setSelectListener(ISelectListener selectListener);
}
