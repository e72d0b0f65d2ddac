/*
 * Callback that receives a source and a parameter on selection; EMPTY is a listener whose calls do
 * nothing.
 */
package com.norbevia.mobile.common;

public interface ISelectListener
{
    public static ISelectListener EMPTY = new ISelectListener()
    {
        public void selected(Object source, Object param) { }
    };

    public void selected(Object source, Object param);
}
