/*
 * Tracks the state of each node while a scene tree is walked for sizing, layout or painting. Each
 * pushCurrentNode takes a RenderContext from a pool and seeds it from the parent's context. It
 * then shifts the painter by the node's render offset and may push an absolute clip.
 * popCurrentNode runs the end hook for the current pass, undoes the offset and clip, and returns
 * the context to the pool. The font, color, flow, border, extent and flag accessors all act on the
 * context on top of the stack, so they only work between a push and its matching pop, and pushes
 * and pops must nest exactly.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMColor;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;

import java.util.Stack;

public class RenderState extends State
{
    private static final Class CLASS = RenderState.class;

    /**
     * Bit flags kept in RenderContext.flags. The ANCESTOR bits pass down to every descendant
     * pushed below a selected or tagged node, while the plain bits mark only that node.
     */
    private static final int FLAG_SELECTED          = 1<<0;
    private static final int FLAG_TAGGED            = 1<<1;
    private static final int FLAG_ANCESTOR_SELECTED = 1<<2;
    private static final int FLAG_ANCESTOR_TAGGED   = 1<<3;
    private static final int FLAG_CLIPPED           = 1<<4;
    
    public static final int RENDERTYPE_LAYOUT       = 1;
    public static final int RENDERTYPE_SIZE         = 2;
    public static final int RENDERTYPE_PAINT        = 3;
    public static final int RENDERTYPE_ZOOM_PAINT   = 4;
    
    /**
     * Measured at construction to give sampleTextSize, which in turn scales table cell widths
     * through widthConversion.
     */
    public static final String TEXT_SAMPLE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$. ";
    /**
     * Multiplier from the sample text width to widthConversion; for example, a measured sample
     * width of 500 gives 500 * 0.0028 = 1.4.
     */
    public static final double WIDTH_CONVERSION_CORRECTION = 0.0028;
    
    public IVMPainter painter;
    
    /**
     * Drawing position relative to the current node. It is reset to 0,0 on each push and set to
     * the popped node's layout bottom-right corner on each pop.
     */
    private VMPoint currentPoint;
    /**
     * Holds one RenderContext per open node. Its pop hands the context back to renderContextPool,
     * which clears it, so a popped context must not be read afterwards.
     */
    private Stack renderContextStack;
    private RenderContextPool renderContextPool = new RenderContextPool();
    /**
     * Absolute clip rectangles, one for each open node that was pushed with a clip rect; the top
     * entry is the clip in force.
     */
    private Stack clipStack;
    private boolean isPaintSelection;
    /**
     * Raw table cell width set through setWidth; getWidth scales it by widthConversion.
     */
    private int width;
    private double widthConversion;
    private int sampleTextSize;
    
    private int pageWidth;
    private int zoomLevel;
    private double zoomScale;
    private MobileServiceProxy mobileServiceProxy;
    private int tileSize;
    private boolean layoutToViewport;

    
    /**
     * viewportSize serves as both the page and the viewport width, with zoom level 100, scale 1.0,
     * no mobile service, tile size 240, no layout to the viewport and no cached sample size (-1).
     * sampleTextSize therefore comes from measuring the sample, or falls back to 1.
     */
    public RenderState(int exec, IVMReader reader, IVMPainter painter, VMRect clipRect, int viewportSize)
    {
        super(exec, reader);
        constructCommon(reader, painter, clipRect, viewportSize, viewportSize, 100, 1.0d, null, 240, false, -1);
    }

    public RenderState(int exec, IVMReader reader, IVMPainter painter, VMRect clipRect, int pageWidth, int viewportWidth, int zoomLevel, double zoomScale, MobileServiceProxy mobileService, int tileSize, boolean layoutToViewport, int unzoomedSampleTextSize)
    {
        super(exec, reader);
        constructCommon(reader, painter, clipRect, pageWidth, viewportWidth, zoomLevel, zoomScale, mobileService, tileSize, layoutToViewport, unzoomedSampleTextSize);
    }

    
    public IVMPainter getPainter()
    {
        return painter;
    }

    public MobileServiceProxy getMobileService()
    {
        return mobileServiceProxy;
    }
    
    /**
     * Later calls to getMobileService return null.
     */
    public void stopUsingMobileService()
    {
        mobileServiceProxy = null;
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    public int getZoomLevel()
    {
        return zoomLevel;
    }

    public double getZoomScale()
    {
        return zoomScale;
    }

    
    public VMPoint getCurrentPoint()
    {
        return currentPoint;
    }
    
    
    /**
     * Returns the innermost absolute clip pushed by pushCurrentNode, or null when no clipped node
     * is open.
     */
    public VMRect getClipRect()
    {
        if (clipStack.empty()) return null;
        
        VMRect clipRect = (VMRect) clipStack.peek();
        return clipRect;
    }
    
    
    public void setPaintSelection(boolean isPaintSelection)
    {
        this.isPaintSelection = isPaintSelection;
    }
    
    
    /**
     * The coordinates are relative to the current node, and the point also widens that node's
     * extent.
     */
    public void setCurrentPoint(int x, int y)
    {
        currentPoint.x = x;
        currentPoint.y = y;
        ensurePointInExtent(x, y);
    }
    
    
    /**
     * Grows the bounding box of the top context to include the point. The box starts at
     * (0,0)-(0,0) for each pushed node, so it always holds the node's origin. For example, points
     * (5,3) then (-2,10) give a box from (-2,0) to (5,10). Like every accessor that reads the
     * context stack, peek throws EmptyStackException when no node is open.
     */
    public void ensurePointInExtent(int x, int y)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        
        if (x < nc.extentTopLeft.x) nc.extentTopLeft.x = x;
        if (y < nc.extentTopLeft.y) nc.extentTopLeft.y = y;
        if (x > nc.extentBottomRight.x) nc.extentBottomRight.x = x;
        if (y > nc.extentBottomRight.y) nc.extentBottomRight.y = y;
    }
    
    
    public VMRect getCurrentExtent()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        
        VMRect extent = new VMRect(nc.extentTopLeft, nc.extentBottomRight);
        return extent;
    }
    
    
    public int getFont()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return nc.font;
    }
    
    
    public int getBackColor()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return nc.backColor;
    }
    
    
    public int getTextColor()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return nc.textColor;
    }
    
    
    public int[] getBorderColors()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return nc.borderColor;
    }
    
    public int getFlow()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return nc.flow;
    }
    
    public int getTileSize()
    {
        return tileSize;
    }

    public boolean isLayoutToViewport()
    {
        return layoutToViewport;
    }
    
    /**
     * An entry of exactly 1 means the side is suppressed; 0, the pool default, or any other value
     * leaves it shown. Valid indexes are 0 to 3.
     */
    public boolean isBorderSuppressed(int border)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return nc.borderDisplay[border] == 1 ? true : false;
    }

    
    /**
     * Each entry of the fresh array is true exactly where the stored value is 1, the same test
     * isBorderSuppressed uses.
     */
    public boolean[] getBorderDisplay()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        boolean[] displayed = new boolean[4];
        displayed[0] = nc.borderDisplay[0] == 1 ? true : false;
        displayed[1] = nc.borderDisplay[1] == 1 ? true : false;
        displayed[2] = nc.borderDisplay[2] == 1 ? true : false;
        displayed[3] = nc.borderDisplay[3] == 1 ? true : false;
        return displayed;
    }

    
    /**
     * Level 100 is the unzoomed case that buildScene and buildFocusScene always request.
     */
    public boolean isZoomed()
    {
        return zoomLevel != 100;
    }
    
    
    /**
     * Selection marks can be turned off with setPaintSelection(false). The tag queries below
     * ignore that switch.
     */
    public boolean isSelected()
    {
        if (isPaintSelection)
        {
            RenderContext nc = (RenderContext) renderContextStack.peek();
            return 0 != (nc.flags & FLAG_SELECTED);
        }
        else
        {
            return false;
        }
    }
    
    
    public boolean isAncestorSelected()
    {
        if (isPaintSelection)
        {
            RenderContext nc = (RenderContext) renderContextStack.peek();
            return 0 != (nc.flags & FLAG_ANCESTOR_SELECTED);
        }
        else
        {
            return false;
        }
    }

    
    public boolean isTagged()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return 0 != (nc.flags & FLAG_TAGGED);
    }

    
    public boolean isAncestorTagged()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return 0 != (nc.flags & FLAG_ANCESTOR_TAGGED);
    }

    
    public String getTagString()
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        return nc.tagString;
    }

    
    public void setFont(int font)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        nc.font = font;
    }
    
    
    public void setBackColor(int color)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        nc.backColor = color;
    }
    
    
    public void setTextColor(int color)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        nc.textColor = color;
    }
    
    
    /**
     * Sets all four side colors of the current node only. Nodes pushed later do not inherit them,
     * because copy leaves border colors at the pool defaults.
     */
    public void setBorderColor(int color)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        nc.borderColor[0] = nc.borderColor[1] = nc.borderColor[2] = nc.borderColor[3] = color;
    }
    
    
    public void setBorderColor(int border, int color)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        nc.borderColor[border] = color;
    }
    
    
    public void setFlow(int flow)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        nc.flow = flow;
    }

    
    /**
     * Expects at least four entries. Nonzero values are stored as given, but only a stored 1 later
     * counts as suppressed.
     */
    public void setBorderDisplay(byte[] borderDisplay)
    {
        RenderContext nc = (RenderContext) renderContextStack.peek();
        // a zero entry keeps the current setting
        if (0 != borderDisplay[0]) nc.borderDisplay[0] = borderDisplay[0];
        if (0 != borderDisplay[1]) nc.borderDisplay[1] = borderDisplay[1];
        if (0 != borderDisplay[2]) nc.borderDisplay[2] = borderDisplay[2];
        if (0 != borderDisplay[3]) nc.borderDisplay[3] = borderDisplay[3];
    }
    
    
    @Override
    public void pushCurrentNode(Node node)
    {
        pushCurrentNode(node, null);
    }
    
    
    /**
     * The context is pushed and the painter offset applied before super.pushCurrentNode and the
     * node-enter program run. This order lets code run on entry draw in this node's coordinates
     * and see its inherited font, colors and flags.
     */
    public void pushCurrentNode(Node node, VMRect clipRect)
    {
        RenderContext nc = renderContextPool.get();
        resetContext(nc);
        
        // The first node gets explicit defaults. Each later node copies offset, font, colors and
        // flow from its parent, while border colors and border display restart from the cleared
        // defaults.
        if (renderContextStack.empty())
        {
            nc.textColor = VMColor.DEFAULT_TEXT_COLOR;
            nc.font = 0;
            nc.borderColor = new int[] { 0x0F000000, 0x0F000000, 0x0F000000, 0x0F000000 }; 
            nc.flow = 0;
        }
        else
        {
            RenderContext parent = (RenderContext) renderContextStack.peek();
            nc.copy(parent);
            // Only the ancestor bits are inherited; the plain selected and tagged bits are set
            // below only for the node itself.
            if (0 != (parent.flags & FLAG_ANCESTOR_SELECTED)) nc.flags |= FLAG_ANCESTOR_SELECTED;
            if (0 != (parent.flags & FLAG_ANCESTOR_TAGGED)) nc.flags |= FLAG_ANCESTOR_TAGGED;
            
            nc.tagString = parent.tagString;
        }
        
        // This node's render offset, added to the painter below and removed again by the matching
        // pop.
        nc.dx = node.getRenderRect(this).x;
        nc.dy = node.getRenderRect(this).y;
        if (node == node.getScene().getSelection().getSelectedNode())
        {
            nc.flags |= FLAG_SELECTED;
            nc.flags |= FLAG_ANCESTOR_SELECTED;
        }
        if (node.getScene().getSelection().isTagged(node))
        {
            nc.flags |= FLAG_TAGGED;
            nc.flags |= FLAG_ANCESTOR_TAGGED;
            // A tagged node replaces the inherited tag string with the selection's tag string, in
            // lower case, for itself and its descendants.
            nc.tagString = node.getScene().getSelection().getTagString().toLowerCase();
        }
        
        renderContextStack.push(nc);
        painter.addOffset(nc.dx, nc.dy);
        currentPoint.x = 0;
        currentPoint.y = 0;
        
        // FLAG_CLIPPED records that this node pushed a clip, so popCurrentNode pops exactly one
        // clip for it.
        if (clipRect != null)
        {
            nc.flags |= FLAG_CLIPPED;
            pushClip(node, clipRect);
        }
        
        super.pushCurrentNode(node);
        
        // TYPE_TABLE nodes start with a zero width; TYPE_TABLE_CELL nodes clear it again when popped.
        if (node.getType() == Node.TYPE_TABLE) setWidth(0);
        
        if (!renderContextStack.empty()) Executive.executeNodeEnter(node, this);
    }

    
    @Override
    public void popCurrentNode(int endAddressOffset) throws CMException
    {
        // A null current node is logged and ignored without throwing. An empty context stack after
        // the exit program raises CMException 1202.
        Node poppedNode = getCurrentNode();
        
        if (poppedNode == null)
        {
            VM.log(CLASS, 3, "bad push/pop nesting");
            return;
        }

        if (!renderContextStack.empty()) Executive.executeNodeExit(poppedNode, this);

        if (renderContextStack.empty()) throw new CMException(1202, "badly nested objects");
        
        // Everything needed from this context is read before renderContextStack.pop, because that
        // pop clears the context into the pool.
        RenderContext nc = (RenderContext) renderContextStack.peek();
        
        switch (exec)
        {
            // Exec 1 is the sizing pass that SceneBuilder runs first. The size is the extent plus
            // one on each axis, so an extent from (0,0) to (99,19) reports 100 by 20.
            case 1:
                int cx = nc.extentBottomRight.x - nc.extentTopLeft.x + 1;
                int cy = nc.extentBottomRight.y - nc.extentTopLeft.y + 1;
                poppedNode.onSizeEnd(cx, cy, this);
                break;
            // Exec 3 and exec 11 end the painting of the node.
            case 3:
            case 11:
                poppedNode.onPaintEnd(this);
                break;
        }
        
        if (0 != (nc.flags & FLAG_CLIPPED))
        {
            popClip(poppedNode);
        }
        
        // Undoes the offset added on push, which returns the painter to the parent's coordinates.
        painter.addOffset(-nc.dx, -nc.dy);
        VMRect poppedRect = poppedNode.getLayoutRect();
        // The next sibling continues from the popped node's bottom-right corner.
        currentPoint.x = poppedRect.getRight();
        currentPoint.y = poppedRect.getBottom();
        
        renderContextStack.pop();
        
        // In the sizing pass, the parent's context is now on top, and its extent grows to cover
        // the child's far corner. For a parent at x 10 and a child at x 5 with width 30, the x
        // checked is 10 + 5 + 30 = 45.
        switch (exec)
        {
            case 1:
                Node parentNode = poppedNode.getParent();
                if (parentNode != null)
                {
                    int x = parentNode.getLayoutRect().x + poppedRect.x + poppedRect.cx;
                    int y = parentNode.getLayoutRect().y + poppedRect.y + poppedRect.cy;
                    ensurePointInExtent(x, y);
                }
                break;
        }
        
        if (poppedNode.getType() == Node.TYPE_TABLE_CELL) setWidth(0);
        super.popCurrentNode(endAddressOffset);
    }
    
    
    /**
     * Drops the stacks and the current point, so any later accessor call fails and the state must
     * not be reused.
     */
    @Override
    public void dispose()
    {
        currentPoint = null;
        renderContextStack = null;
        clipStack = null;
    }

    
    public int getExec()
    {
        return exec;
    }
    
    
    /**
     * Stores the raw cell width. Pushing a table node and popping a table cell node both reset it
     * to 0.
     */
    public void setWidth(int width)
    {
        this.width = width;
    }
    
    
    // only TYPE_TABLE_CELL nodes and their direct children have a width
    public int getWidth(Node node)
    {
        // With width 100 and widthConversion 1.4, this returns roughly 140.
        if (Node.TYPE_TABLE_CELL == node.getType() || (node.getParent() != null && Node.TYPE_TABLE_CELL == node.getParent().getType()))
        {
            return CMMathHelper.multiplyIntByDouble(width, widthConversion);
        } 
        return 0;        
    }

    
    public int getSampleTextSize()
    {
        return sampleTextSize;
    }
    
    public double getWidthConversion()
    {
        return widthConversion;
    }
    
    /**
     * The font is set before the sample is measured. With a supported zoom scale, the sample is
     * therefore measured in the zoomed font, and widthConversion follows the zoom.
     */
    private void constructCommon(IVMReader reader, IVMPainter painter, VMRect clipRect, int pageWidth, int viewportWidth, int zoomLevel, double zoomScale, MobileServiceProxy mobileService, int tileSize, boolean layoutToViewport, int unzoomedSampleTextSize)
    {
        this.reader = reader;
        this.painter = painter;
        this.pageWidth = pageWidth;
        this.zoomLevel = zoomLevel;
        this.zoomScale = zoomScale;
        this.mobileServiceProxy = mobileService;
        this.tileSize = tileSize;
        this.layoutToViewport = layoutToViewport;
        
        this.currentPoint = new VMPoint();
        // popped contexts go back to the pool for reuse
        this.renderContextStack = new Stack()
        {
            private static final long serialVersionUID = -5040539172872820836L;
            @Override
            public synchronized Object pop()
            {
                RenderContext rc = (RenderContext) super.pop();
                renderContextPool.done(rc);
                return rc;
            }
        };
        this.clipStack = new Stack();
        isPaintSelection = true;
        
        // Scale 1.0 is set first, so an unsupported zoom scale still leaves the base font
        // selected.
        getPainter().setFont(0, 1.0d);
        if (isZoomed() && (getPainter().isSupportedTextScale(getZoomScale())))
                getPainter().setFont(0, getZoomScale());

        sampleTextSize = sizeSampleText(TEXT_SAMPLE, unzoomedSampleTextSize);
        widthConversion = sampleTextSize * WIDTH_CONVERSION_CORRECTION;
        
    }

    
    /**
     * Uses the painter's measured width when the painter supports the current scale. Otherwise it
     * scales the cached unzoomed width; for example, 400 at scale 1.5 gives about 600. It falls
     * back to 1 when nothing is cached or the result is not positive, which keeps widthConversion
     * above zero.
     */
    private int sizeSampleText(String text, int unzoomedSampleTextSize)
    {
        VMPoint size = new VMPoint();
        if (getPainter().isSupportedTextScale(getZoomScale())) size = getPainter().measureString(text);
        else
        {
            if (unzoomedSampleTextSize != -1)
                size.x = CMMathHelper.multiplyIntByDouble(unzoomedSampleTextSize, getZoomScale());
            else
                size.x = -1;
            if (size.x <= 0) size.x = 1;
        }
        return size.x;
    }


    private void pushClip(Node node, VMRect clipRect)
    {
        // The clip is kept in absolute coordinates, as converted by the node, and not relative to
        // the current node.
        VMRect absClipRect = node.relativeToAbsolute(clipRect, this);
        clipStack.push(absClipRect);
    }
    
    
    private void popClip(Node node)
    {
        // An empty clip stack is tolerated instead of throwing.
        if (clipStack.empty()) return;
        clipStack.pop();
    }
    
    
    /**
     * Zeroes all four extent coordinates, so each node's extent starts at its own origin.
     */
    private void resetContext(RenderContext nc)
    {
        nc.extentTopLeft.x = 0;
        nc.extentTopLeft.y = 0;
        nc.extentBottomRight.x = 0;
        nc.extentBottomRight.y = 0;
        nc.textColor = VMColor.DEFAULT_TEXT_COLOR;
        nc.font = 0;
        nc.flow = 0;
    }
    
    
    /**
     * One instance per open node. Instances are recycled through RenderContextPool, so fields must
     * be reset and never assumed fresh.
     */
    private final static class RenderContext
    {
        VMPoint extentTopLeft, extentBottomRight;
        int textColor;
        int backColor;
        int[] borderColor;
        int flow;
        int dx, dy;
        int font;
        int flags;
        String tagString;
        int[] borderDisplay;
        
        
        RenderContext()
        {
            extentTopLeft = new VMPoint();
            extentBottomRight = new VMPoint();
            textColor = VMColor.DEFAULT_TEXT_COLOR;
            backColor = VMColor.DEFAULT_BACK_COLOR;
            borderDisplay = new int[] { 0, 0, 0, 0 };
            borderColor = new int[] { 0x0F000000, 0x0F000000, 0x0F000000, 0x0F000000 };
        }

        
        void clear()
        {
            textColor = VMColor.DEFAULT_TEXT_COLOR;
            backColor = VMColor.DEFAULT_BACK_COLOR;
            extentTopLeft.x = 0;
            extentBottomRight.y = 0;
            flow = 0;
            tagString = null;
            dx = 0;
            dy = 0;
            font = 0;
            flags = 0;
            borderDisplay[0] = borderDisplay[1] = borderDisplay[2] = borderDisplay[3] = 0;
            borderColor[0] = borderColor[1] = borderColor[2] = borderColor[3] = 0x0F000000;
        }
        
        
        /**
         * Copies only offset, font, colors and flow. pushCurrentNode handles flags and the tag
         * string itself, and leaves extent and border settings at their reset values.
         */
        void copy(RenderContext other)
        {
            dx = other.dx;
            dy = other.dy;
            font = other.font;
            textColor = other.textColor;
            backColor = other.backColor;
            flow = other.flow;
        }
    }

    
    /**
     * get returns a new context when the pool is empty, or otherwise a cleared pooled one. done
     * clears a context before storing it.
     */
    private static class RenderContextPool
    {
        private final Stack pool = new Stack();
        
        public synchronized RenderContext get()
        {
            if (pool.size() == 0)
            {
                return new RenderContext();
            }
            else
            {
                final RenderContext rc = (RenderContext) pool.pop();
                rc.clear();
                return rc;
            }
        }
    
        /**
         * Clearing on return, and again on get, keeps stale flags and tag strings out of reused
         * contexts.
         */
        public synchronized void done(RenderContext rc)
        {
            rc.clear();
            pool.push(rc);
        }

        public synchronized void clear()
        {
            pool.clear();
        }
    }
}
