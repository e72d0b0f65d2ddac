package com.norbevia.mobile.prompts;

import java.util.Vector;

/**
 * An intermediary between a model prompt node and the UI.
 * 
 * This object is stored in a cookie map using the item itself as the key.
 * If the item is 'placeholder' it is flagged as the item is pending a server 
 * call to fetch its offspring.
 */
public class TreePromptNodeCookie {
	/**
	 * Hosts a cookie.
	 */
	public interface ITreeNodeHost
	{
		TreePromptNodeCookie getNodeCookie(TreePromptNode item);
		void nodeChanged(TreePromptNode item);
	}

	private final String path;
	private final TreePromptNode item;
	
	private Exception exception;
	private boolean checked = false;
	private boolean infered = false;
	private boolean preSelected = false;
	private final ITreeNodeHost host;
	
	public TreePromptNodeCookie(final ITreeNodeHost host, final TreePromptNode item, final String path, final boolean checked) 
	{
		this.item = item;
		this.path = path;
		this.host = host;
		this.checked = checked;
	}
	
	public final String getPath() {
		return path;
	}
	
	public TreePromptNode getItem() {
		return item;
	}
	
	public Exception getException() {
		return exception;
	}
	public void setException(final Exception exception) {
		this.exception = exception;
	}
	public boolean isChecked() {
		return checked;
	}
	public boolean isInfered() {
		return infered;
	}
	public boolean isPreSelected() {
		return preSelected;
	}
	
	
	/**
	 * Flip the checked state.
	 * 
	 * @return new state
	 */
	public boolean flipCheck()
	{
		if (!checked)
			check();
		else
			uncheck();
		
		return checked;		
	}
	
	/**
	 * Infers its parents. Set node as infered and signals changed.
	 */
	private void infer() 
	{
		// A checked node keeps its own state, but the inference still climbs past it to the root.
		if (!checked)
		{
			infered = true;
			host.nodeChanged(item);
		}
		if (!item.isRoot())
			host.getNodeCookie(item.getParent()).infer();
	}
	
	/**
	 * Called at the user interface level only. 
	 */
	public void check() 
	{
		checked = true;
		infered = false;
		// A null item has no node to signal or parent to infer.
		if (item != null) {
			host.nodeChanged(item);
			if (!item.isRoot()) {
				host.getNodeCookie(item.getParent()).infer();
			}
		}
	}
	
	/**
	 * Called while loading the model.
	 * @param flag
	 */
	public void setPreSelected(final boolean flag)
	{
		preSelected = flag;
	}

	/**
	 * Remove inference from parent up.
	 */
	public void uncheck() 
	{
		
		// Unchecking an explicitly checked node, or one that is neither checked nor inferred,
		// leaves it inferred only if some child is still checked or inferred.
		if (checked || !infered)
		{
			checked = false;
			if (hasCheckedChildren() || hasInferedChildren())
				infered = true;
		}
		else 
		{
			// currently inferred.
			// only drop the inference if no child is checked or inferred
			//
			if (!hasCheckedChildren() && !hasInferedChildren())
				infered = false;
		}
		
		host.nodeChanged(item);

		// Walks up the tree, but stops at the first checked ancestor, which keeps its state.
		if (item != null && !item.isRoot())
		{
			final TreePromptNodeCookie c = host.getNodeCookie(item.getParent());
			if (!c.isChecked())
				c.uncheck();
		}
	}
	
	private boolean hasChecked(final Vector v)
	{
		for (int i=0; i<v.size(); i++)
		{
			// Every child must already have a cookie registered with the host.
			final TreePromptNodeCookie c = host.getNodeCookie( (TreePromptNode) v.elementAt(i) );
			if (c.isChecked())
				return true;
		}
		return false;		
	}

	private boolean hasInfered(final Vector v)
	{
		for (int i=0; i<v.size(); i++)
		{
			final TreePromptNodeCookie c = host.getNodeCookie( (TreePromptNode) v.elementAt(i) );
			if (c.isInfered())
				return true;
		}
		return false;		
	}

	public boolean isPlaceholder()
	{
		// A null path marks a node whose children have not yet been fetched from the server.
		if (path == null)
			return true;
		return false;
	}
	
	private boolean hasCheckedChildren()
	{
		if (item == null) return false;
		return hasChecked(item.getChildren());
	}

	private boolean hasInferedChildren()
	{
		if (item == null) return false;
		return hasInfered(item.getChildren());
	}
	
	public String toString()
	{
		return item.getDisplayValue();
	}
}
