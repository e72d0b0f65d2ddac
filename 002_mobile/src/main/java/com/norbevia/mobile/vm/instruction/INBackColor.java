package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

/**
 * Sets the background color of the render state.
 */
public class INBackColor extends INBase
{
    public INBackColor()
    {
        // Opcode 87; this mnemonic must equal Grammar.MNEMONIC_BACK_COLOR.
        super(87, "BackColor");
    }

    @Override
    public void execute(State state, int back, int unused1)
    throws CMException
    {
        // Only exec modes 1, 3 and 11 apply the color; others ignore the instruction.
        switch(state.exec)
        {
            case 1:
            case 3:
            case 11:
            {
                RenderState renderState = (RenderState)state;
                // 0x0F000000 marks the default color and leaves the state unchanged
                if(back != 251658240)
                {
                    renderState.setBackColor(back);
                }
                break;
            }
            default:
                break;
        }
    }
}
