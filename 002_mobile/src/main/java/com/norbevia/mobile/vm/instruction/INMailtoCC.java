/*
 * Instruction 118, with exec 8, reads one string through the reader using p1 and stores it with
 * setCCto on the MailtoContextState. Any other exec value leaves the state alone.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.MailtoContextState;
import com.norbevia.mobile.vm.render.State;

public class INMailtoCC extends INBase
{
    public INMailtoCC()
    {
        super(118, "MailToCC");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 8:
            {
                MailtoContextState mcs = (MailtoContextState) state;

                // p1 is read as an int, per the 8 that INLookup returns for opcode 118.
                String cc = mcs.reader.onReaderLoadString(p1);

                mcs.setCCto(cc);

                break;
            }

            default:
                break;
        }
    }
}
