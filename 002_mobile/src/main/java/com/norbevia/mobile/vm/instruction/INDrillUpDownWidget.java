/*
 * Instruction 122 records the number p1 on whichever drill state is running, chosen by exec value:
 * 6 goes to DrillContextState, 7 to DrillTargetState and 9 to DrillUpDownState. Any other exec
 * value is ignored. Unlike the string instructions, p1 is used directly as a number and not passed
 * to the reader.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillContextState;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.DrillUpDownState;
import com.norbevia.mobile.vm.render.State;

public class INDrillUpDownWidget extends INBase
{
    public INDrillUpDownWidget()
    {
        super(122, "DrillWidget");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        // Each case casts to a different State subclass, so each exec value must arrive on its
        // matching state type, or the cast throws ClassCastException.
        switch (state.exec)
        {
            case 6:
            {
                DrillContextState dcs = (DrillContextState) state;

                dcs.setWidgetID(p1);

                break;
            }

            case 7:
            {
                DrillTargetState dts = (DrillTargetState) state;

                dts.setWidgetID(p1);

                break;
            }

            case 9:
            {
                DrillUpDownState duds = (DrillUpDownState) state;

                // For exec 9 the value goes through setDrillUpDownWidget rather than setWidgetID.
                duds.setDrillUpDownWidget(p1);

                break;
            }

            default:
                break;
        }
    }
}
