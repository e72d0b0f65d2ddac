/*
 * Draws into a rectangle of an SWT GC and reports its size.
 */
package com.norbevia.mobile.standardedition;

import org.eclipse.swt.graphics.GC;

public interface ISESwtDrawable
{
    public void draw(GC gc, int x, int y, int width, int height);

    public int getWidth();

    public int getHeight();

}
