/*
 * Instruction 85 sets the font on a RenderState while exec is 1, 2, 3 or 11. It accepts p1 values
 * 0 through 5 and 7. Any other value, including 6, is logged at level 3 and setFont is not called.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

public class INFont extends INBase
{
    private static Class CLASS = INFont.class;

    public INFont()
    {
        super(85, "Font");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 1:
            case 2:
            case 3:
            case 11:
            {
                // All four exec values share this branch, so each of them must come with a
                // RenderState for the cast to succeed.
                RenderState rs = (RenderState) state;

                // Example: p1 = 4 calls setFont(4). p1 = 6 is not listed, so it takes the default
                // branch and logs "invalid font: 6" without throwing. INLookup reads this operand
                // as P1INT (8).
                switch (p1)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    {
                        rs.setFont(p1);
                        break;
                    }
                    default:
                    {
                        VM.log(CLASS, 3, "invalid font: " + p1);
                        break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }
}
