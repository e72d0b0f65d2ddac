/*
 * Builds a tree of feed entries: the no-argument constructor makes a root with no parent, and add
 * appends children that point back to the node they were added to. Each node works out its type
 * from its object class through C8Helper.crackObjectClass when it is built. Siblings and full
 * titles are found by walking parent links. getChildren returns the children Vector itself, so
 * callers share it and can change it.
 */
package com.norbevia.mobile.model.data;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.C8Helper;

import java.util.Date;
import java.util.Vector;

public class AtomFeedNode {	

    private final AtomFeedNode parent;
    private final Vector children = new Vector();

    private final String atomID;
    private       String atomTitle;
    private final Date   atomUpdated;
    private final String atomContent;
    private final String atomLink;

    private final String cmPath;
    private final String cmStoreID;
    private final String cmObjectClass;

    private       int    type;
    private       boolean   leaf;

    /** Root constructor. */
    public AtomFeedNode() {
        // The root has a null parent, which isRoot and getAtomFullTitle test for; its title is "/"
        // and its object class is "root".
        this(null, "", "/", null, "", "", "/", "", "root");
    }
    
    public AtomFeedNode(AtomFeedNode parent, String atomID, String atomTitle, Date atomUpdated, String atomContentType, String atomLink, String cmPath, String cmStoreID, String cmObjectClass) {
        this.parent = parent;
        this.atomID = atomID;
        this.atomTitle = atomTitle;
        this.atomUpdated = atomUpdated;
        this.atomContent = atomContentType;
        this.atomLink = atomLink;
        this.cmPath = cmPath;
        this.cmStoreID = cmStoreID;
        this.cmObjectClass = cmObjectClass;  
        // setType can replace this later, so type may stop matching cmObjectClass.
        this.type = C8Helper.crackObjectClass(cmObjectClass);
    }

	public final AtomFeedNode getParent() {
		return this.parent;
	}
	
	public final Vector getSiblings() {
		if (isRoot()) return new Vector();

        AtomFeedNode parent = getParent();
        Vector kids = parent.getChildren();
        
        Vector v = new Vector();
        for (int i=0; i<kids.size(); i++) {
        	Object o = kids.elementAt(i);
			// equals is not overridden here, so it compares identity: only this node is skipped,
			// and every other child is kept even if its fields match.
			if (o.equals(this)) continue;
			v.addElement(o);
        }
        return v;
	}
	
	public final boolean isRoot() {
		if (parent == null) return true;
		return false;
	}
	
    public final boolean hasChildren() {
        return children.size() != 0;
    }
    
    public final void setLeaf(){
        leaf = true;
    }
    
    public final boolean isLeaf() {
        return leaf;
    }
    
	/**
	 * A child whose object class maps to ITEMTYPE_NULL is dropped without notice.
	 */
	public void add(String atomID, String atomTitle, Date atomUpdated, String atomContentType, String atomLink, String cmPath, String cmStoreID, String cmObjectClass) {
        // only known object classes become child nodes
        if (C8Helper.crackObjectClass(cmObjectClass) != C8.ITEMTYPE_NULL)
            children.addElement(new AtomFeedNode(this, atomID, atomTitle, atomUpdated, atomContentType, atomLink, cmPath, cmStoreID, cmObjectClass));
	}
    
	public Vector getChildren() {
		return children;
	}
	
	public String getAtomTitle() {
		return atomTitle;
	}
	
	public String getAtomFullTitle() {
        if (parent == null) return "";
        // The root adds nothing, so a child titled "a" under the root titled "/" gives ""+"/"+"a"
        // = "/a", not "//a".
        return parent.getAtomFullTitle() +"/"+atomTitle;
	}
	
	public String getAtomLink() {
		return atomLink;
	}
	
	public String getCmPath() {
		return cmPath;
	}
	
	public String getCmStoreID() {
		return cmStoreID;
	}
	
	public String getCmObjectClass() {
		return cmObjectClass;
	}
	
	/**
	 * Text views and printing show the store ID, not the title.
	 */
	public String toString() {
		return getCmStoreID();
	}
	
	public int getType() {
		return type;
	}
	
	public void setAtomTitle(String title) {
		this.atomTitle = title;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
