/*
 * Instruction 119, when exec is 8, loads a string from the reader by p1 and stores it with
 * setBccto on the MailtoContextState. Other exec values are ignored.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.MailtoContextState;
import com.norbevia.mobile.vm.render.State;

public class INMailtoBCC extends INBase
{
    public INMailtoBCC()
    {
        super(119, "MailToBCC");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 8:
            {
                MailtoContextState mcs = (MailtoContextState) state;

                // Opcode 119 has the P1INT flag (8) in INLookup, so p1 is a full int.
                String bcc = mcs.reader.onReaderLoadString(p1);

                mcs.setBccto(bcc);

                break;
            }

            default:
                break;
        }
    }
}
