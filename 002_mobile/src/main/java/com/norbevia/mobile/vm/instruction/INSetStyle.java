/*
 * Clears style flags on the current node, one flag per bit of p1, so that a single instruction can
 * clear several flags at once.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.State;

public class INSetStyle extends INBase {
    public INSetStyle() {
        super(92, "SetStyle");
    }

    /**
     * Only exec state 0 acts, and p2 is not read. Each set bit calls setStyle with false. For
     * example, p1 = 0x41 clears STYLE_SELECT_OBJECT and STYLE_DRILL_DOWN and leaves the other
     * flags as they were. Bits above 0x40 have no effect.
     */
    public void execute(State state, int p1, int p2) throws CMException {
        switch (state.exec) {

        case 0:
            Node node = state.getCurrentNode();

            // each bit of p1 selects one style flag
            if ((p1 & 1) != 0)
                node.setStyle(Node.STYLE_SELECT_OBJECT, false);

            if ((p1 & 2) != 0)
                node.setStyle(Node.STYLE_SELECT_PAGE, false);

            if ((p1 & 4) != 0)
                node.setStyle(Node.STYLE_TABLE_LAYOUT, false);
            
            if ((p1 & 8) != 0)
                node.setStyle(Node.STYLE_DRILL_THROUGH, false);
            
            // Unlike the other bits, the mailto flag goes through the static setStyle_AllAncestors
            // helper, which receives the node rather than being called on it.
            if ((p1 & 0x10) != 0)
                Node.setStyle_AllAncestors(node, Node.STYLE_MAILTO, false);
            
            if ((p1 & 0x20) != 0)
                node.setStyle(Node.STYLE_DRILL_UP, false);
            
            if ((p1 & 0x40) != 0)
                node.setStyle(Node.STYLE_DRILL_DOWN, false);
            
           
            break;

        default:
            // ignore any other state
        }
    }
}
