/*
 * Instruction 95 sets the flow of a RenderState while exec is 3 or 11, and ignores other exec
 * values. Only 0 and 1 are accepted in p1; anything else is logged and dropped without throwing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

public class INFlow extends INBase
{
    /**
     * Passed to VM.log so that its log lines name this class.
     */
    private static Class CLASS = INFlow.class;

    public INFlow()
    {
        super(95, "Flow");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 3:
            case 11:
            {
                RenderState rs = (RenderState) state;

                // Example: p1 = 1 reaches setFlow(1). p1 = 2 falls to the default case, logs
                // "invalid flow: 2" at level 3, and setFlow is not called. INLookup reads this
                // operand as P1BYTE (2).
                switch (p1)
                {
                    case 0:
                    case 1:
                    {
                        rs.setFlow(p1);
                        break;
                    }
                    default:
                    {
                        VM.log(CLASS, 3, "invalid flow: " + p1);
                        break;
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }
}
