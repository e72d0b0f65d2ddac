/*
 * Holds one node of a tree of display/use value pairs, linked upward by a fixed parent reference
 * and downward by a child Vector that add fills. Equality and hashing come from the parent chain
 * plus the use value, so display text plays no part, and getSiblings relies on that identity to
 * leave the node itself out.
 */
package com.norbevia.mobile.prompts;

import java.util.Vector;

/**
 * A node of a tree model.
 */
public class TreePromptNode {
	
	private final TreePromptNode parent;
	private final Vector children = new Vector();

	/**
	 * Set only through setLeaf and independent of hasChildren, so a node stays non-leaf until a
	 * caller marks it.
	 */
	private boolean leaf;
	private final String displayValue;
	private final String useValue;

	public TreePromptNode( final String displayValue, final String useValue )
	{
		this(null, displayValue, useValue);
	}

	public TreePromptNode(final TreePromptNode parent, final String displayValue, final String useValue)
	{
		this.parent = parent;
		this.displayValue = displayValue;
		this.useValue = useValue;
	}

	public String getDisplayValue() {
		return this.displayValue;
	}

	public String getUseValue() {
		return this.useValue;
	}

	public final TreePromptNode getParent() {
		return parent;
	}

	/**
	 * Builds a new Vector on each call, empty for a root; any child equal to this one, meaning the
	 * same use value under the same parent, is left out, so a duplicate use value drops out too.
	 */
	public final Vector getSiblings() {
		if(isRoot() == true) {
			return new Vector();
		}
		Vector kids = getParent().getChildren();
		Vector v = new Vector();
		for(int i=0; i<kids.size(); i++) {
			final Object o = kids.elementAt(i);
			if(o.equals(this) == false) {
				v.addElement(o);
			}
		}
		return v;
	}

	public final boolean isRoot()
	{
		if (parent == null)
			return true;
		return false;
	}

	public final boolean hasChildren() {
		return children.size() != 0;
	}

	public final void setLeaf()
	{
		leaf = true;
	}

	public final boolean isLeaf() {
		return leaf;
	}

	/**
	 * The first argument becomes the child's use value and the second its display value, the
	 * reverse of the constructor's order.
	 */
	public void add( final String useValue, final String keyValue )
	{
		children.addElement( new TreePromptNode( this, keyValue, useValue ) );
	}
	
	public Vector getChildren() {
		return children;
	}
	
	public String toString() {
		return getDisplayValue();
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + ((useValue == null) ? 0 : useValue.hashCode());
		return result;
	}

	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TreePromptNode other = (TreePromptNode) obj;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		if (useValue == null) {
			if (other.useValue != null)
				return false;
		} else if (!useValue.equals(other.useValue))
			return false;
		return true;
	}
}
