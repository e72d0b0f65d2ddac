/*
 * Models one element of a laid-out scene tree. Each node holds a type, a style bit mask, an
 * address range, layout/render/unzoomed rectangles and optional zoom images. Build code attaches
 * nodes through onBuildBegin and onBuildEnd. Rendering then runs size, layout (or layout2),
 * onLayoutEnd and paint down the children, each node pushing and popping itself on the
 * RenderState. onLayoutEnd copies layoutRect into rect, and into the unzoomed rect on unzoomed
 * passes, so painting and hit-testing read geometry from that step. A node that gets a zoom image
 * is sized, laid out and painted from that bitmap instead of from its children, and nodes can be
 * located by address, point, ID, style or a dotted node path such as "0.2".
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.layout.FlowLayout;
import com.norbevia.mobile.vm.layout.ILayout;
import com.norbevia.mobile.vm.node.CellNode;
import com.norbevia.mobile.vm.node.DefaultNodeVisibility;
import com.norbevia.mobile.vm.node.ImageNode;
import com.norbevia.mobile.vm.node.TableNode;
import com.norbevia.mobile.vm.node.TablePartNode;
import com.norbevia.mobile.vm.node.TextNode;
import com.norbevia.mobile.vm.render.DrillUpDownState;
import com.norbevia.mobile.vm.render.FindState;
import com.norbevia.mobile.vm.render.RenderState;

import java.util.Vector;

/**
 * Subclasses override hooks such as getLayout, getVisibility, createFocusTree, isSelectable and
 * alwaysCheckCache; the base versions give flow layout, default visibility, null, false and false.
 */
public class Node
{
    /**
     * Values returned by getType(). The table, table part and table cell values also end the
     * upward alignment lookup in getHorizontalAlign and getVerticalAlign.
     */
    public static final int TYPE_ROOT = 0;
    public static final int TYPE_BODY = 1;
    public static final int TYPE_TABLE = 2;
    public static final int TYPE_TABLE_CELL = 3;
    public static final int TYPE_GROUP = 4;
    public static final int TYPE_SPOT = 5;
    public static final int TYPE_TEXT = 6;
    public static final int TYPE_TABLE_PART = 7;
    public static final int TYPE_IMAGE = 8;
    public static final int TYPE_BLOCK = 9;

    /**
     * Passed as an argument to the RenderState that buildZoomImageIfNecessary creates.
     */
    public static final int DOWNLOAD_TILE_SIZE = 240;
    public static final int STYLE_SELECT_PAGE = 0x8; // selectable at page level
    public static final int STYLE_SELECT_OBJECT = 0x10; // selectable as an entire object
    public static final int STYLE_FOCUS_OBJECT = 0x20; // focusable as an entire object (ie. not as a table row or cell)
    public static final int STYLE_FOCUS_ROW = 0x40; // focusable as a table row
    public static final int STYLE_FOCUS_COLUMN = 0x80; // focusable as a table column
    public static final int STYLE_TABLE_ROW_PREV = 0x100; // table row (previous)
    public static final int STYLE_TABLE_ROW_NEXT = 0x200; // table row (next)
    public static final int STYLE_TABLE_COL_PREV = 0x400; // table column (previous)
    public static final int STYLE_TABLE_COL_NEXT = 0x800; // table column (next)
    public static final int STYLE_TABLE_LAYOUT = 0x1000; // has special table layout
    public static final int STYLE_ZOOM_IMAGE = 0x2000; // painted from a zoom image
    public static final int STYLE_HAS_TEXT = 0x4000; // includes actual text (searchable)
    public static final int STYLE_HAS_IMAGES = 0x8000;
    public static final int STYLE_MARKABLE = 0x10000;
    public static final int STYLE_MARKED = 0x20000;
    public static final int STYLE_DRILL_THROUGH = 0x40000;
    public static final int STYLE_LAYOUT_DISPLAY_BLOCK = 0x80000; // display block
    public static final int STYLE_LAYOUT_ABSOLUTE_POSITIONED = 0x100000;
    public static final int STYLE_LAYOUT_NEXT_LINE = 0x200000;// new line
    public static final int STYLE_CONTAINS_SUBFOCUSABLE = 0x400000; // contains subobject focusable stuff
    public static final int STYLE_MAILTO = 0x800000;
    public static final int STYLE_DRILL_UP = 0x1000000;
    public static final int STYLE_DRILL_DOWN = 0x2000000;

    private static final Class CLASS = Node.class;
    /**
     * Computed once when the class loads. paint tests it before asking VM.wouldLog again, so
     * level-0 paint logging stays off if it was off at load time.
     */
    private static boolean wouldDebugLog = VM.wouldLog(CLASS, 0);
    protected static final boolean DEBUG_DRAW_CLIENT_RECT = false;
    private static final boolean DEBUG_LOG_STYLES = false;
    protected static final boolean DEBUG_FORCE_BUILD_ZOOM_IMAGES = false;
    private static final boolean DEBUG_LOG_TREES = false;

    private VMScene scene;
    private Node parent;

    // node specific
    private final int type;
    /**
     * Both stay -1 until onBuildBegin and onBuildEnd set them. findNodeFromAddress treats the pair
     * as a half-open range that includes start and excludes end.
     */
    protected int startAddress;
    protected int endAddress;

    /**
     * Created on the first addChild and kept in step with numchildren by addChild and
     * resetChildren. Loops iterate up to numchildren, and getChild returns null while the vector
     * is absent.
     */
    protected Vector children;
    protected int numchildren = 0;

    private int style;

    private String id;

    private String label;

    /**
     * -1 means unset, in which case the getters inherit the value from ancestors.
     */
    private int horizontalAlign;
    private int verticalAlign;

    // the actual rectangle of this node and all children
    private VMRect rect;

    // the layout rectangle of this node and all children
    private VMRect layoutRect;

    // null means the unzoomed rect is the same as rect
    private VMRect unzoomedRect;

    protected IVMImage zoomImage; // general purpose zoom image
    /**
     * Filled by onLayoutEnd from zoomImage. While it is non-null, paint draws it instead of the
     * children.
     */
    protected IVMImage paintZoomImage; // image from which we can paint, possibly null

    // sort of an input property to the layout script and then an output as well of its calculation
    protected int tempLayoutCx;
    /**
     * A null value reads as VMPoint.ZERO through getMaxSize; onLayoutEnd clears it.
     */
    private VMPoint maxSize;

    /**
     * Depth-first search over the descendants only; this node's own type is not checked. It
     * returns true at the first TableNode child, or at any child whose subtree holds one.
     */
    public boolean hasNestedTable() {
    	for( int i = 0 ; i < getChildCount() ; i++ ){
	    	if( getChild( i ) instanceof TableNode )
	    		return true;
			else if ( getChild( i ).hasNestedTable() )
				return true;
    	}
    	return false;
    }
    
    //
    // ctors
    
    public Node(int type, int style) {
        // A fresh node has no scene or parent, -1 addresses and alignments, and empty rect and
        // layoutRect. unzoomedRect is null, so getUnzoomedRect falls back to rect.
        this.type = type;
        this.style = style;
        scene = null;
        parent = null;
        startAddress = -1;
        endAddress = -1;
        
        id = null;
        label = null;
        horizontalAlign = -1;
        verticalAlign = -1;
        rect = new VMRect();
        layoutRect = new VMRect();
        unzoomedRect = null;

        zoomImage = null;
        paintZoomImage = null;
    }

    /**
     * Gives the clone new VMRect objects built from the source's rects but shares the scene and
     * both zoom images. parent is left null, and children, maxSize and tempLayoutCx are not taken
     * over; cloneTree adds cloned children afterwards.
     */
    public Node(Node other) {
        parent = null;
        scene = other.scene;
        type = other.type;
        style = other.style;
        startAddress = other.startAddress;
        endAddress = other.endAddress;
        
        id = other.id;
        label = other.label;
        horizontalAlign = other.horizontalAlign;
        verticalAlign = other.verticalAlign;
        rect = ((other.rect == null) ? null : new VMRect(other.rect));
        layoutRect = ((other.layoutRect == null) ? null : new VMRect(other.layoutRect));
        unzoomedRect = ((other.unzoomedRect == null) ? null : new VMRect(other.unzoomedRect));
        
        zoomImage = other.zoomImage;
        paintZoomImage = other.paintZoomImage;
    }

    //
    // clone methods

    public void setScene(VMScene scene) {
        // Pushes the scene down the whole subtree so every descendant matches its root.
        this.scene = scene;
        if (children != null) {
            for (int i = 0; i < numchildren; ++i) {
                Node child = (Node) children.elementAt(i);
                child.setScene(scene);
            }
        }
    }

    public Node cloneNode() {
        return new Node(this);
    }

    /**
     * Rebuilds the subtree recursively. Children under a TablePartNode clone are re-added through
     * its addCell after a cast to CellNode, so a non-cell child there throws ClassCastException.
     * Any other clone uses addChild, which sets each child's parent and copies the clone's scene
     * into it.
     */
    public Node cloneTree() throws CMException {
        Node clone = cloneNode();
        if (children != null) {
            for (int i = 0; i < numchildren; ++i) {
                Node child = (Node) children.elementAt(i);
                if (clone instanceof TablePartNode) {
                    TablePartNode cloneAsTP = (TablePartNode) clone;
                    cloneAsTP.addCell((CellNode) child.cloneTree());
                } else {
                    clone.addChild(child.cloneTree());
                }
            }
        }
        return clone;
    }

    //
    // accessor methods

    public final VMScene getScene() {
        return scene;
    }

    public final Node getParent() {
        return parent;
    }

    public final int getType() {
        return type;
    }

    public final int getStartAddress() {
        return startAddress;
    }

    public final int getEndAddress() {
        return endAddress;
    }

    public final void setHorizontalAlign(int align) {
        horizontalAlign = align;
    }

    public final void setVerticalAlign(int align) {
        verticalAlign = align;
    }

    public final int getHorizontalAlign() {
        // Walks up to the first node with an explicit alignment. A table, table part or table cell
        // node checks itself and then ends the walk, so values never come from above table
        // structure. Example: a -1 text node under a cell set to 2 returns 2. If that cell is also
        // -1, the result is 0 even when the table above sets 1.
        for (Node node = this; node != null; node = (Node.TYPE_TABLE == node.getType() || Node.TYPE_TABLE_PART == node.getType()
            || Node.TYPE_TABLE_CELL == node.getType() ? null : node.parent)) {
            if (node.horizontalAlign != -1)
                return node.horizontalAlign;
        }

        return 0; //left
    }

    /**
     * Same walk as getHorizontalAlign, ending at table, table part or table cell nodes. The
     * default is 0 when nothing on the path sets a value.
     */
    public final int getVerticalAlign() {
        for (Node node = this; node != null; node = (Node.TYPE_TABLE == node.getType() || Node.TYPE_TABLE_PART == node.getType()
            || Node.TYPE_TABLE_CELL == node.getType() ? null : node.parent)) {
            if (node.verticalAlign != -1)
                return node.verticalAlign;
        }

        return 0;
    }

    /**
     * Text and image nodes take drill and mailto styles from their parent.
     * 
     * Otherwise simply looks at the node's style mask
     */
    public boolean checkStyle(int styleMask) {
    	// The parent is consulted only when this is a TextNode or ImageNode and the mask is
    	// exactly one of the four drill or mailto flags. A combined mask such as
    	// DRILL_UP|DRILL_DOWN is tested against this node's own bits.
    	if (!(this instanceof TextNode) && !(this instanceof ImageNode) || styleMask != STYLE_DRILL_THROUGH && styleMask != STYLE_MAILTO
    			&& styleMask != STYLE_DRILL_UP && styleMask != STYLE_DRILL_DOWN) {
    		return (getStyle() & styleMask) == styleMask;
    	} else {
    		return getParent().checkStyle(styleMask);
    	}
    }
    
    public final void setStyle(int styleFlags, boolean invalidate) {
        // The mask changes, and the host is asked to repaint the node's absolute rect, only when
        // some requested bit is missing. Setting bits that are already on does nothing. With
        // invalidate true, scene must be non-null.
        if ((style & styleFlags) != styleFlags) {
            style |= styleFlags; // add in style flags
            if (invalidate && scene.getHost() != null) {
                VMRect rect = getAbsoluteRect();
                scene.getHost().onSceneInvalidateRect(scene, rect);
            }
        }
    }
    
    /**
     * Set style flags on start and all of its ancestors
     */
    public static final void setStyle_AllAncestors(Node start, int styleFlags, boolean invalidate) {
        // The loop starts at start itself, so start and every ancestor up to the root get the
        // flags.
        for (Node node = start; node != null; node = node.parent) {
        	node.setStyle(styleFlags, invalidate);
        }
    }
    
    /**
     * Counts bottom-up, but a node counts itself only when none of its descendants counted. If any
     * child subtree yields a count, that sum is returned and start's own bits are ignored.
     * Example: a flagged parent over two leaves, one flagged, gives 1. With neither leaf flagged
     * it still gives 1, for the parent. With no flags anywhere it gives 0.
     */
    private int getStyleCount(Node start, int styleFlags) {
        int count = 0;
        for (int i = 0; i < start.numchildren; ++i) {
            Node node = start.getChild(i);
            count+=node.getStyleCount(node, styleFlags);
        }
        return count == 0 ? (start.getStyle() & styleFlags) == styleFlags ? 1: 0 : count;
    }
    
    /**
     * Count the descendants (including this) that carry the styles
     */
    public int getStyleCount_AllDescendant(int styleFlags){
    	// A text or image node counts from its parent's subtree, so its siblings are included in
    	// the result.
    	if (!(this instanceof TextNode) && !(this instanceof ImageNode)) {
    		return getStyleCount(this, styleFlags);
    	} else {
    		return getStyleCount( getParent(), styleFlags);
    	}
    }

    /**
     * Set style flags on the parent of start (not on start itself)
     */
    public static final void setStyle_Parent(Node start, int styleFlags, boolean invalidate) {
    	if (start!=null && start.parent!=null)
    		start.parent.setStyle(styleFlags, invalidate);
    }

    public final void clearStyle(int styleFlags, boolean invalidate) {
        // Clears and invalidates when any of the given bits was set, unlike setStyle, which acts
        // only when some bit was missing.
        if (0 != (style & styleFlags)) {
            style &= ~styleFlags; // remove style flags
            if (invalidate && scene.getHost() != null) {
                VMRect rect = getAbsoluteRect();
                scene.getHost().onSceneInvalidateRect(scene, rect);
            }
        }
    }

    public int getStyle() {
        return style;
    }

    public final int getChildCount() {
        return numchildren;
    }

    /**
     * Returns null when the node has no children.
     * @see #getChildCount
     */
    public final Node getChild(int i) {
        // Once the vector exists, an index at or beyond numchildren makes elementAt throw
        // ArrayIndexOutOfBoundsException.
        if (children != null) {
            return (Node) children.elementAt(i);
        }
        return null;
    }
    
    /**
     * Drops the list and the count. The removed children's parent fields still refer to this node.
     */
    public final void resetChildren() {
        if (children != null) {
            children.removeAllElements();
            children = null;
            numchildren = 0;
        }
    }

    /**
     * Overwrites the child's parent and scene with this node's. The child is not removed from any
     * earlier parent's list, and adding the same node twice lists it twice.
     */
    public final void addChild(Node node) {
        if (children == null) {
            children = new Vector();
        }
        numchildren++;
        node.parent = this;
        node.scene = this.scene;
        children.addElement(node);
    }

    public final VMRect getAbsoluteRect() {
        return getAbsoluteRect(null);
    }

    /**
     * Position is the sum of the render-rect offsets of this node and every ancestor below the
     * root. Size comes from this node's render rect, which is the zoomed rect when state is null
     * or zoomed and the unzoomed rect otherwise.
     */
    public final VMRect getAbsoluteRect(RenderState state) {
        int absTopLeftX = getAbsoluteTopLeftX(state);
        int absTopLeftY = getAbsoluteTopLeftY(state);

        return new VMRect(absTopLeftX, absTopLeftY, getRenderRect(state).cx, getRenderRect(state).cy);
    }

    public final VMRect getRect() {
        return rect;
    }
    
    public VMRect getRenderRect() {
        return getRenderRect( null );
    }    
    public VMRect getRenderRect(RenderState state) {
        // A null state counts as zoomed here, so callers without a state get rect.
        if (state == null || state.isZoomed()) {
            return getRect();
        } else {
            return getUnzoomedRect();
        }
    }


    /**
     * Writes the position into both rects. unzoomedRect is written directly, without the fallback
     * that getUnzoomedRect applies, so it must already exist through setUnzoomedRect or an
     * unzoomed onLayoutEnd.
     */
    public final void move(int x, int y) {
        rect.x = x;
        rect.y = y;
        unzoomedRect.x = x;
        unzoomedRect.y = y;
    }

    /**
     * relRect is taken in this node's coordinate space and offset by the node's absolute top-left,
     * keeping the size. absoluteToRelative subtracts the same offset.
     */
    public final VMRect relativeToAbsolute(VMRect relRect, RenderState state) {
        int absTopLeftX = getAbsoluteTopLeftX(state);
        int absTopLeftY = getAbsoluteTopLeftY(state);

        VMRect absRect = new VMRect();
        absRect.x = absTopLeftX + relRect.x;
        absRect.y = absTopLeftY + relRect.y;
        absRect.cx = relRect.cx;
        absRect.cy = relRect.cy;

        return absRect;
    }

    public final VMRect absoluteToRelative(VMRect absRect, RenderState state) {
        int absTopLeftX = getAbsoluteTopLeftX(state);
        int absTopLeftY = getAbsoluteTopLeftY(state);

        VMRect relRect = new VMRect();
        relRect.x = absRect.x - absTopLeftX;
        relRect.y = absRect.y - absTopLeftY;
        relRect.cx = absRect.cx;
        relRect.cy = absRect.cy;

        return relRect;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getSearchContext(VMScene scene) {
        String searchContext;
        // Only a childless node whose own style has STYLE_HAS_TEXT asks the scene for text. A
        // CMException is logged and turned into an empty string instead of propagating.
        if (getChildCount() > 0) { // only leaf nodes carry text
            return "";
        }
        if (!checkStyle(STYLE_HAS_TEXT)) {
            return "";
        }
        try {
            searchContext = scene.loadText(this);
        } catch (CMException ex) {
            searchContext = "";
            if (VM.wouldLog(CLASS, 2)) {
                VM.log(CLASS, 2, "unable to build search context: " + ex.toString());
            }
        }
        return searchContext;
    }

    public final Vector getMailtoContext(VMScene scene) {
        // Text and image nodes defer to their parent. The returned vector is empty when the mailto
        // flag is off or loading fails, because the empty vector is replaced only on success.
        if (this instanceof TextNode || this instanceof ImageNode) {
            return getParent().getMailtoContext(scene);
        }
        Vector mailtoContexts = new Vector();
        if (!checkStyle(STYLE_MAILTO))
            return mailtoContexts;
        try {
            mailtoContexts = scene.loadMailtoContext(this);
        } catch (CMException ex) {
            if (VM.wouldLog(CLASS, 2)) {
                VM.log(CLASS, 2, "unable to build drill context: " + ex.toString());
            }
        }
        return mailtoContexts;
    }

    public final DrillUpDownState getDrillUpDownContext(VMScene scene) {
        // Text and image nodes defer to their parent. The result is null when neither drill-up nor
        // drill-down is set, or when loading throws.
        if (this instanceof TextNode || this instanceof ImageNode) {
            return getParent().getDrillUpDownContext(scene);
        }
        if (!checkStyle(STYLE_DRILL_UP) && !checkStyle(STYLE_DRILL_DOWN))
            return null;
        else {
            try {
                return scene.loadDrillUpDownContext(this);
            } catch (CMException ex) {
                if (VM.wouldLog(CLASS, 2)) {
                    VM.log(CLASS, 2, "unable to build drillUpDown context: " + ex.toString());
                }
            }
        }
        return null;
    }

    public final Vector getDrillContext(VMScene scene) {
        // Text and image nodes defer to their parent. An empty vector is returned when
        // STYLE_DRILL_THROUGH is off or loading throws.
        if (this instanceof TextNode || this instanceof ImageNode) {
            return getParent().getDrillContext(scene);
        }
        Vector drillContexts = new Vector();
        if (!checkStyle(Node.STYLE_DRILL_THROUGH))
            return drillContexts;

        try {
            drillContexts = scene.loadDrillContext(this);
        } catch (CMException ex) {
            if (VM.wouldLog(CLASS, 2)) {
                VM.log(CLASS, 2, "unable to build drill context: " + ex.toString());
            }
        }
        return drillContexts;
    }

    //
    // traversal methods

    public Node findNodeFromAddress(int address) { // implicit traverse of children
        // The range check includes startAddress and excludes endAddress. Children are tried in
        // order and the first hit wins, and this node is returned when no child claims the
        // address. Example: range 10-20 with children 10-15 and 15-20 sends 15 to the second
        // child, while 20 returns null.
        if (address < startAddress)
            return null;
        if (address >= endAddress)
            return null;
        // i.e. the most-specific node that contains the address
        if (numchildren == 0)
            return this; // return self
        for (int i = 0; i < numchildren; ++i) {
            Node descendent = (Node) children.elementAt(i);
            descendent = descendent.findNodeFromAddress(address);
            if (descendent != null) {
                return descendent;
            }
        }
        return this;
    }

    public Node findNodeFromPoint(int x, int y) { // x and y relative to this node
        // The point is compared with rect, so it must be in the same space as rect.x and rect.y,
        // widened by getMargin on each side (2 by default). Subtracting rect.x and rect.y then
        // moves it into the children's space. Example: rect (10,10,50,20) accepts (9,15) through
        // the margin, and the children are then tested with (-1,5).
        int margin=this.getMargin();
    	// implicit traverse of children
        if (x < rect.x-margin)
            return null;
        if (x >= rect.getRight()+margin)
            return null;
        if (y < rect.y-margin)
            return null;
        if (y >= rect.getBottom()+margin)
            return null;
        // i.e. the most-specific node that contains the point
        if (numchildren == 0 || checkStyle(STYLE_ZOOM_IMAGE)) // no children or no deeper (zoom image) 
            return this;

        // if we get this far, there is at least one child
        x -= rect.x;
        y -= rect.y;
        for (int i = 0; i < numchildren; ++i) {
            Node descendent = (Node) children.elementAt(i);
            descendent = descendent.findNodeFromPoint(x, y);
            if (descendent != null) {
                return descendent;
            }
        }
        return this; // return self and not null
    }

    /**
     * Pre-order search that returns the first match. A null target returns null, and nodes whose
     * id is null never match.
     */
    public Node findNodeFromID(String targetID) { // implicit traverse of children
        if (targetID == null)
            return null;
        if (id != null && targetID.equals(id)) {
            return this;
        }
        for (int i = 0; i < numchildren; ++i) {
            Node descendent = (Node) children.elementAt(i);
            descendent = descendent.findNodeFromID(targetID);
            if (descendent != null) {
                return descendent;
            }
        }
        return null;
    }

    /**
     * The base node builds no focus tree and returns null.
     */
    public  Node createFocusTree(Node parent, int focus, VMScene.Hints hints) throws CMException {
        return null;
    }

    /**
     * search this node and its descendants for specified style flags
     * @param styleFlags style flags to test for
     * @param descendMatches keep searching below a node that matches
     * */
    public Vector findDescendentsFromStyle( int styleFlags, boolean descendMatches ){
    	Vector matches = new Vector();
    	boolean stdChecks = true;
    	if( checkStyle( styleFlags ) ){
    		matches.addElement( this );
    		if( false == descendMatches ){
    			stdChecks = false;
    		}
    	}
    	if( stdChecks ){
	    	for(int i=0;i<numchildren;i++) {
	    		Node child = getChild( i );
	    		Vector childMatches = child.findDescendentsFromStyle( styleFlags, descendMatches );
	    		int nCount = childMatches.size();
	    		for( int j=0;j<nCount;j++){
	    			matches.addElement( childMatches.elementAt(j) );
	    		}
	    	}
    	}
    	return matches;
    }

    //
    // property methods

    protected boolean isVisible(RenderState state) {
        INodeVisibility visibility = getVisibility();
        return visibility.isVisible(this, state);
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Requires STYLE_HAS_TEXT without STYLE_HAS_IMAGES and a type other than table or group.
     * paintBackground uses the result to decide whether selection recolours the node.
     */
    public boolean isColorable() {
        if (!checkStyle(STYLE_HAS_TEXT))
            return false;
        else if (checkStyle(STYLE_HAS_IMAGES))
            return false;
        else {
            switch (getType()) {
                case Node.TYPE_TABLE:
                case Node.TYPE_GROUP:
                    return false;
                default:
                    return true;
            }
        }
    }

    public VMRect measureSelection(VMRect suggestedRect) {
        // The same rect object passed in is returned after inflateRect is applied to it.
        suggestedRect.inflateRect(1, 1); // make sure overflow & margins do not clip the selection
        return suggestedRect;
    }

    public void paintSelection(RenderState state) {
        // Draws three nested outlines from (0,0), (1,1) and (2,2). The outer two use the selection
        // colour and the inner one uses the default back colour. Example: a 40x20 node gets
        // outlines of 40x20, 38x18 and 36x16.
        int cx = getRenderRect(state).cx;
        int cy = getRenderRect(state).cy;
        
        state.getPainter().setColor(VMColor.SELECTION_FILL_COLOR);
        state.getPainter().drawRect(0, 0, cx, cy);
        state.getPainter().drawRect(1, 1, cx-2, cy-2);
        state.getPainter().setColor(VMColor.DEFAULT_BACK_COLOR);
        state.getPainter().drawRect(2, 2, cx-4, cy-4);
    }

    //
    // input methods

    public INodeVisibility getVisibility() {
        return DefaultNodeVisibility.instance();
    }

    public IKeyHandler getKeyHandler() {
        return null;
    }

    public IMouseHandler getMouseHandler() {
        return null;
    }

    //
    // paint methods

    public final IVMImage getZoomImage() {
        return zoomImage;
    }

    public final IVMImage buildZoomImageIfNecessary(IVMPainter painter, int pageWidth)
    		throws CMException {
    	// The scale is pageWidth over the root's unzoomed width, and the level is that scale as a
    	// percentage rounded to nearest. Example: 240 over 960 gives 0.25 and level 25, while 320
    	// over 960 gives 0.333 and level 33.
    	int sceneWidth = getScene().getRootNode().getUnzoomedRect().cx;
        double zoomScale = (double) pageWidth/sceneWidth;
        int zoomLevel = (int)(zoomScale * 100 + 0.5);
        return buildZoomImageIfNecessary(painter, zoomLevel, zoomScale, pageWidth);
    }

    public final int getPageWidth(int pageHeight) {
        // Returns the width that keeps the root's aspect ratio at the given height. Example: a
        // root of 800x1600 at height 400 gives scale 0.25 and width 200.
        int sceneHeight = getScene().getRootNode().getUnzoomedRect().cy;
        double zoomScale = (double) pageHeight/sceneHeight;
        return (int) (zoomScale * getScene().getRootNode().getUnzoomedRect().cx);
    }

    public final IVMImage buildZoomImageIfNecessary(IVMPainter painter, int zoomLevel, double zoomScale, int pageWidth)
            throws CMException {
        // Builds a temporary RenderState that the finally block disposes even when loading throws.
        // The loaded image is also stored in zoomImage.
        IVMReader reader = getScene().getRender().reader;
        // 3: zoom image execution mode
        RenderState state = new RenderState( 3, reader, painter, null, pageWidth, pageWidth, zoomLevel, zoomScale,
            null, DOWNLOAD_TILE_SIZE, false, getScene().getUnzoomedSampleTextSize());
        try {
            zoomImage = loadZoomImage(state);
            return zoomImage;
        } finally {
            state.dispose();
        }
    }

    public boolean isZoomable(RenderState state) {
        // True only when every child is zoomable, and true for a leaf with no override. size()
        // builds a zoom image for a node only when this returns false.
        for (int i = 0; i < getChildCount(); i++) {
            Node child = getChild(i);
            if (!child.isZoomable(state)) {
                return false;
            }
        }
        return true;
    }

    protected IVMImage loadZoomImage(RenderState state) throws CMException {
        return loadZoomImage(state, false);
    }

    /**
     * Unless the caller has already looked, checks the scene's image cache, keyed by node path and
     * page width. A null from the cache falls through to generateZoomImage.
     */
    protected IVMImage loadZoomImage(RenderState state, boolean cacheChecked) throws CMException {
        IVMImage image = null;
        String nodePath = getNodePath();
        // if cache has not been checked
        if (!cacheChecked)
            image = scene.getImageCache().loadZoomImageFromCache(nodePath, state.getPageWidth());

        if (image == null) {
            image = generateZoomImage(state, cacheChecked);
        }
        return image;
    }

    protected IVMImage generateZoomImage(RenderState state, boolean cacheChecked) throws CMException {
        IVMImage image = null;

        // A table cell that has a width set in the state scales by the state's width conversion;
        // every other node uses the zoom scale.
        double scale = 0;
        if (getType() == Node.TYPE_TABLE_CELL && state.getWidth(this) > 0)
            scale = state.getWidthConversion();
        else
            scale = state.getZoomScale();

        int cx = calculateZoomedTargetSize(getUnzoomedRect().cx, scale);
        int cy = calculateZoomedTargetSize(getUnzoomedRect().cy, scale);

        image = ZoomImageBuilder.buildNodeZoomImage(this, state, cx, cy);

        return image;
    }

    protected int calculateZoomedTargetSize(int unzoomedSize, double zoomScale) throws CMException {
        // The unzoomed size is clamped to at least 1 before scaling. A scaled result of 0 or less
        // gives 0, and a result above 16 is rounded down to a multiple of 4. Example: 130 at 0.5
        // gives 65 and then 64, while 30 at 0.5 gives 15, which is kept.
        int cxFull = Math.max(1, unzoomedSize);
        int cx = CMMathHelper.multiplyIntByDouble(cxFull, zoomScale);
        if (cx <= 0) {
            if (VM.wouldLog(CLASS, 2)) {
                VM.log(CLASS, 2, "empty target size");
            }
            return 0;
        }
        if (cx > 16) {
            cx = (cx / 4) * 4; // round to smaller multiple of 4
        }
        return cx;
    }

    public final VMRect getUnzoomedRect() {
        // Without a separate unzoomed rect this returns rect itself, so changes made through the
        // result also change rect.
        return unzoomedRect == null ? getRect() : unzoomedRect;
    }

    public final void setUnzoomedRect(VMRect rect) {
        // Creates the separate unzoomed rect on first use. Later calls copy into that same object,
        // so references obtained earlier stay valid.
        if (unzoomedRect == null) {
            unzoomedRect = new VMRect(rect);
        } else {
            unzoomedRect.copy(rect);
        }
    }

    public void transferToRenderRect(boolean isZoomed) {
        // layoutRect becomes the render rect. The unzoomed rect is updated only on an unzoomed
        // pass, so a zoomed pass keeps the last unzoomed geometry for getRenderRect with an
        // unzoomed state.
        rect.copy(layoutRect);
        if (!isZoomed) {
            setUnzoomedRect(layoutRect);
        }
    }

    //
    // misc. methods

    public final void logTree(String indent) {
        logTree(indent, VM.LOGTREEFORMAT_REGULAR, null, false, null);
    }

    public final void logTree(String indent, RenderState state) {
        logTree(indent, VM.LOGTREEFORMAT_REGULAR, null, false, state);
    }

    public final void logTree(String indent, int format, VMRect clipRect, boolean trimmed, RenderState state) {
    }

    public String getLogLine(int format, VMRect clipRect, boolean trimmed, RenderState state) {
        // The CSV format writes a row only for trimmed output of nodes with positive x and y,
        // ending in YES or NO for whether the clip rect meets the absolute rect. Any other format
        // writes the node path, address range, zoomed, unzoomed, layout and absolute rects,
        // relative and absolute corners, a selectable marker and the alignment word.
        StringBuffer sb = new StringBuffer();
        if (format == VM.LOGTREEFORMAT_CSV) {
            if (trimmed && getRenderRect(state).x > 0 && getRenderRect(state).y > 0) {
                sb.append(",");
                sb.append("\""+this.getNodePath()+"\"");
                sb.append(",");
                sb.append(getRenderRect(state).x);
                sb.append(",");
                sb.append(getRenderRect(state).y);
                sb.append(",");
                sb.append(getRenderRect(state).cx);
                sb.append(",");
                sb.append(getRenderRect(state).cy);
                sb.append(",");
                sb.append(this.getAbsoluteTopLeftX(state));
                sb.append(",");
                sb.append(this.getAbsoluteTopLeftY(state));
                VMRect absRect = getAbsoluteRect(state);
                VMRect rect = getRenderRect(state);
                if (clipRect == null) {
                    // With no clip rect given, the node's own size at the origin is used.
                    clipRect = new VMRect(0, 0, rect.cx, rect.cy);
                } else {
                    clipRect=getAbsoluteRect(state);
                    clipRect.intersectRect(clipRect);
                    clipRect = absoluteToRelative(clipRect, state);
                }

                if (clipRect != null && clipRect.intersects(absRect)) {
                    sb.append(",\"YES\"");
                } else {
                    sb.append(",\"NO\"");
                }
            }
        } else {
            sb.append("*"+this.getNodePath()+"* ");
            sb.append(CMStringHelper.formatAddress(startAddress));
            sb.append("-");
            sb.append(CMStringHelper.formatAddress(endAddress));
            sb.append(" rect.x:");
            sb.append(getRect().x);
            sb.append(" rect.y:");
            sb.append(getRect().y);
            sb.append(" rect.cx:");
            sb.append(getRect().cx);
            sb.append(" rect.cy:");
            sb.append(getRect().cy);

            sb.append(" urect.x:");
            sb.append(getUnzoomedRect().x);
            sb.append(" urect.y:");
            sb.append(getUnzoomedRect().y);
            sb.append(" urect.cx:");
            sb.append(getUnzoomedRect().cx);
            sb.append(" urect.cy:");
            sb.append(getUnzoomedRect().cy);

            sb.append(" lrect.x:");
            sb.append(getLayoutRect().x);
            sb.append(" lrect.y:");
            sb.append(getLayoutRect().y);
            sb.append(" lrect.cx:");
            sb.append(getLayoutRect().cx);
            sb.append(" lrect.cy:");
            sb.append(getLayoutRect().cy);

            VMRect absRect = getAbsoluteRect(state);
            sb.append(" arect.x:");
            sb.append(absRect.x);
            sb.append(" arect.y:");
            sb.append(absRect.y);
            sb.append(" arect.cx:");
            sb.append(absRect.cx);
            sb.append(" arect.cy:");
            sb.append(absRect.cy);
            sb.append(" rel: ");
            sb.append(CMStringHelper.formatPoint(getRenderRect(state).x, getRenderRect(state).y));
            sb.append("-");
            sb.append(CMStringHelper.formatPoint(getRenderRect(state).getRight(), getRenderRect(state).getBottom()));
            int wtlX = this.getAbsoluteTopLeftX(state);
            int wtlY = this.getAbsoluteTopLeftY(state);
            sb.append(" abs: ");
            sb.append(CMStringHelper.formatPoint(wtlX, wtlY));
            sb.append("-");
            sb.append(CMStringHelper.formatPoint(wtlX + getRenderRect(state).cx, wtlY + getRenderRect(state).cy));
            if (scene.getSelection().isSelectable(this)) {
                sb.append(" selectable");
            }
            // Only 0, 1 and 2 print a word; any other alignment value adds nothing.
            switch (getHorizontalAlign()) {
            case 0:
                sb.append(" left");
                break;
            case 1:
                sb.append(" right");
                break;
            case 2:
                sb.append(" center");
                break;
            }
        }
        return sb.toString();
    }

    public boolean isFullWidth() {
        return false;
    }

    //
    // build methods

    public final void onBuildBegin(Node parent, int startAddress) {
        // addChild sets parent again and copies the parent's scene into this node. A null parent
        // leaves the node as a root and keeps its scene.
        this.parent = parent;
        this.startAddress = startAddress;

        if (this.parent != null) {
            this.parent.addChild(this);
        }
    }

    public void onBuildEnd(int endAddress) throws CMException {
        this.endAddress = endAddress;
    }

    //
    // size methods

    public void size(RenderState state) throws CMException {
        // Sizing first clears STYLE_ZOOM_IMAGE, then decides whether the node is drawn from a
        // bitmap. It uses a cached image when alwaysCheckCache is true, or loads one when the
        // state is zoomed, the selection allows this node and isZoomable is false. With an image,
        // the flag returns, the image size becomes the preferred size and children are not sized.
        // Otherwise each child is sized recursively.
        state.pushCurrentNode(this);

        // clear any temporarily set zoom flag
        clearStyle(STYLE_ZOOM_IMAGE, false);

        boolean cacheChecked = false;
        if (alwaysCheckCache()) {
            zoomImage
                = scene.getImageCache().loadZoomImageFromCache(getNodePath(), state.getPageWidth());

            cacheChecked = true;
        }
        // if the image wasn't found in cache, and the image can be created
        if (zoomImage == null && state.isZoomed() && scene.getSelection().isSelectable(this)
            && !isZoomable(state)) {
            zoomImage = loadZoomImage(state, cacheChecked);
        }

        if (null != zoomImage) {
            // restore zoom flag
            setStyle(STYLE_ZOOM_IMAGE, false);
            int cx = zoomImage.onImageGetSize().x;
            int cy = zoomImage.onImageGetSize().y;
            setPreferredSize(cx, cy, state);
            // The image is written to the cache even when it was just read from there.
            scene.getImageCache().saveZoomImageToCache(zoomImage, getNodePath(), state.getPageWidth(),
                false);
        } else if (children != null) {
            for (int i = 0; i < numchildren; ++i) {
                Node child = (Node) children.elementAt(i);
                child.size(state);
            }
        }

        state.popCurrentNode(0);
        
    }

    public void setPreferredSize(int cx, int cy, RenderState state) {
    	// Delegates to layoutRect.ensureMinimumSize instead of assigning cx and cy.
    	// getPreferredSizeX and getPreferredSizeY later read layoutRect back unless a zoom image
    	// overrides it.
    	layoutRect.ensureMinimumSize(cx, cy);

    }

    public void onSizeEnd(int cx, int cy, RenderState state){
		setPreferredSize(cx, cy, state);
    }
    
    public VMPoint getPreferredSize(RenderState state) {
        int cx = getPreferredSizeX();
        int cy = getPreferredSizeY();

        return new VMPoint(cx, cy);
    }

    public int getPreferredSizeX() {
        // The zoom image's size wins only when both the flag and the image are present.
        if (checkStyle(STYLE_ZOOM_IMAGE) && zoomImage != null) {
            return zoomImage.onImageGetSize().x;
        }
        return layoutRect.cx;
    }

    public int getPreferredSizeY() {
        if (checkStyle(STYLE_ZOOM_IMAGE) && zoomImage != null) {
            return zoomImage.onImageGetSize().y;
        }
        return layoutRect.cy;
    }

    public VMPoint getMaxSize(RenderState state) {
        // Never returns null; an unset value reads as VMPoint.ZERO.
        if (null == maxSize)
            return VMPoint.ZERO;
        return maxSize;
    }

    public void setMaxSize(VMPoint maxSize) {
        this.maxSize = maxSize;
    }

    //
    // layout methods

    public void resetLayout() {
        // Zeroes layoutRect and drops zoomImage and its flag throughout the subtree, so the next
        // size pass rebuilds them. rect, unzoomedRect and paintZoomImage are kept, so painting
        // still uses the previous geometry until onLayoutEnd.
        layoutRect.setRect(0, 0, 0, 0);
        zoomImage = null;
        clearStyle(STYLE_ZOOM_IMAGE, false);
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            getChild(i).resetLayout();
        }
    }

    public void layout(RenderState renderState, int x, int y) throws CMException {
        renderState.pushCurrentNode(this);
        // A zoom-image node takes the image's size at (x,y) and skips its layout object. Every
        // other node delegates to getLayout(), which is FlowLayout in the base class.
        if (checkStyle(STYLE_ZOOM_IMAGE) && zoomImage != null)
        {
            int cx = zoomImage.onImageGetSize().x;
            int cy = zoomImage.onImageGetSize().y;
            setLayout(x, y, cx, cy, renderState);
        }
        else {
            ILayout layout = getLayout();
            layout.layout(this, renderState, x, y);
        }
        renderState.popCurrentNode(0);
    }
    
    /**
     * Alternative to layout() that lays out the children first.
     */
    public void layout2( RenderState renderState, int x, int y) throws CMException{
        renderState.pushCurrentNode(this);
        
        // Only the flag is checked here, whereas layout() also requires a non-null zoomImage.
        if (checkStyle(STYLE_ZOOM_IMAGE) ){
        	// nothing to do for zoom image
        }else{
	    	for(int i=0;i<getChildCount();i++) {
	    		Node child = getChild( i );
	    		boolean widthForced = false;
	    		// For a table cell with no width in the state, a text-bearing cell spanning
	    		// several columns is capped at the sum of the spanned column widths. That width is
	    		// held in the state only while this child is laid out, then reset to 0. colspan is
	    		// clipped to the remaining columns. Example: colspan 3 at column 4 of 5 columns
	    		// gives 1, so no cap applies.
	    		if(type == Node.TYPE_TABLE_CELL && renderState.getWidth(this) == 0){
	    			CellNode cell = (CellNode)this;
	    			
	    			TableNode table = cell.getTable();
	    			
	    			int colspan = Math.min(cell.getColspan(), table.getColumnCount()-cell.getColumn());

	    			if(colspan>1 && cell.hasTextNodeChild()){
                        cell.getTablePart();
	    				VMRect cellExtent = new VMRect();
		    	    	for (int span = 0; span < colspan; span++)
		    	    		cellExtent.cx = cellExtent.cx + table.getColumnWidth(cell.getColumn()+span);
		    	    	
		    	    	// limit the cell to the width of the columns it spans
		    	    	if (layoutRect.cx >= cellExtent.cx){
			    	    	layoutRect.cx = cellExtent.cx;
			    	    	renderState.setWidth(cellExtent.cx);
			    	    	widthForced = true;
		    	    	}
	    			}
	    		}
	    		child.layout2( renderState, x, y );
	    		if(widthForced){
                    renderState.setWidth(0);
	    		}
	    	}
	        // Children are laid out first, then this node's own layout runs over their results.
	        ILayout layout = getLayout();
	        layout.layout( this, renderState, x, y );
        }
        renderState.popCurrentNode(0);
    }

    public ILayout getLayout() {
        return FlowLayout.instance();
    }
    
    public int getMargin() {
        return 2;
    } // client rect margin around node rect
    
    public int getPadding() {
        return 0;
    } // client rect padding within border of node rect

    public void setLayout(int x, int y, int cx, int cy, RenderState state) {
        layoutRect.setRect(x, y, cx, cy);
    }

    public final VMRect getLayoutRect() {
        return layoutRect;
    }

    public void setTempLayoutCx(int tempLayoutCx) {
        this.tempLayoutCx = tempLayoutCx;
    }

    public void onLayoutEnd(RenderState renderState) throws CMException {
        renderState.pushCurrentNode(this);
        int childCount=getChildCount();
        // The alignment pass runs only for flow-laid, non-zoom, non-table-part nodes with a
        // nonzero tempLayoutCx. The spare width is layoutRect.cx minus tempLayoutCx: right-aligned
        // children shift by all of it and centred ones by half. A cell's non-left alignment
        // overrides its children's. Example: cx 200, tempLayoutCx 150 and a centred child at 10
        // moves the child to 35.
        if (!checkStyle(STYLE_ZOOM_IMAGE) && getLayout().layoutType() == ILayout.LAYOUTTYPE_FLOW
            && type != TYPE_TABLE_PART && tempLayoutCx != 0) {
            if(isFullWidth()){
            	// span whole width
            	layoutRect.x=0;
            	layoutRect.cx= getPreferredSize( renderState ).x;
            }
            int offset = layoutRect.cx - tempLayoutCx;
            for(int i=0;i<childCount;i++) {
                Node child = getChild(i);
                // alignment: 0 left, 1 right, 2 center
                int hAlign = type == Node.TYPE_TABLE_CELL && getHorizontalAlign() != 0 ? getHorizontalAlign() : child.getHorizontalAlign();
                if (hAlign == 2 || hAlign == 1) {
                    int x = child.getLayoutRect().x;
                    if (hAlign == 2) {
                        x += offset/2;
                    }
                    else {
                        x += offset;
                    }
                    // A negative result for a child that started right of 0 stops the pass,
                    // leaving it and later children unshifted. A child already at 0 or less is
                    // clamped to 0. Example: offset -30 and a right-aligned child at 10 gives -20,
                    // which ends the loop.
                    if (x < 0 && child.getLayoutRect().x > 0) {
                        break;
                    }
                    else if (x < 0) {
                        x = 0; //If bigger than screen than set to zero
                    }
                    child.getLayoutRect().x = x;
                }
            }
        }
        // This runs after the shifts above and before the children's own onLayoutEnd, so each
        // child copies its shifted layoutRect into rect.
        transferToRenderRect(renderState.isZoomed());

        if (!checkStyle(STYLE_ZOOM_IMAGE)) {
            for (int i=0; i < childCount; ++i) {
                Node child = getChild(i);
                child.onLayoutEnd(renderState);
            }
            // Non-zoom nodes drop any paint image. A zoom node moves zoomImage into paintZoomImage
            // and clears zoomImage. A flagged node whose zoomImage is null keeps its previous
            // paint image.
            paintZoomImage = null;
        } else if (null != zoomImage) {
            paintZoomImage = zoomImage;
            zoomImage = null;
        }
        // Cleared so getMaxSize reports ZERO until setMaxSize is called again.
        maxSize = null;

        renderState.popCurrentNode(0);
    }

    //
    // paint methods

    /** 
     * paint the node onto the content */
    public void paint( RenderState state )
            throws CMException{
        if( wouldDebugLog && VM.wouldLog(CLASS, 0)) {
            VM.log(CLASS, 0, toString()+" paint begin");
        }

        // Check if node is outside of clipping rect:
        if (state.getClipRect() != null) {
            // A node whose absolute rect misses the clip rect returns before pushing onto the
            // state, so no pop is owed, and its children are skipped as well.
            VMRect rect = getAbsoluteRect(state);
            if (!state.getClipRect().intersects(rect)) {
                if( wouldDebugLog && VM.wouldLog(CLASS, 0)) {
                    VM.log(CLASS, 0, toString()+" paint end (clipped out)");
                }
                return;
            }
        }

        // Adjust painting state according to current node location & settings.
        state.pushCurrentNode(this);

        boolean drawSelection = false;
        
        VMRect clientRect = new VMRect(getRenderRect(state));

        // If node is zoomed, then paint from zoom image (11: selection-only pass).
        if (paintZoomImage != null && state.getExec() != 11) {
            // zoom image is smaller than the node so we need to paint the background here.
            if (paintZoomImage.onImageGetSize().x < clientRect.cx || paintZoomImage.onImageGetSize().y < clientRect.cy) {
            	paintBackground(state, clientRect, true);
            }
            state.getPainter().drawImage(0, 0, paintZoomImage);

            if (state.isSelected()) {
                paintSelection(state);
            }

            state.popCurrentNode(0);
            if (wouldDebugLog && VM.wouldLog(CLASS, 0)) {
            	VM.log(CLASS, 0, toString() + " paint end (zoom image)");
            }

            return; // no need to paint children
        }

        // Paint background for node.
		drawSelection = paintBackground(state, clientRect, false);
      
        //
        // paintChildren
        if( numchildren>0 ) {
            for(int i=0;i<numchildren;i++) {
                Node child = (Node)children.elementAt(i);
                child.paint( state );
            }
        }

        // draw selection
      	if (state.isSelected() && drawSelection) {
       		paintSelection(state);
    	}
        state.popCurrentNode(0);
    }
    
    
    /** 
     * paints the background of the node */
    public boolean paintBackground(RenderState state, VMRect clientRect, boolean forceDrawSelection) {
        // When the node is selected and colorable and the caller is not forcing the outline, the
        // state switches to the selection colours and false is returned. The fill uses the state's
        // back colour, one pixel wider and taller than the client rect, and a CellNode with a text
        // child starts one pixel in. Example: cx 100 and cy 20 fill (0,0,101,21), or (1,0,100,21)
        // for such a cell.
        boolean drawSelection = true;
        if( (state.isSelected() && isColorable()) && !forceDrawSelection){
        	// color this object and any focus subobjects
            state.setBackColor( VMColor.SELECTION_FILL_COLOR );
            state.setTextColor( VMColor.SELECTION_TEXT_COLOR );
            drawSelection = false;
	    }
        
        int backColor = state.getBackColor();

        // 0x0F000000 means no background to fill
        if( backColor != 251658240 ){
            state.getPainter().setColor( backColor );
            int xOffset = 0;
            int xLength = clientRect.cx + 1;

            if (this instanceof CellNode) {
                CellNode c = (CellNode)this;
                if (c.hasTextNodeChild()) {
                    xOffset = 1;
                    xLength = clientRect.cx;
                }
            }

            state.getPainter().fillRect(xOffset, 0, xLength, clientRect.cy + 1);
        }

    	return drawSelection;
    }
    
    public void onPaintEnd(RenderState state) {}

    //
    // find methods

    /** 
     * find all text in the node */
    public void find(FindState state) throws CMException {
        // The base node only walks its children in order, keeping itself on the state's node stack
        // while they run.
        state.pushCurrentNode(this);
        for(int i=0; i<getChildCount(); i++) {
            Node child = getChild(i);
            child.find(state);
        }
        state.popCurrentNode(0);
    }

    // 
    // node path methods

    public String getNodePath() {
        // Builds the dot-separated sibling indexes from the root down, with the root itself as the
        // empty string. Example: the third child of the root's first child gives "0.2". The lookup
        // compares identity, because equals treats nodes with the same addresses and type as
        // equal. These paths are the image-cache keys used by size and loadZoomImage.
        if (parent != null && parent.children != null) {
            int siblingCount = parent.numchildren;
            int siblingIndex = -1;
            for (int i=0; i<siblingCount; ++i) {
                if (this == parent.children.elementAt(i)) {
                    siblingIndex = i;
                    break;
                }
            }
            if (siblingIndex == -1) { // this shouldn't happen
                if (VM.wouldLog(CLASS, 3)) {
                    VM.log(CLASS, 3, "can't find sibling index");
                }
                return "e";
            }
            String nodePathID = parent.getNodePath();
            if (nodePathID.length() > 0) {
                nodePathID += '.';
            }
            nodePathID += Integer.toString(siblingIndex);
            return nodePathID;
        } else {
            return "";
        }
    }

    /**
     * Reads decimal digits up to the next '.', descends into that child and continues after the
     * separator. Reaching the end of the string returns the current node, so "" gives this node.
     * Other characters are logged and skipped, so "1x2" reads as 12. Long digit runs can overflow,
     * and a negative or out-of-range index returns null.
     */
    public Node findNodeFromNodePath(String nodePath, int startIndex) {
        if (nodePath == null)
            return null;

        if (startIndex < 0)
            return null;

        if (startIndex >= nodePath.length())
            return this;

        final int NODE_PATH_SEPARATOR = '.';
        final int NODE_PATH_0 = '0';
        final int NODE_PATH_9 = '9';

        int childIndex = 0;

        boolean done = false;

        while (!done && startIndex < nodePath.length()) {
            final char ch = nodePath.charAt(startIndex);
            switch (ch) {
                case NODE_PATH_SEPARATOR:
                    done = true;
                    break;
                case NODE_PATH_0:
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case NODE_PATH_9:
                    childIndex *= 10;
                    childIndex += (ch - '0');
                    break;
                default: {
                    if (VM.wouldLog(CLASS, 2)) {
                        VM.log(CLASS, 2, "invalid char in node path: " + ch);
                    }
                }
            }
            startIndex++;
        }

        if (childIndex >= 0 && childIndex < numchildren) {
            Node child = getChild(childIndex);
            return child.findNodeFromNodePath(nodePath, startIndex);
        } else {
            if (VM.wouldLog(CLASS, 3)) {
                VM.log(CLASS, 3, "invalid child index in node path: "
                    + childIndex);
            }
            return null;
        }
    }
    
    /**
     * When a subclass returns true, size() looks in the image cache before deciding whether to
     * build a zoom image.
     */
    public boolean alwaysCheckCache(){
    	return false;
    }

    //
    // Object methods

    public boolean equals(Object o) {
        // Only the address range and type are compared; id, rects and style are ignored. Two
        // unbuilt nodes of the same type both carry -1 addresses and so compare equal.
        boolean isEquals = false;
        if( o instanceof Node ){
            Node other = (Node) o;
            if (getStartAddress() == other.getStartAddress()) {
                if (getEndAddress() == other.getEndAddress()) {
                    if (getType() == other.getType()) { //we'll assume the id of the other node is the same
                        isEquals = true;
                    }
                }
            }
        }
        return isEquals;
    }

    //
    // internal methods

    private int getAbsoluteTopLeftX(RenderState state) {
        // The root contributes 0 regardless of its own rect, and every other node adds its
        // render-rect x. Example: root, then A at x 10, then B at x 5 gives B an absolute x of 15.
        return parent == null ? 0 : parent.getAbsoluteTopLeftX(state) + getRenderRect(state).x;
    }

    private int getAbsoluteTopLeftY(RenderState state) {
        return parent == null ? 0 : parent.getAbsoluteTopLeftY(state) + getRenderRect(state).y;
    }
}
