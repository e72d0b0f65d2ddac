package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;

import java.util.Locale;

/**
 * The default report runner creates different types of error pages depending on
 * the error condition and the settings for the run. This class helps create
 * such a page.
 * 
 */
public interface ErrorPageGenerator
{
    /**
     * Generate an error page for the user
     * 
     * @param targetUserIDs
     *            the user to add this error message to the user's inbox
     * @param pageIndex
     *            the page index
     * @param ex
     *            the exception that caused this
     * @param separatePages
     *            if separate pages
     * @param reportOutputProcessor 
     *            the output processor
     * @param portalItem 
     *            the portal item to run
     * @param database
     *            the database to store the error page into
     * @param renderRow
     *            the render row associated with the run
     * @param inboxInserter
     *            the object to insert the error page into the inboxes of the target users
     * @param locale
     *            the locale
     * @throws CMException
     *             if there's a problem
     */
    public void generateErrorPage(int[] targetUserIDs, int pageIndex, Exception ex,
            boolean separatePages, IReportOutputProcessor reportOutputProcessor,
            C8.PortalItem portalItem, IMobileDatabase database, IRenderRow renderRow,
            InboxInserter inboxInserter, Locale locale) throws CMException;
}
