/*
 * Instruction 116, during exec 8, calls mailtoEnd on the MailtoContextState, closing the entry
 * that opcode 115 began. With other exec values it does nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.MailtoContextState;
import com.norbevia.mobile.vm.render.State;

public class INMailtoEnd extends INBase
{
    public INMailtoEnd()
    {
        super(116, "MailToEnd");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 8:
            {
                MailtoContextState mcs = (MailtoContextState) state;
                // No operands are read, since INLookup returns 0 for opcode 116.
                mcs.mailtoEnd();
                break;
            }

            default:
                break;
        }
    }
}
