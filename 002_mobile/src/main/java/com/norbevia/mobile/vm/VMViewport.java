/*
 * Tracks how a canvas is scrolled under a fixed-size viewport. The offsets x and y are 0 or
 * negative and are added to logical coordinates to get physical ones. scrollTo clamps a requested
 * offset so the canvas never leaves a gap inside the viewport, and both size setters re-run it
 * with the current offset so a resize keeps the offset in range. ensureRectVisible shifts the
 * offsets to bring a logical rectangle into view, with an optional snap to the canvas edges. The
 * conversion methods apply the current offsets.
 */
package com.norbevia.mobile.vm;

public class VMViewport {

    //
    // fields
    //
    public int x;
    /**
     * Public offsets added to logical coordinates. After scrollTo they lie between viewport size
     * minus canvas size and 0. Direct writes and ensureRectVisible bypass that clamp.
     */
    public int y;

    /**
     * Distance from a canvas edge within which ensureRectVisible snaps the offset to that edge.
     */
    private static final int SNAP_WIDTH = 5; 
    private static final int SNAP_HEIGHT = 5; 

    private int cxViewport;	
    private int cyViewport;	
    private int cxCanvas;
    private int cyCanvas;

    //
    // section: lifetime
    //
    public VMViewport(int cxViewport, int cyViewport, int cxCanvas, int cyCanvas) {
        this.x = 0;
        this.y = 0;
        this.cxViewport = cxViewport;	
        this.cyViewport = cyViewport;	
        this.cxCanvas = cxCanvas;	
        this.cyCanvas = cyCanvas;	
    }

    public VMViewport(VMViewport base) {
        this.x = base.x;
        this.y = base.y;
        this.cxViewport = base.cxViewport;	
        this.cyViewport = base.cyViewport;	
        this.cxCanvas = base.cxCanvas;	
        this.cyCanvas = base.cyCanvas;	
    }

    //
    // section: viewport
    //
    public int getScrollX() {
        return x;
    }

    public int getScrollY() {
        return y;
    }

    public int getViewportWidth() {
        return cxViewport;
    }

    public int getViewportHeight() {
        return cyViewport;
    }

    public VMRect getViewportRect() {
        // The viewport expressed in logical coordinates. For example, x = -40 gives a rectangle
        // starting at logical 40.
        return new VMRect(-x, -y, cxViewport, cyViewport);
    }

    public void setViewportSize(int cx, int cy) {
        cxViewport = cx;
        cyViewport = cy;

        // recalculate
        scrollTo(x, y);
    }


    //
    // section: canvas
    // 
    public int getCanvasWidth() {
        return cxCanvas;
    }

    public int getCanvasHeight() {
        return cyCanvas;
    }

    public VMRect getCanvasRect() {
        return new VMRect(0, 0, cxCanvas, cyCanvas);
    }

    public void setCanvasSize(int cx, int cy) {
        cxCanvas = cx;
        cyCanvas = cy;

        // recalculate
        scrollTo(x, y);
    }

    //
    // section: scrolling
    //
    public boolean isScrollable() {
        
    	return (cxCanvas > cxViewport || cyCanvas > cyViewport);
    }

    public boolean isScrollableX() {
        return cxCanvas > cxViewport;
    }

    public boolean isScrollableY() {
        return cyCanvas > cyViewport;
    }

    /**
     * Example: with canvas 500 and viewport 200 the valid x range is -300..0, so xNew 10 becomes 0
     * and -350 becomes -300. An axis whose canvas is not larger than the viewport is forced to 0.
     * Returns true only when x or y actually changed.
     */
    public boolean scrollTo(int xNew, int yNew) {

        // fix-up scroll position
        //
        if (cxCanvas > cxViewport) {

            // valid range
            int xoffsetMin = cxViewport - cxCanvas;

            if (xNew > 0) {
                xNew = 0;
            }
            else if (xNew < xoffsetMin) {
                xNew = xoffsetMin;
            }
        }
        else {
            xNew = 0;
        }

        if (cyCanvas > cyViewport) {

            // valid range
            int yoffsetMin = cyViewport - cyCanvas;

            if (yNew > 0) {
                yNew = 0;
            }
            else if (yNew < yoffsetMin) {
                yNew = yoffsetMin;
            }
        }
        else {
            yNew = 0;
        }

        // update
        //
        boolean ret = false;

        if (this.x != xNew) {

            ret = true;
            this.x = xNew;
        }
        if (this.y != yNew) {

            ret = true;
            this.y = yNew;
        }

        return ret;
    }

    public boolean ensureRectVisible(VMRect rectLogical, int order, boolean enableSnap) {
        int xOld = x;
        int yOld = y;

        int iStart, iEnd, iInc;

        // compute iterator
        //
        if (order < 0) {

            //reverse order
            iInc = -1;
            iEnd = -1;
            iStart = 1;
        }
        else {

            // forward order
            iInc = 1;
            iEnd = 2;
            iStart = 0;
        }

        // horizontal
        if (cxCanvas > cxViewport) {

            boolean snapX = false;

            for (int i = iStart; i != iEnd; i += iInc) {

                switch (i) {

                    case 0: {
                        // check offset from right
                        int test = logicalToPhysicalX(rectLogical.x + rectLogical.cx);
                        if (test >= cxViewport) {
                            x -= test - cxViewport;
                            snapX = enableSnap;
                        }
                        break;
                    }

                    case 1: {
                        // check offset from left
                        int test = logicalToPhysicalX(rectLogical.x);
                        if (test < 0) {
                            x -= test;
                            snapX = enableSnap;
                        }
                        break;
                    }

                    default:
                        break;
                }
            }

            // After a shift, a rectangle ending within SNAP_WIDTH of the canvas's right edge sets
            // x to cxViewport - cxCanvas - 1 (for example, -301 for viewport 200 and canvas 500).
            // One starting within SNAP_WIDTH of the left edge sets x to 0; this check runs second,
            // so it wins when both apply.
            if (snapX) {

                // check that we are close enough to the right to force exact fit
                int right = rectLogical.x + rectLogical.cx - 1; 
                if (right + SNAP_WIDTH > cxCanvas) {
                    x = (cxViewport - cxCanvas) - 1;
                }

                // check that we are close enough to the left to force exact fit
                if (rectLogical.x < SNAP_WIDTH) {
                    x = 0;
                }
            }
        }

        // vertical
        if (cyCanvas > cyViewport) {

            boolean snapY = false;

            for (int i = iStart; i != iEnd; i += iInc) {

                switch (i) {

                    case 0: {
                        // check offset from bottom
                        int test = logicalToPhysicalY(rectLogical.y + rectLogical.cy);
                        if (test >= cyViewport) {
                            y -= test - cyViewport;
                            snapY = enableSnap;
                        }
                        break;
                    }

                    case 1: {
                        // check offset from top
                        int test = logicalToPhysicalY(rectLogical.y);
                        if (test < 0) {
                            y -= test;
                            snapY = enableSnap;
                        }
                        break;
                    }

                    default:
                        break;
                }
            }

            // The same snapping as horizontal, applied to the top and bottom edges with
            // SNAP_HEIGHT.
            if (snapY) {

                // check that we are close enough to the bottom to force exact fit
                int bottom = rectLogical.y + rectLogical.cy - 1;
                if (bottom + SNAP_HEIGHT > cyCanvas) {
                    y = (cyViewport - cyCanvas) - 1;	
                }

                // check that we are close enough to the top to force exact fit
                if (rectLogical.y < SNAP_HEIGHT) {
                    y = 0;
                }
            }
        }

        // True when either offset moved, so the caller knows whether a repaint or scroll update is
        // needed.
        if (x != xOld || y != yOld) {
            return true;
        }
        else {
            return false;
        }
    }


    //
    // section: coordinate conversion
    //
    public int logicalToPhysicalX(int xLogical) {
        // Example: with x = -30, logical 180 maps to physical 150. The physicalToLogical methods
        // subtract the same offset to invert this.
        return xLogical + x;
    }


    public int physicalToLogicalX(int xPhysical) {
        return xPhysical - x;		
    }

    public int logicalToPhysicalY(int yLogical) {
        return yLogical + y;
    }


    public int physicalToLogicalY(int yPhysical) {
        return yPhysical - y;		
    }

    public VMPoint logicalToPhysical(VMPoint ptLogical) {
        // Builds a new point and leaves the argument unchanged. The rectangle overload below
        // likewise shifts only the position and keeps the size.
        VMPoint ptPhysical = new VMPoint(ptLogical.x + x, ptLogical.y + y);
        return ptPhysical;
    }

    public VMRect logicalToPhysical(VMRect rectLogical) {
        VMRect rectPhysical = new VMRect(rectLogical.x + x,
                                         rectLogical.y + y,
                                         rectLogical.cx,
                                         rectLogical.cy);
        return rectPhysical;
    }
}
