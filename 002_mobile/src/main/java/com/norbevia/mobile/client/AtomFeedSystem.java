/*
 * Browses an Atom feed tree through MobileServiceProxy and caches, for each directory path, the
 * array of child nodes fetched for it. list is the only method that fetches: the root is browsed
 * from a fresh AtomFeedNode, while any other path is browsed from its own node, which must already
 * be in its parent's cached listing. Directories therefore have to be listed from the root
 * downward. getAtomFeedNode, connect and describe only search those cached arrays, and render
 * turns an array into display names. After reset only "/" can be listed until its children are
 * cached again.
 */
package com.norbevia.mobile.client;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.model.data.AtomFeedNode;
import com.norbevia.mobile.task.ITaskMonitor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class AtomFeedSystem implements IResourceExplorer {
    /**
     * Returned by describe for any path it cannot resolve; every such caller receives this same
     * instance.
     */
    private static final Hashtable EMPTY = new Hashtable(0);

    /**
     * Keys are directory paths exactly as passed to list, such as "/"; values are AtomFeedNode
     * arrays holding that directory's children in the order the service returned them.
     */
    private final Hashtable cacheSourcePath = new Hashtable();
    private final MobileServiceProxy service;

    public AtomFeedSystem(MobileServiceProxy service) {
        this.service = service;
    }

    public final String getHostType() {
        return "Norbevia Atom Feed"; //$NON-NLS-1$
    }

    private AtomFeedNode[] getCached(String path) {
        return (AtomFeedNode[]) cacheSourcePath.get(path);
    }

    public boolean isCached(String path) {
        return cacheSourcePath.containsKey(path);
    }

    public final void reset() {
        cacheSourcePath.clear();
    }

    public Object connect(String path) throws IOException {
        return getAtomFeedNode(path);
    }

    public Hashtable describe(String path) throws IOException {
        AtomFeedNode node = getAtomFeedNode(path);
        if (node == null) { return EMPTY; }

        Hashtable result = new Hashtable();
        result.put("sourcepath", node.getAtomFullTitle()); //$NON-NLS-1$
        result.put("cmpath", node.getCmPath()); //$NON-NLS-1$
        result.put("type", node.getCmObjectClass()); //$NON-NLS-1$
        result.put("label", node.getAtomTitle()); //$NON-NLS-1$
        return result;
    }

    public static String getName(String path) {
        String[] parts = CMStringHelper.split(path, '/', false);
        if (parts.length == 0) { return path; }

        return parts[parts.length - 1];
    }

    public String getParent(String path) {
        return CMPathHelper.getParent(path);
    }

    /**
     * Builds a names array parallel to the node array and in the same order, so index i names node
     * i.
     */
    private String[] render(AtomFeedNode[] node) {
        String[] names = new String [node.length];	
        for (int i = 0; i < node.length; i++) {
        	
        	String title = node[i].getAtomTitle();
            // 51 marks a file; anything else is a folder
            if (node[i].getType() != 51) {
                names[i] = title + "/"; //$NON-NLS-1$
            } else {
                names[i] = title;
            }
        }
        return names;
    }

    public String[] listRoots() throws IOException {
        return list("/", false); //$NON-NLS-1$
    }

    /**
     * Does not fetch. A file path yields a one-element array whose element is null when the lookup
     * fails, and any other path yields its cached children, or null if it was never listed.
     */
    public AtomFeedNode[] listAsPortalItems(String path) {
        if (CMPathHelper.isFile(path)) {
            return new AtomFeedNode[] { getAtomFeedNode(path) };
        }
        return getCached(path);
    }

    /**
     * Searches only the cached listing of the parent, so it returns null until that parent has
     * been listed. A folder node matches its full title plus a slash and a file node its full
     * title alone: a folder titled "/Sales" is found by "/Sales/" but not by "/Sales".
     */
    public AtomFeedNode getAtomFeedNode(String path) {
 
        String parent = getParent(path);
        AtomFeedNode[] node = getCached(parent);

        if (node == null) {
            return null;
        }
        for (int i = 0; i < node.length; i++) {
            if (node[i].getType() != 51) {
                if (path.equals(node[i].getAtomFullTitle() + "/")) { return node[i]; } //$NON-NLS-1$
            } else {
                if (path.equals(node[i].getAtomFullTitle())) { return node[i]; }
            }
        }
        return null;
    }

    public String[] list(String path) throws IOException {
        return list(path, false);
    }

    public String[] list(String path, boolean refresh) throws IOException {
        try {
            // The root is browsed from a fresh node; other paths need their node already cached
            // under the parent, otherwise nothing is cached.
            if (!isCached(path) || refresh) {
            	 if (path.equals("/"))
            	 {
            		 AtomFeedNode root = new AtomFeedNode();
            		 // The node returned by the service is kept rather than the one passed in,
            		 // because the children are read from the result.
            		 root = service.browseAtomFeed(root, ITaskMonitor.NULL);          	            	            	            	         		 
            		 Vector children= root.getChildren();
            		 // The children Vector is copied into an array because the cache holds arrays
            		 // that getCached casts to AtomFeedNode[].
            		 AtomFeedNode[] afn=new AtomFeedNode[children.size()];
            		 for(int i=0;i<children.size();i++)
            		 {
            			 afn[i]=(AtomFeedNode) children.elementAt(i);
            		 }
                     System.out.println("putting path: "+path);
             		 cacheSourcePath.put(path,afn);
            	 }
            	 else
            	 {
            		 AtomFeedNode node= getAtomFeedNode(path);            		 
            		 if (node!=null){
	            		 node=service.browseAtomFeed(node,null);
	            		 Vector children= node.getChildren();
	            		 AtomFeedNode[] tnp=new AtomFeedNode[children.size()];
	            		 for(int i=0;i<children.size();i++)
	            		 {
	            			 tnp[i]=(AtomFeedNode) children.elementAt(i);
	            		 }
	     	            System.out.println("putting path: "+path);
	            		 cacheSourcePath.put(path,tnp);   
            		 }
            	 }
            }
            // Nothing is cached when the node for a non-root path was not found, which is
            // reported as an IOException.
            AtomFeedNode[] cached = getCached(path);
            if (cached == null) {
                throw new IOException("Path not found: " + path);
            }
            return render(cached);
        } catch (CMException cme) {
            // Service failures are rethrown as IOException, carrying the CMException's text, to
            // fit the IResourceExplorer signatures.
            throw new IOException(cme.toString());
        }
    }

}
