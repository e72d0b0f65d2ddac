/*
 * Instruction 120, when exec is 8, loads two strings through the reader, the subject from p1 and
 * the body from p2, and sets both together on the MailtoContextState.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.MailtoContextState;
import com.norbevia.mobile.vm.render.State;

public class INMailtoSubBody extends INBase
{
    public INMailtoSubBody()
    {
        super(120, "MailToSubBody");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 8:
            {
                MailtoContextState mcs = (MailtoContextState) state;

                // Both operands are ints, since INLookup returns 136 (P1INT plus P2INT) for opcode
                // 120. Swapping p1 and p2 would swap the subject and the body.
                String subject = mcs.reader.onReaderLoadString(p1);
                String body = mcs.reader.onReaderLoadString(p2);

                mcs.setSubjectBody(subject, body);

                break;
            }

            default:
                break;
        }
    }
}
