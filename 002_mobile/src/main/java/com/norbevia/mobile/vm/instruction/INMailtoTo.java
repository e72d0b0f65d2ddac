/*
 * Instruction 117, with exec 8, loads one string by p1 through the reader and stores it via
 * setMailto on the MailtoContextState. Other exec values are ignored.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.MailtoContextState;
import com.norbevia.mobile.vm.render.State;

public class INMailtoTo extends INBase
{
    public INMailtoTo()
    {
        super(117, "MailTo");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 8:
            {
                MailtoContextState mcs = (MailtoContextState) state;

                // p1 is an int operand, per the 8 that INLookup returns for opcode 117.
                String to = mcs.reader.onReaderLoadString(p1);

                mcs.setMailto(to);

                break;
            }

            default:
                break;
        }
    }
}
