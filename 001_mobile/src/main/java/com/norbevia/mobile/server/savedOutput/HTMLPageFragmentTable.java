package com.norbevia.mobile.server.savedOutput;

import com.norbevia.mobile.vm.VM;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a table of HTML Fragments used by the HTMLSavedOutputPageParser to keep track of elements of HTML that make up
 * the content of a particular page of the HTML. For example element <code>#FID</code> could make up a portion of page 1 and another
 * element <code>#OTHERID</code> might make up a portion of page 2. This table is used by the resulting HTML page, so it knows which
 * HTML elements need to be replaced when a previous or next link is clicked.
 */
public class HTMLPageFragmentTable {

    private static final Class<HTMLPageFragmentTable> CLASS = HTMLPageFragmentTable.class;

    //this table contains all of the HTML fragments of one renditions paged content.
    private Map<String, Integer> m_table = new LinkedHashMap<String, Integer>();

    //used to keep track of temporary HTML fragments without writing them out the table immediately
    private Set<String> m_bucket = null;

    /**
     * Create a new bucket for temporary HTML fragment ID's
     * 
     * @pre saveBucket has been called before another bucket is allocated (i.e. move bucket contents to table)
     */
    public void createNewBucket() {
        // A bucket left unsaved is dropped here, so its fragment ids never reach the table.
        if (m_bucket != null) {
            VM.log(CLASS, 2, "Discarding unsaved bucket."); //$NON-NLS-1$
        }
        m_bucket = new LinkedHashSet<String>();
    }

    /**
     * Adds a HTML fragment to the current temp. bucket
     * 
     * @param fid
     *            the id of the HTML fragment to add to the bucket
     * @return true if the fragment was able to be added, false otherwise.
     */
    public boolean addToBucket(String fid) {
        // Ids added while no bucket is open are ignored and reported as false.
        if (m_bucket != null) {
            m_bucket.add(fid);
            return true;
        }
        return false;
    }

    /**
     * Save the contents of the current temp bucket to the table with the associated pageId. This method must be called for elements
     * to be recorded, otherwise the bucket will be discarded.
     * 
     * @param pid
     *            the id of the page to associate the content with.
     * @return true if the bucket was saved, false otherwise.
     */
    public boolean saveBucket(int pid) {
        // First page wins: an id already mapped keeps its earlier page, so a fragment repeated on
        // page 2 still points at page 1.
        if (m_bucket != null) {
            for (String fid : m_bucket) {
                if (!m_table.containsKey(fid)) {
                    m_table.put(fid, pid);
                }
            }
            // Clearing the bucket makes a second save return false until createNewBucket opens
            // another.
            m_bucket = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the number of fragment ids recorded in the table.
     */
    public int size() {
        return m_table.size();
    }

    /**
     * @return the table represented as a JSON string.
     */
    public String getJSONString() {
        // The output uses single-quoted keys, e.g. {'#FID':0,'#OTHERID':1}, which is a JavaScript
        // object literal rather than strict JSON. Ids are written unescaped.
        StringBuilder out = new StringBuilder(8192);
        out.append("{"); //$NON-NLS-1$
        if (m_table.size() > 0) {
            int size = m_table.keySet().size();
            int count = 0;
            for (String fid : m_table.keySet()) {
                out.append("'#" + fid + "':").append(m_table.get(fid)); //$NON-NLS-1$ //$NON-NLS-2$
                // The comma goes between entries only, so there is no trailing comma. An empty
                // table yields {}.
                if (++count < size) {
                    out.append(","); //$NON-NLS-1$
                }
            }
        }
        out.append("}"); //$NON-NLS-1$
        return out.toString();
    }
}
