/*
 * Lists portal items through MobileServiceProxy and caches each listed directory's items under its
 * path. list fetches when the path is not cached or refresh is set, passing the path straight to
 * browsePortal, or an empty string for "/". Any directory can therefore be listed without first
 * listing its parents. getPortalItem, connect and describe never fetch; they search the cached
 * array of the path's parent. render shows each item by the last segment of its sourcePath, with
 * folders ending in a slash.
 */
package com.norbevia.mobile.client;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.model.data.PortalItem;
import com.norbevia.mobile.task.ITaskMonitor;

import java.io.IOException;
import java.util.Hashtable;

public final class PortalSystem implements IResourceExplorer {
    private static final Hashtable EMPTY = new Hashtable(0);

    /**
     * Maps directory paths, as given to list, to the PortalItem arrays returned by browsePortal.
     */
    private final Hashtable cacheSourcePath = new Hashtable();
    private final MobileServiceProxy service;

    public PortalSystem(MobileServiceProxy service) {
        this.service = service;
    }

    public final String getHostType() {
        return "Norbevia Portal"; //$NON-NLS-1$
    }

    private PortalItem[] getCached(String path) {
        return (PortalItem[]) cacheSourcePath.get(path);
    }

    public boolean isCached(String path) {
        return cacheSourcePath.containsKey(path);
    }

    public final void reset() {
        cacheSourcePath.clear();
    }

    public Object connect(String path) throws IOException {
        return getPortalItem(path);
    }

    public Hashtable describe(String path) throws IOException {
        PortalItem pi = getPortalItem(path);
        if (pi == null) { return EMPTY; }

        Hashtable result = new Hashtable();
        result.put("sourcepath", pi.sourcePath); //$NON-NLS-1$
        result.put("cmpath", pi.cmPath); //$NON-NLS-1$
        // itemType is boxed because a Hashtable holds only objects.
        result.put("type", new Integer(pi.itemType)); //$NON-NLS-1$
        result.put("label", pi.label); //$NON-NLS-1$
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
     * Names come from getName on each sourcePath, so only the last path segment is shown, in the
     * same order as the cached items.
     */
    private String[] render(PortalItem[] pi) {
        String[] names = new String [pi.length];
        for (int i = 0; i < pi.length; i++) {
            String name = getName(pi[i].sourcePath);
            // 51 marks a file; anything else is a folder
            if (pi[i].itemType != 51) {
                names[i] = name + "/"; //$NON-NLS-1$
            } else {
                names[i] = name;
            }
        }
        return names;
    }

    public String[] listRoots() throws IOException {
        return list("/", false); //$NON-NLS-1$
    }

    public PortalItem[] listAsPortalItems(String path) {
        if (CMPathHelper.isFile(path)) {
            return new PortalItem[] { getPortalItem(path) };
        }
        return getCached(path);
    }

    /**
     * Returns null until the parent has been listed. Folders match on sourcePath plus a slash and
     * files on sourcePath alone, so a folder with sourcePath "/Public/Sales" is found only by
     * "/Public/Sales/".
     */
    public PortalItem getPortalItem(String path) {
        String parent = getParent(path);
        PortalItem[] pi = getCached(parent);

        if (pi == null) {
            return null;
        }
        for (int i = 0; i < pi.length; i++) {
            if (pi[i].itemType != 51) {
                if (path.equals(pi[i].sourcePath + "/")) { return pi[i]; } //$NON-NLS-1$
            } else {
                if (path.equals(pi[i].sourcePath)) { return pi[i]; }
            }
        }
        return null;
    }

    public String[] list(String path) throws IOException {
        return list(path, false);
    }

    public String[] list(String path, boolean refresh) throws IOException {
        try {
            if (!isCached(path) || refresh) {
            	 if (path.equals("/"))
            	 {
                 	// The root is requested with an empty path rather than "/", yet cached under
                 	// "/" so that listRoots and later lookups find it.
                 	PortalItem[] pi = service.browsePortal("", ITaskMonitor.NULL); 
            		 cacheSourcePath.put(path,pi);
            	 }
            	 else
            	 {
            		 cacheSourcePath.put(path,service.browsePortal(path,ITaskMonitor.NULL));
            	 }
            }
            // Renders whatever the cache now holds for the path, whether it was just fetched or
            // reused.
            return render(getCached(path));
        } catch (CMException cme) {
            // Service failures become IOException carrying the CMException's text, as the
            // interface requires.
            throw new IOException(cme.toString());
        }
    }

}
