/*
 * Runs and pages reports by handing each request to a ViewerService, turning the viewer's
 * IOException and SAXException into unchecked RuntimeExceptions. The constructor installs a cancel
 * checker on the viewer service that asks the runner host whether the run was cancelled. That host
 * is supplied later through setRunnerHost, so the setter must be called before the viewer service
 * checks for cancellation. nextPage pages through an existing viewer response, or runs the report
 * again without storing pages if there is none. Several interface methods return null or do
 * nothing.
 */
package com.norbevia.mobile.server.runner.service;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.bus.CancelChecker;
import com.norbevia.mobile.server.bus.ViewerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.httpclient.URIException;
import org.xml.sax.SAXException;

public class C8ViewerReportRunnerService implements IC8ReportRunnerService {

    private static Class CLASS = C8ViewerReportRunnerService.class;

    /**
     * Does all the work of running, paging and releasing, and holds the cancel checker set in the
     * constructor.
     */
    private final ViewerService viewerService;

    /**
     * Stays null until setRunnerHost is called; the cancel checker reads it on each check rather
     * than capturing it.
     */
    private IC8ReportRunner runnerHost;

    private IPersistenceStore tmpStore;

    private String reportOutputType;

    private C8Connection connection;

    private IMultiPartStreamProvider multipartProvider;

    public C8ViewerReportRunnerService(ViewerService vs, String reportType, String finalDestination, String sessionToken,
            C8Connection dispatch_access, IPersistenceStore tmpStore, IDrillthroughContext drillContext) {
        this.viewerService = vs;
        this.reportOutputType = reportOutputType;
        this.connection = dispatch_access;
        this.tmpStore = tmpStore;
        this.runnerHost = null;
        final C8ViewerReportRunnerService inst = this;
        // The anonymous checker refers to the instance, not to the field's current value, so a
        // host set after construction is still used.
        viewerService.setCancelChecker(new CancelChecker() {
            public void checkCancel() throws CMException {
                inst.runnerHost.checkCancel();
            }
        });
    }

    /**
     * Set the InputStream - used when new data is received for the report
     * 
     * @param inputStream
     */
    public void setMultiPartInputStream(IMultiPartStreamProvider inputStream) {
        multipartProvider = inputStream;
    }

    /**
     * Return the IMultiPartStreamProvider.
     * 
     * @return An IMultPartStreamProvider that should supply any streams referenced by this report.
     */
    public IMultiPartStreamProvider getMultiPartInputStream() {
        return multipartProvider;
    }

    public void setActiveReportTag(boolean active) {

    }

    public void setRunnerHost(IC8ReportRunner runnerHost) {
        this.runnerHost = runnerHost;
    }

    public IRunResponse runReport(Map<String, String> reportRef, String planSessionID, int pageIndex, boolean storePages)
            throws CMException {
        try {
            // planSessionID and pageIndex are not passed on; only the reference map and storePages
            // reach the viewer service.
            return viewerService.runReport(reportRef, storePages);
        } catch (IOException e) {
            // Wrapping in RuntimeException lets these exceptions escape a method that declares
            // only CMException.
            throw new RuntimeException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public IRunResponse runReport(String inputCCSURI, String planID) throws CMException {

        return null;

    }

    public IRunResponse nextPage(Map<String, String> retry, int pageIndex, String sessionToken, int maxPages)
            throws CMException {
        try {
            // If a response is already held, page pageIndex is fetched from it; otherwise the
            // report is run again with storePages false, and that run's response is returned.
            if (viewerService.hasResponse()) {

                return viewerService.nextPage(retry, pageIndex);

            } else {
                return viewerService.runReport(retry, false);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public IRunResponse nextPage(String sessionToken) throws CMException {
        return null;
    }

    private void saveStateData(InputStream ccsInputStream) throws URIException, CMException, IOException,
            UnsupportedEncodingException {

    }

    public String getSavedStateData() {
        return null;
    }

    public void setSavedStateData(String stateData) {

    }

    public String getRedirectURI() {
        return null;
    }

    public void setRedirectURI(String redirectURI) {
    }

    public void releaseReport(String called_dispatch) throws CMException {
        // The called_dispatch argument is not passed on, because the viewer service's
        // releaseReport takes no arguments.
        viewerService.releaseReport();

    }

    /**
     * @return the viewer service's next-page indicator.
     */
    public int getHasNextPage() {
        return viewerService.hasNextPage();
    }

    public void pageCleanup() {

    }

}
