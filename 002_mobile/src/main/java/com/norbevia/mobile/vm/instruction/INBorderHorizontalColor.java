/*
 * Sets the left and right border colors separately through setBorderColor(side, color), with left
 * at side 3 and right at side 1; INBorderVerticalColor uses 0 and 2. An operand of 300 skips its
 * side. This applies only when exec is 1, 3 or 11.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

/**
 * Sets the colors of the horizontal borders; 300 leaves a side unchanged.
 */
public class INBorderHorizontalColor extends INBase
{
    public INBorderHorizontalColor()
    {
        // The mnemonic keeps the Colour spelling used by Grammar.MNEMONIC_BORDER_HORIZONTAL_COLOR.
        super(128, "BorderHorizontalColour");
    }

    @Override
    public void execute(State state, int left, int right)
    throws CMException
    {
        switch(state.exec)
        {
            case 1:
            case 3:
            case 11:
            {
                RenderState renderState = (RenderState)state;
                // Example: left 300 with right 0xFF0000 changes only side 1 and leaves side 3 as
                // it was.
                if (left != 300)
                {
                    renderState.setBorderColor(3, left);
                }
                if (right != 300)
                {
                    renderState.setBorderColor(1, right);
                }
                break;
            }
            default:
                break;
        }
    }
}
