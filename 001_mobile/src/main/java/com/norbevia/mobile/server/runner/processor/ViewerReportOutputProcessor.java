/*
 * Handles the HTML output of a viewer report run. After the base processing it raises CMException
 * 1152 when the compiled report carries an error message. Each HTML resource is parsed by an
 * HTMLResourceHandler that rewrites it, with this class acting as the OutputModifier that injects
 * meta tags at the html tag, and that reports tab ids through a callback. Tabbed pages are
 * renumbered per tab, get a tab query on their path, and update the render row's tab list, size
 * and possibly its base document. A page whose parse asks for frame processing and finds exactly
 * one iframe is handed to a saved-output processor instead. That step sets isHtmlSavedoutput and a
 * page count, which updateNumberOfPagesInRender then uses in place of the base count.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.html.IResourceDownloadManager;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderBuilder;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.server.handler.RenderHandler;
import com.norbevia.mobile.server.html.HTMLResourceHandler;
import com.norbevia.mobile.server.html.OutputModifier;
import com.norbevia.mobile.server.savedOutput.processor.ISavedOutputProcessorFactory;
import com.norbevia.mobile.server.savedOutput.processor.SOProcessorFactoryFactoryImp;
import com.norbevia.mobile.server.savedOutput.processor.SavedOutputProcessor;
import com.norbevia.mobile.server.tabs.TabInfoHandler;
import com.norbevia.mobile.server.tabs.TabInfoList;
import com.norbevia.mobile.standardedition.RDSErrorSimplifier;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class ViewerReportOutputProcessor extends BaseReportOutputProcessor implements OutputModifier
{
    /**
     * Becomes true only in handleSavedoutput, after which updateNumberOfPagesInRender reports
     * htmlSavedoutputPageCount instead of the base count.
     */
    private boolean    isHtmlSavedoutput = false;
    private int        htmlSavedoutputPageCount;
    /**
     * Built once in the constructor from the same database, stream factory, configuration and
     * session; handleSavedoutput uses it to obtain the saved-output processor.
     */
    private ISavedOutputProcessorFactory sopFactory;
    /**
     * Injectable factory; the shorter constructor supplies a default ResourceHandlerFactory.
     */
    private IResourceHandlerFactory mResourceHandlerFactory;

    /**
     * Creates a new <code>ViewerReportOutputProcessor</code>.
     */
    public ViewerReportOutputProcessor(ISCRequest aRequest, IRenderRow aRenderRow, C8.PortalItem aPortalItem, ReportResourceHelper rrHelper,
            boolean aIsSeparatePages, boolean reloadExtraResources,
            IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore aSession, IMobileDatabase aDBKit, IVMWriter dbWriter) {
        this(aRequest, aRenderRow, aPortalItem, rrHelper, aIsSeparatePages, reloadExtraResources,
                inFact, configuration, c8Configuration, aSession, aDBKit, dbWriter, new ResourceHandlerFactory());
    }

    /**
     * Creates a new <code>ViewerReportOutputProcessor</code>.
     */
    public ViewerReportOutputProcessor(ISCRequest aRequest, IRenderRow aRenderRow, C8.PortalItem aPortalItem, ReportResourceHelper rrHelper,
            boolean aIsSeparatePages, boolean reloadExtraResources,
            IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore aSession, IMobileDatabase aDBKit, IVMWriter dbWriter, IResourceHandlerFactory resourceHandlerFactory) {
        super(ViewerReportOutputProcessor.class, aRequest, aRenderRow, aPortalItem, rrHelper, aIsSeparatePages, reloadExtraResources,
                inFact, configuration, c8Configuration, aSession, aDBKit, dbWriter, false);
        SOProcessorFactoryFactoryImp sopFactoryFactory = new SOProcessorFactoryFactoryImp();
        this.sopFactory = sopFactoryFactory.createSavedOutputProcessorFactory(aDBKit, inFact, configuration, c8Configuration, aSession);
        mResourceHandlerFactory = resourceHandlerFactory;
    }

    /**
     * Process the output from the reportcompiler
     *
     * @param pageIndex
     *            the page index that is being requested
     * @throws CMException
     */
    @Override
    public void processReportOutput(int pageIndex, IRunResponse aReport, int[] targetUserIDs, C8Connection c8Conn, String aPromptsURL, int maxPages, String buxRootTempFilename, boolean isBuxDashboard) throws CMException {
        super.processReportOutput(pageIndex, aReport, targetUserIDs, c8Conn, aPromptsURL, maxPages, buxRootTempFilename, isBuxDashboard);
        // The report may be null, in which case the error check below is skipped.
        final IReport report = reportCompiler.getReport();
        if (report != null) {
            reportCompiler.setHasNextPage();
        }
        if (report != null && report.getErrorMsg() != null) {
            // The thrown message joins the report's error text with the simplified trace lines,
            // separated by newlines. The extracted error code goes in as the exception's
            // parameter.
            String message = "Received error from Viewer service: '" + reportCompiler.getReport().getErrorMsg() + CMStringHelper.join(RDSErrorSimplifier.simplifyTrace(report.getTrace()), "\n") + "'";
            VM.log(CLASS, 3, message);
            throw new CMException(1152, new String[] { CMStringHelper.extractErrorCode(report.getErrorMsg()) },
                    report.getErrorMsg() + CMStringHelper.join(RDSErrorSimplifier.simplifyTrace(report.getTrace()), "\n"));
        }
    }

    /**
     *
     * This method processes the external resource and fixes up the links
     *
     * @param isErrorPage
     *            if the current being generated is the error page
     */
    @Override
    public boolean storeExtraResourceForReport(boolean isErrorPage) throws CMException {
        // Error pages take the base handling and skip the HTML link rewriting below.
        if (isErrorPage) {
            return super.storeExtraResourceForReport(isErrorPage);
        }
        
        // Prefixes stored resources with the render id, for example render 42 gives "r42_", the
        // same format processResource builds with String.format.
        String packageName = "r" + this.renderRow.getIntField(RenderRow.RenderField.RENDERID) + "_";
        HTMLResourceHandler handler = mResourceHandlerFactory.createHTMLResourceHandler(inFact, c8Configuration, packageName, cookies, database,
                renderRow.getIntField(RenderRow.RenderField.RENDERID), this.reportCompiler.getImageTranscoder(),
                this);

        // The helper receives the handler first; only afterwards are the external resources it
        // collected added.
        this.rrHelper.storeExtraResourceForViewerReport(handler);
        handler.addExternalResources();
        return true;
    }

    /**
     * Parses the specified resource, collecting tab information, and passes the rewritten bytes on for storage.
     * An iframe pointing at a saved output is processed as an HTML saved output instead.
     *
     * @param aResourceBytes
     *            the bytes that are streamed back from the originating server
     * @param aLocation
     *            the location of the file on the container
     * @param aEncoding
     *            the character encoding of the file
     * @param aPathRoot
     *            The root used to reference these resources
     * @param aFileRoot
     *            the root filename
     * @param aFormat
     *            the format type of the stored object
     * @param aHeight
     * @param aWidth
     * @param aBlobID
     * @param aObjectIndex
     * @param aPageIndex
     */
    @Override
    public void processResource(byte[] aResourceBytes, String aLocation, String aEncoding, String aPathRoot, String aFileRoot, int aFormat, int aHeight, int aWidth, int aBlobID, int aObjectIndex, int aPageIndex) {
        String packageName = String.format("r%d_", renderRow.getIntField(RenderRow.RenderField.RENDERID));
        ByteArrayInputStream iStream = new ByteArrayInputStream(aResourceBytes);
        HTMLResourceHandler handler = mResourceHandlerFactory.createHTMLResourceHandler(inFact, c8Configuration, packageName, cookies, database,
                                                                                            renderRow.getIntField(RenderRow.RenderField.RENDERID),
                                                                                            reportCompiler.getImageTranscoder(),
                                                                                            this );

        // Iframe processing for views is enabled only when the run is not scheduled, which is what
        // can route a page to handleSavedoutput.
        handler.setProcessIFramesForViews(!m_isScheduled);

        try {
            // Sized to the input length as a starting capacity for the rewritten UTF-8 output.
            final ByteArrayOutputStream fs = new ByteArrayOutputStream(aResourceBytes.length);

            OutputStreamWriter osw = new OutputStreamWriter(fs, "UTF-8");

            handler.setOutStreamWriter(osw);
            // Filled by the callback during doParse; a one-element array lets the anonymous class
            // set a value, and the last selected tab encountered wins.
            final ArrayList<String> tabList = new ArrayList<String>();
            final String[] selectedTab = new String[1];

            handler.doParse(iStream, new TabInfoHandler() {
                @Override
                public void tabIdEncountered(String tabId) {
                    tabList.add(tabId);
                }

                @Override
                public void selectedTabEncountered(String tabId) {
                    selectedTab[0] = tabId;
                }});

            // Flushing and closing the writer pushes any buffered characters into fs before its
            // bytes are taken.
            osw.flush();
            osw.close();
            byte[] finalResourceBytes = fs.toByteArray();
            // In the frame branch the rewritten bytes are not stored at all. Only when exactly one
            // iframe was found does the saved-output path run; any other count stores nothing for
            // this resource.
            if (handler.shouldProcessFrame()) {
                if (handler.getiFrameResources().size() == 1) {
                    handleSavedoutput(handler);
                }
            } else {

                int newPageIndex = aPageIndex;
                // An untabbed page keeps its original location and page index.
                if (null != selectedTab[0]) {
                    // it was tabbed
                    String selectedTabHash = CMStringHelper2.md5Hash(selectedTab[0]);
                    TabInfoList tabInfoList = renderRow.getTabInfoList();
                    if (null == tabInfoList) {
                        // With no stored tab list, one is built from the tab ids seen in this
                        // page.
                        tabInfoList = generateTabInfo(tabList);
                    }
                    TabInfoList.TabInfo tabInfo = tabInfoList.getTabInfo(selectedTabHash);
                    int pageCount;
                    // A page count of -1 marks a tab with no stored page yet. Otherwise the page
                    // is appended: a tab holding 2 pages gets index 2 and count 3, and its wrapper
                    // name uses page 3.
                    if (tabInfo.pageCount == -1) {
                        // we haven't seen this tab before
                        newPageIndex = 0;
                        pageCount = 1;
                    }
                    else {
                        newPageIndex = tabInfo.pageCount;
                        pageCount = ++tabInfo.pageCount;
                    }
                    // The wrapper page name is one-based, so it takes newPageIndex + 1.
                    aLocation = ReportCompiler.generateWrapperPageName(newPageIndex + 1);
                    tabInfo.pageCount = pageCount;
                    // The more-pages flag is judged on the report's overall page index, not on the
                    // per-tab index.
                    tabInfo.hasMorePages = hasMorePages(aPageIndex);
                    tabInfoList.addTabInfo(tabInfo);
                    renderRow.setTabInfoList(tabInfoList);
                    // Appends "?tab=" and the tab's position in this page's tab list.
                    aLocation = addTabToPath(aLocation, selectedTab[0], tabList);
                    // While the render has no pages recorded yet, this first tabbed page becomes
                    // the base document and the row is saved to the database immediately.
                    if ((renderRow.getIntField(RenderRow.RenderField.RENDERSIZE) < 1)) {
                        // also need to set the basedoc to first tab' page 1;
                        renderRow.setField(RenderRow.RenderField.BASEDOC, aLocation);
                        this.database.updateRenderRow(renderRow);
                    }
                    // The render size becomes the total that the tab list reports across all tabs.
                    renderRow.setField(RenderRow.RenderField.RENDERSIZE, tabInfoList.pageCount());
                }
                // Stores the rewritten bytes under the per-tab location and index; untabbed pages
                // pass their original values.
                super.processResource(finalResourceBytes, aLocation, aEncoding, aPathRoot, aFileRoot, aFormat, aHeight, aWidth, aBlobID, aObjectIndex, newPageIndex);
            }
        }
        catch (CMException e) {
            // processResource declares no checked exceptions, so each checked failure is rethrown
            // as a RuntimeException that keeps its cause.
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (SAXException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        finally {
            // A failure to close the input stream is only logged and never replaces the outcome of
            // the try block.
            if (iStream != null) {
                try {
                    iStream.close();
                }
                catch (IOException ioe) {
                    String details = "problem closing file for viewer output of render: " + renderRow.getIntField(RenderRow.RenderField.RENDERID);
                    VM.log(CLASS, 2, details);
                }
            }
        }

    }

    /**
     * Returns null for a null or empty list. Otherwise it returns one TabInfo per id, in list
     * order, each keyed by the MD5 hash of the id.
     */
    public static TabInfoList generateTabInfo(ArrayList<String> tabList) {
        TabInfoList returnValue = null;
        if (tabList != null && tabList.size() > 0) {
            returnValue = new TabInfoList(tabList.size());
            for (String tabId : tabList) {
                String hash = CMStringHelper2.md5Hash(tabId);
                returnValue.add(new TabInfoList.TabInfo(hash));
            }
        }
        return returnValue;
    }

    /**
     * Appends the selected tab's position, taken from its first occurrence in the list. For
     * example, tabs [a, b, c] with b selected turn "page" into "page?tab=1". An unknown tab is
     * logged and the path is returned unchanged, and a null selection or null list also leaves the
     * path unchanged.
     */
    public static String addTabToPath(String resourcePath, String selectedTab, ArrayList<String> tabs) {
        if (selectedTab != null && tabs != null) {
            int tabIndex = tabs.indexOf(selectedTab);
            if (tabIndex > -1) {
                resourcePath = resourcePath + "?tab=" + tabIndex;
            } else {
                VM.log(ViewerReportOutputProcessor.class, 2, "invalid tab referenced:" + selectedTab);
            }

        }
        return resourcePath;
    }

    @Override
    public void updateNumberOfPagesInRender(int aPageIndex, int aPageCount) {
        // After a saved output has been handled, the page count that its processor returned
        // overrides the base calculation.
        if (isHtmlSavedoutput) {
            renderRow.setField(RenderRow.RenderField.RENDERSIZE, htmlSavedoutputPageCount);
        }
        else {
            super.updateNumberOfPagesInRender(aPageIndex, aPageCount);
        }
    }

    /**
     * Requires exactly one iframe and takes the saved-output store id from its download URL. The
     * processor returned by sopFactory renders the output and returns a page count. The base
     * document is then reset to wrapper page 1 and the row is saved.
     */
    private void handleSavedoutput(HTMLResourceHandler handler) throws CMException, IOException, UnsupportedEncodingException, SAXException {
        List<IResourceDownloadManager.ResourceEntry> iframes = handler.getiFrameResources();
        if (iframes.size() != 1) {
            throw new CMException(2000,"there is no or more than one iframe in the saved output");
        }

        InputStream is = null;        
        try {
            IResourceDownloadManager.ResourceEntry iframeEntry = iframes.get(0);
            // the store id is taken from the iframe's download URL
            String storeId = parseSavedOutputStoreId(iframeEntry.getDownloadURL());
            is = iframeEntry.getInputStream();
            int pageCount = 0;
            if (null != storeId) {
                // this is an HTML saved output
                isHtmlSavedoutput = true;
                // The third argument is passed as null.
                SavedOutputProcessor htmlHandler = sopFactory.getSavedOutputProcessor(request, storeId, null);
                pageCount = htmlHandler.process(request, renderRow);
            } else {
                throw new CMException(2000,"unsuported saved output type!");
            }
            
            // also need to set the basedoc to first saved output's page 1;
            htmlSavedoutputPageCount = pageCount;
            renderRow.setField(RenderRow.RenderField.BASEDOC, ReportCompiler.generateWrapperPageName(1));
            this.database.updateRenderRow(renderRow);
            
        } catch (Exception e) {
            // Every failure, including the unsupported-type CMException raised just above, is
            // rethrown as CMException 2000 with the original as its cause.
            throw new CMException(2000, "failed to process html saved output",e);
        } finally {
            if (null != is) {
                // Runs on success and on failure; an IOException from close propagates to the
                // caller.
                is.close();
            }
        }
    }

    /**
     * Case-insensitive search for the segment between "oid/" and "/content". For example
     * ".../oid/x1/content/..." yields "x1", and an empty segment yields "". Returns null when
     * there is no match.
     */
    public String parseSavedOutputStoreId(String url) {
        Pattern urlPattern = Pattern.compile("oid/([^/]*)/content", Pattern.CASE_INSENSITIVE);
        Matcher matcher = urlPattern.matcher(url);
        if (matcher.find()) {
            String storeId = matcher.group(1);
            return storeId;
        }
        return null;
    }

    /**
     * Compiles a simple Error page with no details into the render object.
     *
     * @param aRenderBuilder
     * @param aLocale
     * @throws CMException
     */
    @Override
    protected void compileSimpleErrorPage1(RenderBuilder aRenderBuilder, int currentPageIndex,  Exception exception, Locale aLocale) throws CMException {
        compileSimpleHTMLErrorPage1(aRenderBuilder, currentPageIndex, exception, aLocale);
    }

    /**
     * Compiles a detailed Error page into the render object.
     *
     * @param aRenderBuilder
     * @param exception
     * @param aLocale
     * @throws CMException
     */
    @Override
    protected void compileDetailErrorPage2(RenderBuilder aRenderBuilder, int currentPageIndex, Exception exception, Locale aLocale) throws CMException {
        compileDetailHTMLErrorPage2(aRenderBuilder, currentPageIndex, exception, aLocale);
    }

    @Override
    public String getReportOutputType() {
        return "viewer_html";
    }
    
    
    @Override
    public boolean isTrickleByDefault(){
    	return false;
    }
    
    // adds the dynamic meta tags at the html tag
    @Override
    public String tagEncountered(String tag) {
        // Only the html tag gets the dynamic meta tags, built from the render row and whether the
        // report has a next page; null is returned for every other tag.
        if (tag.equalsIgnoreCase("html")) {
            StringBuilder builder = new StringBuilder();
            RenderHandler.getPostCaspianRP1FP1DynamicMetaTags(builder, this.renderRow, reportHasNextPage());
            return builder.toString();
        }
        return null;
    }

    protected boolean hasMorePages(int pageIndex) {
        // With no configured maximum, maxPages is -1 and only the report's next page decides.
        int maxPages = this.configuration.getInt("Reports.MaxPages", -1);
        boolean hasNextPage = reportHasNextPage();
        // For example, with Reports.MaxPages set to 5, page index 3 can still have more pages, but
        // page index 4 never does, even if the report has a next page.
        return hasNextPage && (maxPages < 0 || pageIndex < maxPages - 1);
    }
}
