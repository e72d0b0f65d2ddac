/*
 * When exec is 3 or 11, packs the operand into a four-byte array with CMBitHelper.writeInt and
 * passes it to setBorderDisplay. Unlike the border color instructions, exec 1 is not handled and
 * leaves the state unchanged.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMBitHelper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

/**
 * Sets which borders are displayed, packed as four bytes in the parameter.
 */
public class INBorderDisplay extends INBase
{
    public INBorderDisplay()
    {
        super(114, "BorderDisplay");
    }

    @Override
    public void execute(State state, int value, int unused1)
    throws CMException
    {
        switch(state.exec)
        {
            case 3:
            case 11:
            {
                RenderState renderState = (RenderState)state;
                // An operand of zero skips the update, so earlier border display settings remain.
                // A new array is created on each call that does update.
                if (value != 0)
                {
                    byte[] data = new byte[4];
                    CMBitHelper.writeInt(value, data, 0);
                    renderState.setBorderDisplay(data);
                }
                break;
            }
            default:
                break;
        }
    }
}
