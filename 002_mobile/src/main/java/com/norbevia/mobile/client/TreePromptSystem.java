/*
 * Exposes a prompt tree as a path hierarchy that can be listed and described like a file system.
 * The root path "/" lists the tree's roots. Any other path is resolved by finding its node among
 * the cached children of its parent; the service then browses that node, and its children are
 * cached under the path. Because the cache maps a path to its child nodes, a path resolves only
 * after its parent has been listed, starting from "/". Path segments are node display values.
 */
package com.norbevia.mobile.client;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.prompts.PTree;
import com.norbevia.mobile.prompts.TreePromptNode;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class TreePromptSystem implements IResourceExplorer
{

	public TreePromptSystem(MobileServiceProxy service, PTree tree, String conversation)
	{
		this.service = service;
		this.tree = tree;
		this.conversation = conversation;
	}

	public final String getHostType()
	{
		return "Tree Prompt";
	}

	private TreePromptNode[] getCached(String path)
	{
		// Returns null for any path that has not yet been listed successfully.
		return (TreePromptNode[]) cacheSourcePath.get(path);
	}
	public boolean isCached(String path)
	{
		return cacheSourcePath.containsKey(path);
	}

	// Discards any caches hanging around
	public final void reset()
	{
		// After clearing, only "/" can be listed directly, and deeper paths must be listed again
		// level by level before they resolve.
		cacheSourcePath.clear();
	}

	public Object connect(String path) throws IOException
	{
		return getTreePromptNode(path);
	}

	
	/**
	 * Builds a new table with the node's display and use values. An unresolved path gets the
	 * shared empty table instead.
	 */
	public java.util.Hashtable describe(String path) throws IOException
	{
		TreePromptNode pi = getTreePromptNode(path);
		if (pi == null)
		{
			return EMPTY;
		}
		java.util.Hashtable t = new java.util.Hashtable();
		t.put("displayValue", pi.getDisplayValue());
		t.put("useValue", pi.getUseValue());
		return t;
	}

	public static String getName(String path)
	{
		// Takes the last segment after splitting on '/', and returns the path unchanged when the
		// split gives no segments.
		String[] s = CMStringHelper.split(path, '/', false);
		if (s.length == 0)
		{
			return path;
		}
		return s[s.length - 1];
	}

	public String getParent(String path)
	{
		String p = CMPathHelper.getParent(path);
		// A trailing slash is dropped so the result matches cache keys. For example, "/a/" becomes
		// "/a", while "/" stays as the root key.
		if (p.length() > 1 && p.endsWith("/"))
		{
			return p.substring(0, p.length() - 1);
		}
		return p;
	}

	private String render(TreePromptNode pi)
	{
		return pi.getDisplayValue();
	}

	private String[] render(TreePromptNode[] pi)
	{
		String[] r = new String[pi.length];
		for (int i = 0; i < pi.length; i++)
		{
			r[i] = render(pi[i]);
		}
		return r;
	}

	public String[] listRoots() throws IOException
	{
		return list("/", false);
	}
	public String[] list(String path) throws IOException
	{
		System.out.println("listing path: " + path);
		return list(path, false);
	}

	/**
	 * Looks only in the parent's cached children and never calls the service, so it returns null
	 * until the parent has been listed. When display values are duplicated, the first match wins.
	 */
	public TreePromptNode getTreePromptNode(String path)
	{
		String parent = getParent(path);
		System.out.println("parent: " + parent);
		TreePromptNode[] pi = getCached(parent);
		if (pi == null)
		{

			return null;
		}
		String displayValue = CMPathHelper.getPathFname(path);
		for (int i = 0; i < pi.length; i++)
		{
			if (displayValue.equals(pi[i].getDisplayValue()))
			{
				return pi[i];
			}
		}
		return null;
	}

	/**
	 * Loads the same way as list but returns the nodes themselves, or null when a non-root path
	 * cannot be resolved. Passing refresh reloads and replaces the cached entry.
	 */
	public TreePromptNode[] listAsNodes(String path, boolean refresh)
	throws IOException
	{
		try {
			if (!isCached(path) || refresh)
			{
				if (path.equals("/")) {
					Vector v = tree.getRoots();
					TreePromptNode[] tnp = new TreePromptNode[v.size()];
					for (int i = 0; i < v.size(); i++)
						tnp[i] = (TreePromptNode) v.elementAt(i);
					
					System.out.println("putting path: " + path);
					// save them in the cache based on path
					cacheSourcePath.put(path, tnp);
				} else {
					TreePromptNode node = 
						getTreePromptNode(path);
					if (node != null) {					
						node = service.browseTreeNodePrompt(
								tree, node, conversation, null);
						
						// The node returned by browsing, not the cached one, supplies the
						// children.
						Vector v = node.getChildren();
				
						TreePromptNode[] tnp = new TreePromptNode[v.size()];
						for (int i = 0; i < v.size(); i++)
							tnp[i] = (TreePromptNode) v.elementAt(i);
						
						System.out.println("putting path: " + path);
						// save them in the cache based on path
						cacheSourcePath.put(path, tnp);
					}
				}
			}
			return getCached(path);
		}
		catch (CMException cme) {
			throw new IOException(cme.toString());
		}
	}


	/**
	 * A CMException from browsing is rethrown as an IOException carrying its text.
	 */
	public String[] list(String path, boolean refresh) throws IOException
	{
		try {
			if (!isCached(path) || refresh)
			{
				if (path.equals("/")) {
					Vector v = tree.getRoots();
					TreePromptNode[] tnp = new TreePromptNode[v.size()];
					for (int i = 0; i < v.size(); i++)
						tnp[i] = (TreePromptNode) v.elementAt(i);
					
					System.out.println("putting path: " + path);
					// save them in the cache based on path
					cacheSourcePath.put(path, tnp);
				} else {
					TreePromptNode node = 
						getTreePromptNode(path);
					if (node != null) {					
						node = service.browseTreeNodePrompt(
								tree, node, conversation, null);
						
						Vector v = node.getChildren();
				
						TreePromptNode[] tnp = new TreePromptNode[v.size()];
						for (int i = 0; i < v.size(); i++)
							tnp[i] = (TreePromptNode) v.elementAt(i);
						
						System.out.println("putting path: " + path);
						// save them in the cache based on path
						cacheSourcePath.put(path, tnp);
					}
				}
			}
			// Nothing is cached when the node for a non-root path was not found, which is reported
			// as an IOException.
			TreePromptNode[] cached = getCached(path);
			if (cached == null)
			{
				throw new IOException("Path not found: " + path);
			}
			// Display values come back in the same order as the cached nodes, so index i here
			// matches index i of listAsNodes.
			return render(cached);
		}
		catch (CMException cme) {
			throw new IOException(cme.toString());
		}
	}
	
	private final MobileServiceProxy service;
	private final PTree tree;
	private final String conversation;
	private final static Hashtable EMPTY = new Hashtable(0);

	/**
	 * Keyed by path string; each value holds the child nodes listed for that path.
	 */
	private final Hashtable cacheSourcePath = new Hashtable();
}
