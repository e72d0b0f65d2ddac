/*
 * Sets the top and bottom border colors separately through setBorderColor(side, color), with top
 * at side 0 and bottom at side 2; INBorderHorizontalColor uses 3 and 1. An operand of 300 skips
 * its side. This applies only when exec is 1, 3 or 11.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

/**
 * Sets the colors of the vertical borders; 300 leaves a side unchanged.
 */
public class INBorderVerticalColor extends INBase
{
    public INBorderVerticalColor()
    {
        super(129, "BorderVerticalColor");
    }
    @Override
    public void execute(State state, int top, int bottom)
    throws CMException
    {
        switch(state.exec)
        {
            case 1:
            case 3:
            case 11:
            {
                RenderState renderState = (RenderState)state;
                // Example: top 0x00FF00 with bottom 300 changes side 0 only and leaves side 2 as
                // it was.
                if (top != 300)
                {
                    renderState.setBorderColor(0, top);
                }
                if (bottom != 300)
                {
                    renderState.setBorderColor(2, bottom);
                }
                break;
            }
            default:
                break;
        }
    }
}
