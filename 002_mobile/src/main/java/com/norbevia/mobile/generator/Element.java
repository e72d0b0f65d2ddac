/*
 * Models one node of a report element tree. The node holds a numeric type code, a parent link, an
 * ordered child list, style names and an inline style, and a dotted node path that locates it from
 * the root. addChild links a child and computes its path. removeHidden prunes children whose
 * styles mark them hidden. handleUrl rewrites relative URLs against the gateway or dispatcher URL
 * of the document's report, and the drill methods check drill contexts against the document's
 * drill targets. Many generation and setter methods are empty here and do nothing unless a
 * subclass overrides them.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillContextParam;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.vm.VM;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Vector;

public class Element implements IElement {
	
	/**
	 * Passed as the source class on every VM.log call in this class.
	 */
	private static Class CLASS = Element.class;
	
    /**
     * Element type codes: the constructor stores one in m_elementType, and
     * getChildrenOfElementType compares against it.
     */
    public static final int ELEMENT_BODY = 1;
    public static final int ELEMENT_CELL = 2;
    public static final int ELEMENT_CHART = 3;
    public static final int ELEMENT_FOOTER = 4;
    public static final int ELEMENT_HEADER = 5;
    public static final int ELEMENT_IMAGE = 6;
    public static final int ELEMENT_PAGE = 7;
    public static final int ELEMENT_PROMPT = 8;
    public static final int ELEMENT_ROW = 9;
    public static final int ELEMENT_TABLE = 10;
    public static final int ELEMENT_TEXTFRAME = 11;
    public static final int ELEMENT_MAP = 12;
    public static final int ELEMENT_DRILL = 13;
    public static final int ELEMENT_PAGEELEMENT = 14;
    public static final int ELEMENT_BLOCK = 15;
    public static final int ELEMENT_HTML = 16;
    public static final int ELEMENT_PBUTTON = 17;
    public static final int ELEMENT_PTEXTBOX = 18;
    public static final int ELEMENT_PDATE = 19;
    public static final int ELEMENT_PTIME = 20;
    public static final int ELEMENT_PDTIME = 21;
    public static final int ELEMENT_PINTRVL = 22;
    public static final int ELEMENT_PVALUE = 23;
    public static final int ELEMENT_PTREE = 24;
    public static final int ELEMENT_PSEARCH = 25;
    public static final int ELEMENT_PDSRC = 26;
    public static final int ELEMENT_HLINK = 27;
    

    protected Document document;
    protected int m_elementType;
    protected IElement m_parent;
    /**
     * Private so that the copy constructor and other callers set it through setID.
     */
    private String m_id;
    protected String m_name;
    protected String m_type;
    /**
     * Inline style that isHidden consults alongside the named styles.
     */
    protected IStyle unnamedStyle;
    /**
     * Holds style names as Strings; isHidden casts each entry to String and resolves it with
     * document.findNamedStyle.
     */
    protected Vector styles;
    protected Vector m_children; 


    protected Integer m_colspan;
    protected Integer m_rowspan;
    /**
     * Holds DrillContext objects; addDrillContext adds nothing when this is null.
     */
    protected Vector drillContexts;
    protected DrillContext m_currentDrillTarget;
    protected DrillContextParam m_currentDrillParameter;
    /**
     * Dot-separated sibling indexes from the root, such as "0.2.1"; a node with no parent gets "".
     */
    protected String m_nodePath;
    
    protected IDrillUpDownContext drillUpDownCtx;
    protected IPromptActionHints promptActionHints;
    

    /**
     * Starts with empty style, child and drill-context vectors and fresh default drill up/down and
     * prompt-hint objects, so none of these are null.
     */
    public Element(Document document, int elementType) {
        this.document = document;
        this.m_elementType = elementType;
        this.styles = new Vector();
        this.m_children = new Vector();
        this.drillContexts = new Vector();
        this.drillUpDownCtx = new DrillUpDownContext();
        this.promptActionHints = new PromptActionHints();
    }

    /**
     * The copy has no parent and no children. styles, drillContexts and unnamedStyle are assigned
     * by reference, so later changes through either element are seen by both. drillUpDownCtx and
     * promptActionHints are not assigned and stay null, so the setCanDrill* and setDrillUpDown*
     * methods do nothing on a copy.
     */
    public Element(Element elm) {
        m_parent = null;
        m_children = new Vector();

        document = elm.document;
        m_elementType = elm.m_elementType;
        setID(elm.getID());
        m_name = elm.m_name;
        m_type = elm.m_type;
        unnamedStyle = elm.unnamedStyle;
        styles = elm.styles;

        m_colspan = elm.m_colspan;
        m_rowspan = elm.m_rowspan;
        drillContexts = elm.drillContexts;
        m_currentDrillTarget = elm.m_currentDrillTarget;
        m_currentDrillParameter = elm.m_currentDrillParameter;
        m_nodePath = elm.m_nodePath;
    }

    public Document getDocument() {
        return document;
    }

    public int getElementType() {
        return m_elementType;
    }

    public IElement getParent() {
        return m_parent;
    }

    public void setParent(IElement parent) {
        m_parent = parent;
    }

    /**
     * Creates the vector on demand when it is null, so callers always get a Vector.
     */
    public Vector getStyles() {
        if (styles == null) {
            styles = new Vector(5);
        }
        return styles;
    }

    public String getID() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }

    public Integer getColspan() {
        return m_colspan;
    }

    public void setColspan(Integer colspan) {
        m_colspan = colspan;
    }

    public Integer getRowspan() {
        return m_rowspan;
    }

    public void setRowspan(Integer rowspan) {
        m_rowspan = rowspan;
    }

    public Vector getDrillContexts() {
        return drillContexts;
    }
    
    
    public void addDrillContext(DrillContext drillContext) {
        if (drillContexts != null) {
            drillContexts.add(drillContext);
        }
    }

    /**
     * The argument must be an IElement or the cast throws ClassCastException. The order matters:
     * setNodePath finds the child's index by searching the parent's list, so the child must
     * already be added and parented, or it gets path "".
     */
    public void addChild(IGenericElement childElm) {
    	
    	IElement child = (IElement)childElm;
        m_children.addElement(child);
        child.setParent(this);
        child.setNodePath();
    }

    /**
     * Every child must be an Element; storing any other IElement into the Element[] array throws
     * ArrayStoreException.
     */
    public IElement[] getChildren() {
        return (Element[]) m_children.toArray(new Element[0]);
    }

    /**
     * The create flag is ignored; the result is null when no inline style was set.
     */
    public IStyle getUnnamedStyle(boolean create){
        return unnamedStyle;
    }

    public void setUnnamedStyle(IStyle style) {
        unnamedStyle = style;
    }

    /**
     * Emits styles first, then hands all children to the array overload. Both hooks are empty
     * here, so output comes only from subclasses.
     */
    public void generateProgram(IGenerator generator, PrintStream out) {
        generateStyles(generator, out);
        IElement[] children = getChildren();
        generateProgram(children, generator, out);
    }

    /**
     * Writes a pre-order dump, prefixing each node with one dot per depth level; a grandchild
     * dumped from level 0 gets "..".
     */
    public void debugDumpTree(int level, PrintStream out) {
        for (int i=0; i<level; i++)
            out.print(".");
        debugDumpObject(out);
        for (int i=0; i<m_children.size(); i++) {
            Element child = (Element) m_children.elementAt(i);
            child.debugDumpTree(level+1, out);
        }
    }

    public void debugDumpObject(PrintStream out) {
    }

    /**
     * Leaves null, "cid:" references and URLs starting with "http" (which covers "https") or
     * "file" unchanged. A URL starting with "?" is resolved against the dispatcher URL; any other
     * value is resolved against the gateway URL.
     */
    protected String handleUrl(String url) {
        if (url != null && url.startsWith("cid:"))
            return url;

        if ((url != null) && (!url.startsWith("http") && !url.startsWith("file"))) {
            if (url.startsWith("?"))
                url = fixDispatcherUrl(url);
            else
                url = fixGatewayUrl(url);
        }
        return url;
    }

    /**
     * For urls that are relative, need to update the url based on the value of the gateway.  Since
     * the value can resolve to a relative url and the relative can be a ../ instead of pointing
     * to the host and port, this complicates life.  We need to pull the host and port from the 
     * URI that we were given and if the relative url has an alias, we need to change points at
     * that are http://..../<alias>/ with /../.  Also the path returned is a linux based path so 
     * all the windows based slashes need to be replaced with linux based. 
     * 
     */
    protected String fixGatewayUrl(String in) {
        // The base defaults to the full gateway URL; it is narrowed below only when an alias is
        // found and the URI parsed.
        String url = document.getReport().getGatewayUrl();

        URI uri;
        try {
            // On a parse failure the error is logged and uri stays null, so the raw gateway string
            // remains the base.
            uri = URI.parseURI(url, true);
        } catch (CMException e) {
            uri = null;
            VM.log(CLASS, 3, "couldn't parse URI '"+url+"'", e);
        }

        // Backslashes become forward slashes before any alias matching, so Windows-style paths
        // match too.
        if (!in.startsWith("http:") && !in.startsWith("https:") && !in.startsWith("file:")) {
        	in = in.replace('\\', '/');
        	String alias;
        	if (((alias = getGatewayAlias()) != null)) {
        		if (uri != null)
        			url = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        		else
        			VM.log(CLASS, 3, "couldn't build absolute URL for relative path '"+in+"'");

        		// substring(2) keeps the leading slash, so with alias "/gw" the input
        		// "../img/a.png" becomes "/gw/img/a.png". The following replaceAll treats its
        		// pattern as a regular expression.
        		if (in.startsWith("../"))
        			in = alias + in.substring(2);

        		in = in.replaceAll("//" + alias + "/", "/../");
        	}
        }
        
        // fixUrl still returns absolute input unchanged.
        return fixUrl(url, in);
	}
    
    
    /**
     * Returns the path part of the gateway URL. If the URL cannot be parsed, it logs the error and
     * falls back to the empty string.
     */
    protected String getGatewayAlias() {
        String  gwUrl = document.getReport().getGatewayUrl();
        
        try {
            URI uri = URI.parseURI(gwUrl, true);            
            return uri.getPath();
        } catch (CMException e) {
        	VM.log(CLASS, 3, "couldn't parse URI '"+gwUrl+"'", e);
        }

        return "";        
    }
    
    /**
     * A query such as "?a=1" is appended to the dispatcher URL after CMPathHelper.ensureDir
     * processes it.
     */
    protected String fixDispatcherUrl(String in) {
        return fixUrl(document.getReport().getDispatcherUrl(), in);
    }
    
    /**
     * Absolute http, https and file URLs pass through. Otherwise the result is
     * CMPathHelper.ensureDir(base) followed by the input with one leading slash removed.
     */
    private String fixUrl(String base, String in) { 
        if (in.startsWith("http:"))
            return in;
        if (in.startsWith("https:"))
            return in;
        if (in.startsWith("file:"))
            return in;

        String out = CMPathHelper.ensureDir(base);
        if (in.startsWith("/")) {
            out += in.substring(1);
        } else {
            out += in;
        }
        
        return out;
    }

    /**
     * Checks direct children only, with no recursion, and returns an empty array rather than null
     * when none match.
     */
    protected IElement[] getChildrenOfElementType(int elementType) {
        Vector results = new Vector();
        for (int i=0; i<m_children.size(); i++) {
            Element child = (Element) m_children.elementAt(i);
            if (child.getElementType() == elementType)
                results.addElement(child);
        }
        if (results.size() == 0)
            return new Element[0];
        return (Element[]) results.toArray(new Element[0]);
    }

    /**
     * Returns 0 when the child list is null.
     */
    public int numChildren() {
        return (m_children == null) ? 0 : m_children.size();
    }

    /**
     * An index outside 0 to numChildren()-1 makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public Element getChild(int index) {
        return (m_children == null) ? null : (Element) m_children.elementAt(index);
    }

    /**
     * Finds this node's index by identity (==) in the parent's list, then appends it to the
     * parent's path. With parent path "0.2" and index 1 the result is "0.2.1"; under a root whose
     * path is "" it is just "1".
     */
    public void setNodePath() {
        // if we have a parent, we can find our node path by appending our index within the parent to their path
        if (m_parent == null) {
            m_nodePath = "";
            return;
        }

        // find ourself in the parent's child list
        int siblingCount = m_parent.numChildren();
        int siblingIndex = -1;
        for (int i=0; i<siblingCount; i++) {
            if (this == m_parent.getChild(i)) {
                siblingIndex = i;
                break;
            }
        }

        // A node whose parent does not list it gets an empty path, the same as a root.
        if (siblingIndex == -1) {
            m_nodePath = "";
            return;
        }

        // we know our index in the parent; append that to parent's path
        if( m_parent.getNodePath() == null ) {
            m_parent.setNodePath();
        }
        String nodePathID = m_parent.getNodePath();

        if (nodePathID.length() > 0)
            nodePathID += ".";
        nodePathID += Integer.toString(siblingIndex);
        m_nodePath = nodePathID;
    }

    /**
     * Recomputes paths for this whole subtree using the given index instead of searching the
     * parent. A root ignores parentPath and gets "". A cycle in the tree recurses until
     * StackOverflowError.
     */
    public void resetNodePath(String parentPath, int index) throws StackOverflowError {
        if (m_parent == null) {
            m_nodePath = "";
        } else if ("".equals(parentPath)) {
            m_nodePath = ""+index;
        } else {
            m_nodePath = parentPath+"."+index;
        }

        // propagate down the tree
        for (int i=0; i<m_children.size(); i++) {
            Element child = (Element) m_children.elementAt(i);
            child.resetNodePath(m_nodePath, i);
        }
    }

    public String getNodePath() {
        return m_nodePath;
    }

    /**
     * Hidden children are collected first and removed in one step, so the list is not changed
     * while it is being indexed. Only the children that remain are then visited recursively.
     */
    public void removeHidden() {
        // remove the child elements tagged as hidden:true
        ArrayList toRemove = new ArrayList(m_children.size());
        for (int i=0; i<m_children.size(); i++) {
            Element child = (Element) m_children.elementAt(i);
            if (child.isHidden())
                toRemove.add(child);
        }
        m_children.removeAll(toRemove);

        // work down the tree
        for (int i=0; i<m_children.size(); i++) {
            Element child = (Element) m_children.elementAt(i);
            child.removeHidden();
        }
    }

    /**
     * Hidden if any named style is found, not deleted and hidden, or if the inline style is
     * hidden. The loop checks every style and does not stop at the first hidden one.
     */
    public boolean isHidden() {
        boolean isHidden = false;
        for (int i=0; i<styles.size(); i++) {
            String styleName = (String) styles.elementAt(i);
            IStyle style = document.findNamedStyle(styleName, false);
            if (style != null && !style.isDeleted() && style.isHidden())
                isHidden = true;
        }
        if (unnamedStyle != null && unnamedStyle.isHidden())
            isHidden = true;
        return isHidden;
    }

    public void addStyle(String styleName) {
    	styles.add(styleName);
    }

    /**
     * This hook and the ones below do nothing here; subclasses supply the behaviour.
     */
    protected void generateProgram(IElement elements[], IGenerator generator, PrintStream out) {
    }    

    protected void generateDrillThrough(IGenerator generator, PrintStream out) {
    }

    protected void generateDrillThrough(PrintStream out, Vector drillTargets) {
    }

    protected void generateStyles(IGenerator generator, PrintStream out) {
    }
    
    public void addDrillInfo(DrillTargetInfo drillInfo) {
    	
    }

	/**
	 * addArea appends to whatever vector this returns, so areas can be added only through an
	 * override that returns a Vector.
	 */
	public Vector getAreas() {
		return null;
	}

	public void setHeight(int height) {
		
	}

	public void setIsTitle(boolean isTitle) {
		
	}

	public void setUrl(String url) {
		
	}

	public void setMap(String map) {
		
	}

	public void setValue(String textNode) {
		
	}

	public void setWidth(int width) {
		
	}

	public void setIsLayout(boolean isLayout) {
		
	}

	public void generateElement(String blobHref, IGenerator generator, PrintStream out) {
		
	}

	public com.norbevia.mobile.prompts.Prompt getPrompt() {
        return null;
	}
	
	public IDrillUpDownContext getDrillUpDownContext() {
		return drillUpDownCtx;
	}
	
	public IPromptActionHints getPromptActionHints() {
		return promptActionHints;
	}
    
    public void setID( String id ) {
        m_id = id;
    }    
    
    /**
     * Counts the document's drill targets whose isValid() is true; returns 0 when the document has
     * no target vector.
     */
    public int validDrillTargets() {
        int iValid = 0;
        Vector targets = getDocument().getDrillTargets();
        if (targets != null) {
            for (int i = 0; i < targets.size(); i++) {
                DrillTargetInfo t = (DrillTargetInfo)targets.elementAt(i);
                if ( t.isValid() ) {
                    iValid++;
                }
            }
        }
        return iValid;
    }

    /**
     * Returns false for a null or empty list, when the document's unsupported-drill flag is set,
     * or when any context fails validateDrillContexts.
     */
    public boolean validateDrillthrough(Vector contexts) {
        
        //
        // If there are no contexts then there is nothing
        // to validate.
        //
        if (contexts == null || contexts.size() == 0) 
        {
            return false;
        }
        
        //
        // If the drill flag is set, then we have proactively
        // determined that drillthrough will fail.
        //
        if ( getDocument().hasUnsupportedDrillFlag() )
        {
        	return false;
        }

        //
        // Validate each context that we have as an input parameter.
        //
        if (validateDrillContexts( contexts ) == false)
        {
            return false;
        }
        return true;
    }
    
	/**
	 * Each context's drill index selects a target, and any target whose model path differs from
	 * the source fails the whole check. An index at or beyond the target count is skipped: with 2
	 * targets, index 3 passes. A negative index makes elementAt throw.
	 */
	public boolean validateDrillContexts(Vector drillContexts) {
		
		Vector targets = getDocument().getDrillTargets();
		
		for (int i = 0; i < drillContexts.size(); i++) {
			
			DrillContext context = (DrillContext) drillContexts.elementAt(i);
			int drillTargetIndex = context.getDrillIndex();

			if( targets != null && drillTargetIndex < targets.size() ) {
				
				DrillTargetInfo target = (DrillTargetInfo) targets.elementAt(drillTargetIndex);

				if( target.isModelPathSameAsSource() == false ) {
					
					return false;
				}
			}
		}
		
		return true;
	}
    

    /**
     * This setter and the three after it forward to the drill up/down context and do nothing when
     * it is null, as on a copy-constructed element.
     */
    public void setCanDrillUp(boolean canDrillUp) {
    	IDrillUpDownContext drillUpDownContext = getDrillUpDownContext();
    	if( drillUpDownContext != null ) {
    		drillUpDownContext.setCanDrillUp(canDrillUp);
    	}
    }
    
    public void setCanDrillDown(boolean canDrillDown) {
    	IDrillUpDownContext drillUpDownContext = getDrillUpDownContext();
    	if( drillUpDownContext != null ) {
    		drillUpDownContext.setCanDrillDown(canDrillDown);
    	}
    }
    
    public void setDrillUpDownContext(String context) {
    	IDrillUpDownContext drillUpDownContext = getDrillUpDownContext();
    	if( drillUpDownContext != null ) {
    		drillUpDownContext.setDrillUpDownContext(context);
    	}
    }
    
    public void setDrillUpDownWidget(int widgetIdx) {
    	IDrillUpDownContext drillUpDownContext = getDrillUpDownContext();
    	if( drillUpDownContext != null ) {
    		drillUpDownContext.setDrillUpDownWidget(widgetIdx);
    	}
	}
    
    /**
     * Appends area.clone() rather than the caller's object.
     */
    public void addArea(Area area) {
        getAreas().addElement(area.clone());
    }
}
