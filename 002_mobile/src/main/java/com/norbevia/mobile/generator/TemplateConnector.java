/*
 * Records, for each id, a template index plus a parent node path or a parent element, in parallel
 * arrays where slot i of each array belongs to the same entry. After the first add, each add
 * copies every array into one a slot longer, so n adds cost time proportional to n squared.
 * Lookups scan from the first entry and compare ids through isMatch.
 */
package com.norbevia.mobile.generator;

import java.util.Vector;

/**
 * Links objects from the page section being processed to the Template section generated previously.
 */
final class TemplateConnector {
    /**
     * Null until the first add; the lookups treat null as no entries and return -1 or null.
     */
    private String[] ids;
    private int[] templateIndexes;
    private String[] parentNodePaths;
    private IElement[] parentElements;

    /**
     * Fills ids, templateIndexes and parentNodePaths, the arrays getIds reads; parentElements is
     * not touched here.
     */
    public void add(final String id, final int templateIndex, final String parentNodePath) {
        if (ids == null) {
            ids = new String[1];
            ids[0] = id;

            templateIndexes = new int[1];
            templateIndexes[0] = templateIndex;

            parentNodePaths = new String[1];
            parentNodePaths[0] = parentNodePath;
        } else {
            String tempIds[] = new String[ids.length + 1];
            System.arraycopy(ids, 0, tempIds, 0, ids.length);
            tempIds[ids.length] = id;
            ids = tempIds;

            int tempIndex[] = new int[templateIndexes.length + 1];
            System.arraycopy(templateIndexes, 0, tempIndex, 0, templateIndexes.length);
            tempIndex[templateIndexes.length] = templateIndex;
            templateIndexes = tempIndex;

            String tempParent[] = new String[parentNodePaths.length + 1];
            System.arraycopy(parentNodePaths, 0, tempParent, 0, parentNodePaths.length);
            tempParent[parentNodePaths.length] = parentNodePath;
            parentNodePaths = tempParent;
        }
    }

    /**
     * Grows the arrays the same way as the path overload, but fills parentElements, the array
     * getParentElement reads.
     */
    public void add(final String id, final int templateIndex, final IElement parentElement) {
        if (ids == null) {
            ids = new String[1];
            ids[0] = id;

            templateIndexes = new int[1];
            templateIndexes[0] = templateIndex;

            parentElements = new IElement[1];
            parentElements[0] = parentElement;
        } else {
            String tempIds[] = new String[ids.length + 1];
            System.arraycopy(ids, 0, tempIds, 0, ids.length);
            tempIds[ids.length] = id;
            ids = tempIds;

            int tempIndex[] = new int[templateIndexes.length + 1];
            System.arraycopy(templateIndexes, 0, tempIndex, 0, templateIndexes.length);
            tempIndex[templateIndexes.length] = templateIndex;
            templateIndexes = tempIndex;

            IElement tempParent[] = new IElement[parentElements.length + 1];
            System.arraycopy(parentElements, 0, tempParent, 0, parentElements.length);
            tempParent[parentElements.length] = parentElement;
            parentElements = tempParent;
        }
    }

    /**
     * Returns the template index of the first matching entry, or -1 when none match or nothing was
     * added.
     */
    public int getTemplateIndex(final String id) {
        if (ids == null || templateIndexes == null) {
            return -1;
        }

        for (int i = 0; i < ids.length; i++) {
            if (isMatch(ids[i], id)) {
                return templateIndexes[i];
            }
        }

        return -1;
    }

    /**
     * Keeps the largest index among all matches: with entries for id a at indexes 2, 5 and 3 this
     * returns 5, while getTemplateIndex returns 2.
     */
    public int getLatestTemplateIndex(final String id) {
        int latestIndex = -1;

        if (ids == null || templateIndexes == null) {
            return -1;
        }

        for (int i = 0; i < ids.length; i++) {
            if (isMatch(ids[i], id)) {
                latestIndex = (latestIndex > templateIndexes[i]) ? latestIndex
                        : templateIndexes[i];
            }
        }

        return latestIndex;
    }

    /**
     * Collects the ids whose entry has exactly this template index and an equal parent path; ids
     * themselves are not passed through isMatch here. A negative index or null path yields null,
     * while valid arguments with no matching entry yield an empty array.
     */
    public String[] getIds(final int masterIndex, final String parentNodePath) {
        Vector idList = new Vector(1);

        if (masterIndex >= 0 && parentNodePath != null) {
            if (templateIndexes == null || parentNodePaths == null) {
                return null;
            }

            for (int i = 0; i < ids.length; i++) {
                if (masterIndex == templateIndexes[i]
                        && parentNodePaths[i].equals(parentNodePath)) {
                    idList.addElement(ids[i]);
                }
            }

            return (String[]) idList.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Needs both a matching id and an equal template index, and returns the parent of the first
     * such entry.
     */
    public IElement getParentElement(final String id, final int templateIndex) {
        if (ids == null || templateIndexes == null || parentElements == null) {
            return null;
        }

        for (int i = 0; i < ids.length; i++) {
            if (isMatch(ids[i], id) && templateIndex == templateIndexes[i]) {
                return parentElements[i];
            }
        }

        return null;
    }

    /**
     * replaceFirst treats the pattern as a regular expression, so its leading dot matches any
     * character; the reference ./layouts/layout/reportPages/p1 is stripped to /p1 and matches a
     * stored id /p1.
     */
    private boolean isMatch(final String idTemplate, final String idRef) {
        return idTemplate.equals(idRef)
                || idTemplate.equals(idRef.replaceFirst("./layouts/layout/reportPages", ""));
    }
}
