package com.norbevia.mobile.server.runner.service;

import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IPageResponse;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.server.runner.processor.PagedOutputHandler;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Replays a saved scheduled report output from memo parts instead of running anything; most paging
 * calls return null or 0.
 */
public class C8ScheduledReportRunnerService implements IC8ReportRunnerService {

    private static Class CLASS = C8ScheduledReportRunnerService.class;

    /**
     * Provider for the stream of the run results
     */
    private IMultiPartStreamProvider m_multiPartStreamProvider;

    /**
     * templated HTML that must be presented to the user. It contains the viewer JS support
     * code only
     */
    private String m_viewerHTMLWrapper;

    /**
     * MemoPart for saved RSVP report outputs.
     */
    private MemoPartComposite m_memoPart;

    /**
     * MemoPart for the saved context data object.
     */
    private MemoPartComposite m_contextMemoPart;

    /**
     * Constructor.
     *
     * @param tmpstore
     *            temporary store (not used)
     * @param inputStream
     *            provider for the run result streams
     * @param mp
     *            memo part of the saved report output
     * @param context
     *            memo part of the saved context data, or null
     * @param viewerHTMLWrapper
     *            viewer HTML template, or null to return the raw output
     */
    public C8ScheduledReportRunnerService(IPersistenceStore tmpstore, IMultiPartStreamProvider inputStream, MemoPartComposite mp, MemoPartComposite context, String viewerHTMLWrapper) {
        // tmpstore is accepted but never stored.
        m_multiPartStreamProvider = inputStream;
        m_viewerHTMLWrapper = viewerHTMLWrapper;
        m_memoPart = mp;
        m_contextMemoPart = context;
    }

    /**
     * Set the InputStream - used when new data is received for the report
     * 
     * @param inputStream
     */
    public void setMultiPartInputStream(IMultiPartStreamProvider inputStream) {
        // Replacing the provider changes which streams later runReport and getContent calls read
        // from.
        m_multiPartStreamProvider = inputStream;
    }

    /**
     * Return the InputStream
     * 
     * @return
     */
    public IMultiPartStreamProvider getMultiPartInputStream() {
        return m_multiPartStreamProvider;
    }

    public void setRunnerHost(IC8ReportRunner runner) {
        // not required
    }

    /**
     * Ignores all arguments; the result depends only on the memo parts, the provider and whether a
     * viewer wrapper was given.
     */
    public IRunResponse runReport(Map<String, String> reportRef, String planSessionID, int pageIndex, boolean storePages)
            throws CMException {
        try {
            IRunResponse runResponse = new RunResponse();

            if (m_viewerHTMLWrapper != null) {
                // The whole output is split into page strings before the stream is disposed, so
                // every page is held in memory.
                String pages[] = getPages(m_multiPartStreamProvider.getStream(m_memoPart.getAttachementID()));

                // Disposed right after reading; a second runReport on the same attachment depends
                // on what the provider returns after disposal.
                m_multiPartStreamProvider.disposeStream(m_memoPart.getAttachementID());

                // An output with no stylesheet-link page break still yields one page from the
                // final flush, so zero pages needs an empty parse result.
                if (pages.length == 0) {
                    runResponse.setOutputDropped(true);
                } else {
                    for (String page : pages) {
                        runResponse.addPagedResponse(new PageResponseImpl(page));
                    }
                }

            } else {
                InputStream inStream = m_multiPartStreamProvider.getStream(m_memoPart.getAttachementID());

                // Disposed before the response consumes inStream, so the returned stream must stay
                // readable after disposal.
                m_multiPartStreamProvider.disposeStream(m_memoPart.getAttachementID());

                if (inStream != null) {
                    runResponse.setRunOutput(inStream);
                } else {
                    runResponse.setOutputDropped(true);
                }
            }

            return runResponse;

        } catch (Exception ex) {
            VM.log(CLASS, 2, ex);
            // Any failure, including parse errors and null memo parts, is reported as error 1169
            // with the original message.
            throw new CMException(1169, ex.toString());
        }
    }

    public void setActiveReportTag(boolean active) {

    }

    public String getRedirectURI() {

        return null;
    }

    public String getSavedStateData() {

        return null;
    }

    public IRunResponse runReport(String inputCCSURI, String planID) throws CMException {
        return null;
    }

    public IRunResponse nextPage(Map<String, String> reportRef, int page, String planID, int pageIndex)
            throws CMException {
        return null;
    }

    public IRunResponse nextPage(String planID) throws CMException {
        return null;
    }

    public void releaseReport(String called_dispatch) throws CMException {
    }

    public int getHasNextPage() {

        return 0;
    }

    public void pageCleanup() {
    }

    /**
     * Each page is wrapped lazily; getContent drops the page text so it can be collected once the
     * stream is built.
     */
    private class PageResponseImpl implements IPageResponse {
        private String m_page;

        public PageResponseImpl(String page) {
            m_page = page;
        }

        public InputStream getContent() {
            // After the first call m_page is null, so a second call passes null into the wrapper.
            InputStream stream = C8ScheduledReportRunnerService.this.applyViewerWrapper(m_page);
            m_page = null;
            return stream;
        }
    }

    /**
     * Get the pages out of the stream using the paged output writer
     * 
     * @param inStream
     * @return
     * @throws SAXException
     * @throws IOException
     */
    public String[] getPages(InputStream inStream) throws SAXException, IOException {
        final List<String> list = new ArrayList<String>();
        HTMLScheduledOutputPageBreaker parser = new HTMLScheduledOutputPageBreaker();
        parser.parse(inStream, new PagedOutputHandler() {
            public void pageEncountered(String page) {
                list.add(page);
            }
        });

        return list.toArray(new String[list.size()]);
    }

    /**
     * Apply the external viewer wrapper to the rsvp response
     * 
     * @param rsvpResponse
     * @return input stream wrapped by viewer context information. result of rsvp report and javascript display
     *         information.
     */
    private InputStream applyViewerWrapper(String rsvpResponse) {
        try {
            String res = m_viewerHTMLWrapper.replace("####MobileScheduledOutput####", rsvpResponse);
            // scheduled report context data is saved separately, lets do the insert
            if (m_contextMemoPart != null) {
                String contextDataMarker = "\"####MobileContextData####\";";
                // If the marker is missing, cDataIndex is -1 and substring throws, so the template
                // must contain the exact quoted marker with its semicolon.
                int cDataIndex = res.indexOf(contextDataMarker);
                Vector<InputStream> streams = new Vector<InputStream>(3);
                streams.add(new ByteArrayInputStream(res.substring(0, cDataIndex).getBytes("UTF-8")));
                // The saved context data is spliced in as a stream in place of the marker, for
                // example "var c = " + context + rest, without being loaded into a string.
                streams.add(m_multiPartStreamProvider.getStream(m_contextMemoPart.getAttachementID()));
                streams.add(new ByteArrayInputStream(res.substring(cDataIndex + contextDataMarker.length()).getBytes(
                        "UTF-8")));
                return new SequenceInputStream(streams.elements());
            }

            // Without a context memo part the marker, if present, is left in the output unchanged.
            return new ByteArrayInputStream(res.getBytes("UTF8"));
        } catch (IOException io) {
            throw new RuntimeException(io.getMessage(), io);
        }
    }
}
