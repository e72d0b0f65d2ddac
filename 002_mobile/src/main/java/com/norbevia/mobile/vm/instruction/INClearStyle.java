/*
 * When exec is 0, clears styles on the state's current node, with one Node style constant per
 * operand bit: 1 select object, 2 select page, 4 table layout, 8 drill through, 0x10 mailto, 0x20
 * drill up and 0x40 drill down. Bits above 0x40 are ignored, and an operand of 0 clears nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.State;

/**
 * Clears styles of the current node; each bit of the parameter selects one style.
 */
public class INClearStyle extends INBase
{
    public INClearStyle()
    {
        super(93, "ClearStyle");
    }

    @Override
    public void execute(State state, int style, int unused1)
    throws CMException
    {
        switch(state.exec)
        {
            case 0:
            {
                // getCurrentNode is called on State itself, so no BuildState cast is needed here.
                Node node = state.getCurrentNode();
                // Each bit is tested on its own, so 0x09 clears both STYLE_SELECT_OBJECT and
                // STYLE_DRILL_THROUGH in a single instruction, and 0x7F clears all seven.
                if ((style & 1) != 0)
                {
                    node.clearStyle(Node.STYLE_SELECT_OBJECT, false);
                }
                if ((style & 2) != 0)
                {
                    node.clearStyle(Node.STYLE_SELECT_PAGE, false);
                }
                if ((style & 4) != 0)
                {
                    node.clearStyle(Node.STYLE_TABLE_LAYOUT, false);
                }
                if ((style & 8) != 0)
                {
                    node.clearStyle(Node.STYLE_DRILL_THROUGH, false);
                }
                if ((style & 0x10) != 0)
                {
                    node.clearStyle(Node.STYLE_MAILTO, false);
                }
                if ((style & 0x20) != 0)
                {
                    node.clearStyle(Node.STYLE_DRILL_UP, false);
                }
                if ((style & 0x40) != 0)
                {
                    node.clearStyle(Node.STYLE_DRILL_DOWN, false);
                }
                break;
            }
            default:
                break;
        }
    }
}
