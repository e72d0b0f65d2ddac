/*
 * Implements the report runner service interface by forwarding each call unchanged to a wrapped
 * core runner service, returning its results and letting its CMException pass through. A temporary
 * persistence store is held alongside for a private helper that copies an input stream into a
 * newly created temp file, logging rather than throwing on I/O failure.
 */
package com.norbevia.mobile.server.runner.service;

import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * IC8ReportRunnerService that delegates to a core runner service.
 *
 */
public class C8ReportRunnerService implements IC8ReportRunnerService {

    /**
     * Receives every interface call; it is set once in the constructor and never replaced.
     */
    private final IC8ReportRunnerService coreRunnerService;

    /**
     * Read only by storeTempFile, to create the temp path and its output stream.
     */
    private final IPersistenceStore tmpStore;

    public C8ReportRunnerService(IC8ReportRunnerService coreRunnerService, IPersistenceStore tmpStore) {
        this.coreRunnerService = coreRunnerService;
        this.tmpStore = tmpStore;
    }

    public void setActiveReportTag(boolean active) {
        coreRunnerService.setActiveReportTag(active);
    }

    public void setRunnerHost(IC8ReportRunner runnerHost) {
        coreRunnerService.setRunnerHost(runnerHost);

    }

    public IRunResponse runReport(Map<String, String> reportRef, String planID, int pageIndex, boolean storePages)
            throws CMException {
        return coreRunnerService.runReport(reportRef, planID, pageIndex, storePages);
    }

    public IRunResponse runReport(String inputCCSURI, String planID) throws CMException {
        return coreRunnerService.runReport(inputCCSURI, planID);
    }

    public IRunResponse nextPage(Map<String, String> reportRef, int page, String planID, int pageIndex)
            throws CMException {
        return coreRunnerService.nextPage(reportRef, page, planID, pageIndex);
    }

    public IRunResponse nextPage(String planID) throws CMException {
        return coreRunnerService.nextPage(planID);
    }

    public void releaseReport(String called_dispatch) throws CMException {
        coreRunnerService.releaseReport(called_dispatch);
    }

    public IMultiPartStreamProvider getMultiPartInputStream() {
        return coreRunnerService.getMultiPartInputStream();
    }

    public String getSavedStateData() {
        return coreRunnerService.getSavedStateData();
    }

    public String getRedirectURI() {
        return coreRunnerService.getRedirectURI();
    }

    public int getHasNextPage() {
        return coreRunnerService.getHasNextPage();
    }

    /**
     * This class keeps no page state of its own, so cleanup is left entirely to the core service.
     */
    public void pageCleanup() {
        coreRunnerService.pageCleanup();
    }

    /**
     * store an input stream as a temporary file in the temporary store
     *
     * @param extension
     * @param in
     */
    private void storeTempFile(String extension, InputStream in) {
        // A null stream means there is nothing to store, so no temp file is created.
        if (in == null) {
            return;
        }

        OutputStream out = null;
        StringBuffer fileName = new StringBuffer();
        try {

            // The store chooses the path, and the buffer keeps it so the log messages below can
            // name the file.
            fileName.append(tmpStore.createTempPath("mobZ", extension, "",
                    true));
            out = tmpStore.create(fileName.toString(), true);
            // Errors here are caught below and only logged, so the caller gets no signal that the
            // file is missing or partial.
            ReportCompiler.copyContent(in, out);
            VM.log(C8ReportRunnerService.class, 3,
                    "Created temp file:" + (fileName == null ? extension : fileName.toString()));
        } catch (IOException e) {
            VM.log(C8ReportRunnerService.class, 3,
                    "Error creating temp file:" + (fileName == null ? extension : fileName.toString()), e);
        } finally {
            // The input stream is closed here whether or not the copy succeeded, so the caller
            // must not reuse it after this call.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {

                VM.log(C8ReportRunnerService.class, 3,
                        "Error closing report run stream" + (fileName == null ? extension : fileName.toString()), e1);

            }
            // Closed in its own try block so that a failure closing the input does not leave the
            // output stream open.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e2) {
                VM.log(C8ReportRunnerService.class, 3,
                        "Error closing temp ouput stream" + (fileName == null ? extension : fileName.toString()), e2);
            }
        }
    }

}
