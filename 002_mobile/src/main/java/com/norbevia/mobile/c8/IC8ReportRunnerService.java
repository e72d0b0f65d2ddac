package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

import java.util.Map;

/**
 * interface for the ReportRunnerService used for running reports page by page
 */
public interface IC8ReportRunnerService {
    /**
     * Values returned by getHasNextPage.
     */
    public static final int NEXT_PAGE_UNAVAILABLE = 0;
    public static final int NO_NEXT_PAGE = 1;
    public static final int HAS_NEXT_PAGE = 2;

    public void setActiveReportTag(boolean isActiveReport);

    public void setRunnerHost(IC8ReportRunner reportRunnerHost);

    /**
     * runReport method ; used to run report depending on parameters supplied
     * 
     * @param parameterMap
     *            parameter values
     * @param folderPath
     *            the report path
     * @param pg
     *            the page
     * @param makeAsynchronousRequest
     *            whether to make an asynchronous request
     * @return the run response
     */
    public IRunResponse runReport(Map<String, String> parameterMap, String folderPath, int pg, boolean makeAsynchronousRequest) throws CMException;

    /**
     * Run variant with an already proxied URL.
     */
    public IRunResponse runReport(String folderPath, String proxiedUrl) throws CMException;

    /**
     * nextPage method ; requests the next page of a report
     * 
     * @param reportParameterValues
     *            parametervalues
     * @param outputPage
     *            the output page
     * @param content
     *            content type
     * @param page
     *            the page
     * @return the run response
     */
    public IRunResponse nextPage(Map<String, String> reportParameterValues, int outputPage, String content, int page) throws CMException;

    public IRunResponse nextPage(String folderPath) throws CMException;

    /**
     * releases the report after a paging session
     * 
     * @param folderPath
     *            the report path
     */
    public void releaseReport(String folderPath) throws CMException;

    public IMultiPartStreamProvider getMultiPartInputStream();

    public String getSavedStateData();

    public String getRedirectURI();

    /**
     * used to get if there is next page
     * 
     * @return integer values
     */
    public int getHasNextPage();

    /**
     * Frees resources for the current page.
     */
    public void pageCleanup();
}
