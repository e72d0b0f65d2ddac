package com.norbevia.mobile.vm;

import com.norbevia.mobile.vm.render.RenderState;

/**
 * The visibility interface used by the scene to retrieve information about
 * visibility of a node.
 * 
 * 
 */
public interface INodeVisibility
{
    /** The node's left side is visible */
    public static final int VISIBLE_LEFT   = 0x01;
    /** The node's top side is visible */
    public static final int VISIBLE_TOP    = 0x02;
    /** The node's right side is visible */
    public static final int VISIBLE_RIGHT  = 0x04;

    /** The node's bottom side is visible */
    public static final int VISIBLE_BOTTOM = 0x08;

    /** The node is not visible at all */
    public static final int VISIBLE_NONE   = 0x00;

    /** The node's content is fully visible */
    public static final int VISIBLE_FULL   = 0x0F;

    /** Returns the visibility flags of the given node */
    public int getVisibleSides(Node n);

    /** boolean return depending on the node being completely visible or not. */
    public boolean isVisible(Node n, RenderState rs);

    /**
     * Ensures the node is visible on the display.
     * 
     * @param n
     *            is the node we want to ensure the visibility.
     * @param fully
     *            if true, and the node is bigger than screen, would
     *            scroll to show the area close to the node anchor position,
     *            otherwise show the entire node.
     * @param margins is the reserved area from the VisualRect border to derive
     *            calculate the visible viewport of the node.
     * @param showAnimation when true, displays an animation to reach
     *        the desired target if any scrolling is required.
     */
    public boolean ensureNodeVisible(Node n, boolean fully, int margins, boolean showAnimation);
}
