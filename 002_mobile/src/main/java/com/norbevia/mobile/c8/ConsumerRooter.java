package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Wraps a query machine so results are seen as though the public root were the top folder, with
 * source paths rewritten to begin with the public folders name.
 */
public class ConsumerRooter implements ICMQueryMachine {
    private final ICMQueryMachine queryMachine;

    // The public root offers 2 root paths:
    // - sourcePath is the actual location of the root folder
    // - cmPath is the cm representation, which belongs under /content
    // if cmPath is "/content", defaultRoot is set to true so we can query the Cm path directly
    private final C8.PortalItem publicRoot;

    // Since each item will have the entire source path, this is the search-path-above-root (parent name) so we can
    // chop this off of the source-path, and find the matching cm path
    private final String publicFolders;
    private boolean defaultRoot;

    public ConsumerRooter(ICMQueryMachine queryMachine, C8.PortalItem publicRootItem) {
        this.queryMachine = queryMachine;

        this.publicRoot = publicRootItem;

        // Both checks throw the same message, even when the item itself is null.
        if (publicRootItem == null) {
            throw new NullPointerException("consumerRoot.sourcePath shouldn't be null");
        }
        if (publicRootItem.sourcePath == null) {
            throw new NullPointerException("consumerRoot.sourcePath shouldn't be null");
        }
        // Handles the case when public root is the public folders root. This is the path "/content"
        if (publicRoot.cmPath.equals("/content")) {
            defaultRoot = true;
        }

        // Gets the parent folder name like ("Public Folders") and sets it to public folders field during initialization
        // phase.
        String[] bits = publicRoot.sourcePath.split("/");
        // Example: sourcePath "/Public Folders/Sales" gives "/Public Folders". A source path
        // without a second element throws ArrayIndexOutOfBoundsException.
        this.publicFolders = "/" + bits[1];
    }

    public C8.PortalItem getPublicRoot() {
        return publicRoot;
    }

    public C8.PortalItem[] findFromCMQuery(String cmQuery) throws CMException {
        // replace /content here if we aren't the defaultRoot, because c8 knows /content, not our child path
        if (!defaultRoot && cmQuery.equals("/content")) {
            cmQuery = publicRoot.cmPath;
        }
        return correctSourcePathAndFilter(queryMachine.findFromCMQuery(cmQuery));
    }

    public C8.PortalItem[] findFromSourcePath(String path) throws CMException {
        String fullSourcePath = path;
        // if the path BEGINS with the public folders path, then replace it with our public root path
        if (path.startsWith(publicFolders)) {
            fullSourcePath = publicRoot.sourcePath;
            String subStr = path.substring(publicFolders.length());
            fullSourcePath += (subStr.startsWith("/") ? subStr : "/" + subStr);
        }
        return correctSourcePathAndFilter(queryMachine.findFromSourcePath(fullSourcePath));
    }

    /**
     * Keeps the items outside /content and the items under the public root, and corrects the source path of the
     * latter.
     * 
     * @param pi the items to filter
     * @return the kept items
     * @throws CMException
     */
    private C8.PortalItem[] correctSourcePathAndFilter(C8.PortalItem[] pi) throws CMException {
        List<C8.PortalItem> l = new LinkedList<C8.PortalItem>();
        for (int i = 0; i < pi.length; i++) {
            C8.PortalItem item = pi[i];
            // item type 55: use the target cm path
            String path = item.itemType == 55 ? item.targetCMPath : item.cmPath;
            // Items outside /content are kept unchanged; those under it are kept only below the
            // public root.
            if (!path.startsWith("/content")) {
                l.add(item);

            }
            // check if the child cm path is a descendant of the public root
            else if (isDescendentCmObject(publicRoot.cmPath, path)) {
                populateSourcePath(item); // Prepend the correct source path section for searchPath-cmPath
                l.add(item);
            }
        }
        return l.toArray(new C8.PortalItem[l.size()]);
    }

    public static String convertSearchPathToSourcePath(String searchPath) {
        Matcher m = ICMQueryMachine.SOURCE_PATH_REGEX.matcher(searchPath);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String s = CMUrlHelper.encodeSourcePathElement(m.group(1));
            result.append("/" + s);
        }
        return result.toString();

    }

    /*
     * Sets the source path of an item under /content from its cm path, starting with the public folders name.
     */
    public void populateSourcePath(C8.PortalItem item) {
        String path = item.itemType == 55 ? item.targetCMPath : item.cmPath;
        if (path.startsWith("/content")) {
            // if item is root content path, then the correctSourcePath is just the prefix of all paths
            if (path.length() == 8) {
                item.sourcePath = publicFolders;
                return;
            }
            String fullSourcePath = publicFolders + convertSearchPathToSourcePath(path);
            if (!defaultRoot) {
                // Drops the root's own source path so that the root shows as the public folders
                // name; this assumes fullSourcePath is at least that long.
                String sub = fullSourcePath.substring(publicRoot.sourcePath.length());
                if (sub.isEmpty()) {
                    item.sourcePath = fullSourcePath;
                }
                else {
                    String r = publicFolders + sub;
                    item.sourcePath = r;
                }
            }
            else {
                item.sourcePath = fullSourcePath;
            }
        }
    }

    private static boolean isDescendentCmObject(String parentCmPath, String childCmPath) {
        // A plain prefix test, so a sibling such as "/content/a2" also counts under "/content/a".
        if (childCmPath.startsWith(parentCmPath)) {
            return true;
        }
        return false;
    }

    public String getSourcePath() {
        return this.publicRoot.sourcePath;
    }
}
