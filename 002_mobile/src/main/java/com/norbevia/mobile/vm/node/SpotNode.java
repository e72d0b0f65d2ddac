/*
 * Places one selectable spot as a fixed 8×8 box inside its parent, at a position stored as
 * fractions of the parent's size, and paints it only while it is selected. When the spot sits in a
 * group of type GROUPTYPE_CHART, key input goes to that group's spot key handler. Mouse input goes
 * to a SpotMouseHandler that is created on first request. The index and the four neighbour indices
 * are plain stored values that other code sets and reads; they default to -1.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.vm.IKeyHandler;
import com.norbevia.mobile.vm.IMouseHandler;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMColor;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.render.RenderState;

public class SpotNode extends Node {

    /**
     * Fractions of the parent's layout size; layout scales them by the parent's width and height
     * minus one.
     */
    private double normalizedX;
    private double normalizedY;
    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;
    /**
     * Side length of the spot box; layout centres the box by subtracting half of it (8 >> 1 = 4)
     * from the scaled position.
     */
    private static final int SPOT_CX = 8;
    private static final int SPOT_CY = 8;
    /**
     * Indices of the neighbouring spots; each is -1 until its setter is called.
     */
    private int leftSpot = -1;
    private int upSpot = -1;
    private int rightSpot = -1;
    private int downSpot = -1;

    /**
     * Created lazily by getMouseHandler and bound to the scene that getScene returns at that first
     * call.
     */
    private DefaultMouseHandler mouseHandler;

    public SpotNode(double x, double y) {
        super(5, 1048592);
        normalizedX = x;
        normalizedY = y;
    }

    /**
     * The base node state, normalized position, index and neighbour links are copied here.
     */
    public SpotNode(SpotNode node) {
        super(node);
        normalizedX = node.normalizedX;
        normalizedY = node.normalizedY;
        index = node.index;
        leftSpot = node.leftSpot;
        upSpot = node.upSpot;
        rightSpot = node.rightSpot;
        downSpot = node.downSpot;
    }

    public Node cloneNode() {
        // The copy constructor leaves mouseHandler unset, so a clone builds its own handler on its
        // first getMouseHandler call rather than sharing this one.
        return new SpotNode(this);
    }

    public String getLogLine(int format, VMRect clipRect, boolean trimmed, RenderState state) {
        StringBuffer sb = new StringBuffer();
        sb.append("spot");
        // In CSV format the "spot" tag is followed by a quote; in every other format it is
        // followed by a space, and then the base node's log line is appended.
        if (format == VM.LOGTREEFORMAT_CSV) {
            sb.append("\"");
        } else {
            sb.append(" ");
        }
        sb.append(super.getLogLine(format, clipRect, trimmed, state));

        return sb.toString();
    }

    private static final boolean DEBUG_SHOW_SPOTS = false;

    /**
     * Does nothing; the spot's size is set entirely in layout.
     */
    public void size(VMScene scene) throws CMException {
    }

    public void layout(RenderState state, int usedWidth, int usedHeight) {
        Node parent = getParent();
        if (parent == null) {
            return;
        }
        // Subtracting one lets a fraction of 1.0 land on the parent's last pixel. A parent 1 pixel
        // wide or high gives 0 and returns without any layout, as does a missing parent. For a
        // scaled position of 25, setLayout places the box at 21 with width 8.
        int parentCX = parent.getLayoutRect().cx - 1;
        int parentCY = parent.getLayoutRect().cy - 1;
        if (parentCX <= 0) {
            return;
        }
        if (parentCY <= 0) {
            return;
        }

        // we are a child of a spot table
        int spotX = CMMathHelper.multiplyIntByDouble(parentCX, normalizedX);
        int spotY = CMMathHelper.multiplyIntByDouble(parentCY, normalizedY);
        // center the spot on its normalized position
        setLayout(spotX - (SPOT_CX >> 1), spotY - (SPOT_CY >> 1), SPOT_CX, SPOT_CY, state);
    }

    public void paint(RenderState renderState) throws CMException {
        // Push and pop must stay paired, because isSelected and paintSelection read the node that
        // was pushed. An unselected spot draws nothing at all.
        renderState.pushCurrentNode(this);
        if (renderState.isSelected()) {
            paintSelection(renderState);
        }
        renderState.popCurrentNode(0);
    }

    public boolean isSelectable() {
        return true;
    }

    public void paintSelection(RenderState state) {
        // A new VMRect is used rather than the render rect's position, so the drawing starts at x
        // and y as VMRect sets them by default, while the size is taken from the render rect.
        VMRect rect = new VMRect();
        rect.cx = this.getRenderRect(state).cx;
        rect.cy = this.getRenderRect(state).cy;

        state.getPainter().setColor(VMColor.DEFAULT_BACK_COLOR);
        state.getPainter().drawRect(rect.x, rect.y, rect.cx, rect.cy);
        // Three passes, one per colour: an outer outline in the default back colour, then after
        // inflateRect(-1, -1) an outline in the selection border colour, then after another
        // inflateRect(-1, -1) a fill in the selection fill colour.
        rect.inflateRect(-1, -1);
        state.getPainter().setColor(VMColor.SELECTION_BORDER_COLOR);
        state.getPainter().drawRect(rect.x, rect.y, rect.cx, rect.cy);
        state.getPainter().setColor(VMColor.SELECTION_FILL_COLOR);
        rect.inflateRect(-1, -1);
        state.getPainter().fillRect(rect.x, rect.y, rect.cx, rect.cy);
    }

    /**
     * Inside a spot table (group type GROUPTYPE_CHART) keys are handled by the table's spot handler so arrows
     * move between spots.
     */
    public IKeyHandler getKeyHandler() {
        if (getParent() != null && getParent().getType() == TYPE_GROUP) {
            GroupNode spotTable = (GroupNode) getParent();
            if (spotTable.getGroupType() == GroupNode.GROUPTYPE_CHART) {
                return spotTable.getSpotKeyHandler();
            }
        }

        return super.getKeyHandler();
    }

    public IMouseHandler getMouseHandler() {
        // The handler is cached, so later changes to getScene do not reach it.
        if (mouseHandler == null) {
            mouseHandler = new SpotMouseHandler(getScene());
        }
        return mouseHandler;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setLeftSpot(int left) {
        leftSpot = left;
    }

    public int getLeftSpot() {
        return leftSpot;
    }

    public void setUpSpot(int up) {
        upSpot = up;
    }

    public int getUpSpot() {
        return upSpot;
    }

    public void setRightSpot(int right) {
        rightSpot = right;
    }

    public int getRightSpot() {
        return rightSpot;
    }

    public void setDownSpot(int down) {
        downSpot = down;
    }

    public int getDownSpot() {
        return downSpot;
    }

}//end class SpotNode
