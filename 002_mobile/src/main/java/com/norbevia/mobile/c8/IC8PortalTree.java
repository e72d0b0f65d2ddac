package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

/**
 * Portal tree lookups by path element and by keyword.
 */
public interface IC8PortalTree extends C8PortalTreeQueryMachine {

    /**
     * @param cmPath the cm Path /content/...
     * @param pathElem the searchpath element name
     * @param filterName the objectname to filter on, or null if none
     * @return the PortalItem that represents, pathElem, or null if not found
     */
    public C8.PortalItem findItem(String cmPath, String pathElem, String filterName) throws CMException;

    /**
     * @param keyword the search string
     * @return the items whose names or properties match the keyword.
     * @throws com.norbevia.mobile.common.CMException
     */
    public C8.PortalItem[] findFromKeyword(String keyword) throws CMException;

}
