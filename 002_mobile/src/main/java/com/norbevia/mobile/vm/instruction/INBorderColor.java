/*
 * Sets the render state's border color from the first operand when exec is 1, 3 or 11, where the
 * state is cast to RenderState; other exec values do nothing. Unlike INBackColor, no operand value
 * is skipped as a default marker.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

/**
 * Sets the border color of the render state.
 */
public class INBorderColor extends INBase
{
    public INBorderColor()
    {
        super(94, "BorderColor");
    }

    @Override
    public void execute(State state, int color, int unused)
    throws CMException
    {
        switch(state.exec)
        {
            case 1:
            case 3:
            case 11:
            {
                RenderState renderState = (RenderState)state;
                renderState.setBorderColor(color);
                break;
            }
            default:
                break;
        }
    }
}
