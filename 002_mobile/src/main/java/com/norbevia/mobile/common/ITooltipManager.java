/*
 * Declares a single call that shows a tooltip's text.
 */
package com.norbevia.mobile.common;

public interface ITooltipManager
{
    public void showTooltip(String text);
}
