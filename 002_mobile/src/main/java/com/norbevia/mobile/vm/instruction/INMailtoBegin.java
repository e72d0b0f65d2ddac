/*
 * Instruction 115, during exec 8, calls mailtoBegin on the MailtoContextState; the matching
 * INMailtoEnd is opcode 116. It takes no operands, since INLookup returns 0 for 115.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.MailtoContextState;
import com.norbevia.mobile.vm.render.State;

public class INMailtoBegin extends INBase
{
    public INMailtoBegin()
    {
        super(115, "MailToBegin");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 8:
            {
                MailtoContextState mcs = (MailtoContextState) state;

                mcs.mailtoBegin();

                break;
            }

            default:
                break;
        }
    }
}
