package com.norbevia.mobile.server.tabs;

/**
 * This interface provides a way to handle information
 * extracted from a report output's child page hierarchy
 * during the parsing process.
 *
 */
public interface TabInfoHandler {

    /**
     * Method invoked when the TabParser encounters a parameterValue value
     * containing "propertyName":"page". This parameterValue value is used
     * to determine the id of the page a series of child, lsvResult,
     * and/or outputPage(s) belongs to.
     *
     * @param pageId The id of the tab (page) encountered
     */
    public void tabIdEncountered(String pageId);

    /**
     * Method invoked when the TabParser
     * encounters "defaultOutput": "1" immediately
     * following a "pageNumber": "N" parameterValue.
     * These name/value pairs are used by the SDK as
     * an indicator of the tab/page that should be
     * initially displayed when a report with
     * more than one page is first loaded in the portal.
     *
     * @param pageId The id of the selected tab (page)
     */
    public void selectedTabEncountered(String pageId);

}
