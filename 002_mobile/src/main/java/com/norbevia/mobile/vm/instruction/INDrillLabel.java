/*
 * Instruction 110, for exec value 7, loads a string from the reader by p1 and sets it as the label
 * of the drill target held in the DrillTargetState. Other exec values do nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.State;

public class INDrillLabel extends INBase
{
    public INDrillLabel()
    {
        super(110, "DrillLabel");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 7:
            {
                DrillTargetState dts = (DrillTargetState) state;

                // This differs from INLabel, which sets the label on the current build node during
                // exec 0; here the label goes to the drill target state.
                String label = dts.reader.onReaderLoadString(p1);

                dts.setDrillTargetLabel(label);

                break;
            }

            default:
                break;
        }
    }
}
