/*
 * Turns the output of one report run into stored render resources, and builds error pages when a
 * run fails. processReportOutput has the ReportCompiler build the report, then feeds the run
 * response through it. The processor writes HTML pages, images and serialized databases as blobs
 * through the IVMWriter and records resources in the mobile database. The constructor takes the
 * request cookies and sets the saved-output and drillthrough flags from the render row; those
 * flags decide whether the active-report resource cache is used. setReportCompiler must be called
 * before any method that reads reportCompiler, because the constructor leaves it null.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderManager;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderBuilder;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.server.core.SCReportPreviewer;
import com.norbevia.mobile.server.irot.ActiveReportResourceCache;
import com.norbevia.mobile.server.runner.ReportRunner;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMMemDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class BaseReportOutputProcessor implements IReportOutputProcessor
{
    /**
     * Class passed in by the subclass; it is used only as the logging source in VM.log calls.
     */
    protected final Class<BaseReportOutputProcessor> CLASS;

    protected final ISCRequest request;

    protected final IRenderRow renderRow;

    protected final C8.PortalItem portalItem;

    protected ReportCompiler reportCompiler;

    protected final ReportResourceHelper rrHelper;

    private final boolean isSeparatePages;

    protected final IInputStreamFactory inFact;

    protected final IConfiguration configuration;

    protected final IC8Configuration c8Configuration;

    protected final IPersistenceStore tmpStore;

    protected final IMobileDatabase database;

    protected final IVMWriter dbWriter;

    /**
     * Request cookies, read once in the constructor and handed to every thumbnail generation.
     */
    protected Hashtable<String, String> cookies;

    /**
     * Passed through to rrHelper when extra resources are stored or wrapper pages are generated
     * for non-active reports.
     */
    protected boolean reloadExtraResources = false;

    protected boolean isActiveReport;

    /**
     * Stays 0 until setOutputTypeMask is called; storeResource checks it for CCSHTMLI before
     * generating a wrapper page.
     */
    protected int m_outputTypeMask;

    /**
     * Set again on each processReportOutput call from the run response's page count.
     */
    protected boolean m_isScheduled = false;

    protected boolean isSavedOutput;

    protected boolean isDrillthrough;

    /**
     * Created empty here and returned by reference from getGeneratedResources, so every caller
     * shares this one map.
     */
    private Map<String, Map<String, String>> generatedResources;

    public BaseReportOutputProcessor(final Class c, final ISCRequest request, final IRenderRow renderRow, final C8.PortalItem portalItem, final ReportResourceHelper rrHelper, final boolean isSeparatePages,
                    final boolean reloadExtraResources, final IInputStreamFactory inFact, final IConfiguration configuration, final IC8Configuration c8Configuration, final IPersistenceStore tmpStore,
                    final IMobileDatabase database, final IVMWriter dbWriter, final boolean isActiveReport)
    {
        this.CLASS = c;
        this.request = request;
        this.renderRow = renderRow;
        this.portalItem = portalItem;
        this.rrHelper = rrHelper;
        this.isSeparatePages = isSeparatePages;
        this.reloadExtraResources = reloadExtraResources;
        this.inFact = inFact;
        this.configuration = configuration;
        this.c8Configuration = c8Configuration;
        this.tmpStore = tmpStore;
        this.database = database;
        this.dbWriter = dbWriter;

        try
        {
            // getCookiesHash declares CMException, which this constructor does not declare, so it
            // is rethrown unchecked with the cause kept.
            this.cookies = request.getCookiesHash();
        }
        catch (final CMException cm)
        {
            throw new RuntimeException(cm.getMessage(), cm);
        }

        this.isActiveReport = isActiveReport;

        // A null render row or a saved output type of 0 or less means the output is not saved.
        this.isSavedOutput = ((renderRow != null) && (renderRow.getSavedOutputType() > 0));

        //values in render row are masked
        final int sourceType = ((renderRow != null) ? (renderRow.getIntField(RenderField.SOURCECODE) & 15) : 0);
        // Only the low four bits of SOURCECODE give the source type; for example SOURCECODE 18
        // (binary 10010) & 15 = 2, which marks a drillthrough. A null row gives 0, which is not a
        // drillthrough.
        this.isDrillthrough = (sourceType == 2);

        this.generatedResources = new HashMap<String, Map<String, String>>();

    }

    /**
     * Builds the report from the render row and portal item, records whether the run is scheduled,
     * and runs the output through the report only when the compiler produced one. The run output
     * stream is closed afterwards. renderRow must be non-null here because it is read before any
     * check.
     */
    public void processReportOutput(final int pageIndex, final IRunResponse runResponse, final int[] targetUserIDs, final C8Connection c8Connection, final String prompts, final int maxPages, final String buxRootTempFilename,
                    final boolean isBuxDashboard) throws CMException
    {
        // create report/burst report
        final IReport report = createReport(renderRow, portalItem.storeID, portalItem.cmPath, portalItem.sourcePath, c8Connection, prompts, maxPages, renderRow.getStringField(RenderField.DRILLPARAMS),
                        renderRow.getStringField(RenderField.BURST_VALUE));

        // a positive page count indicates a scheduled report
        m_isScheduled = runResponse.getPageCount() > 0;

        // process when there is an output stream or a page count
        if (runResponse.getRunOutput() != null || runResponse.getPageCount() > 0)
        {
            try
            {
                // createReport returns whatever the compiler holds, which may be null; in that
                // case the output stream is only closed.
                if (reportCompiler.getReport() != null)
                {
                    report.processReportOutput(pageIndex, runResponse, false);
                }
                if (runResponse.getRunOutput() != null)
                {
                    runResponse.getRunOutput().close();
                }
            }
            catch (final IOException ex)
            {
                final String details = "failed to process report output";
                VM.log(CLASS, 3, details, ex);
                // An IOException from processing or closing is logged at level 3 and rethrown as
                // CMException 1204.
                throw new CMException(1204, details, ex);
            }
        }
    }

    /**
     * Passes the gateway and dispatcher URLs, the unmasked SOURCECODE, the portal item's default
     * description and getReportOutputType() to the compiler, then reads the built report back from
     * it.
     */
    private IReport createReport(final IRenderRow renderRow, final String storeID, final String cmPath, final String sourcePath, final C8Connection conn, final String prompts, final int maxPages, final String drillParams,
                    final String burstValue) throws CMException
    {
        reportCompiler.createReport(renderRow, sourcePath, c8Configuration.getC8GatewayUrl(), c8Configuration.getC8DispatcherUrl(), storeID, cmPath, maxPages, drillParams, burstValue,
                        renderRow.getIntField(RenderField.SOURCECODE), portalItem.defaultDescription,getReportOutputType());
        return reportCompiler.getReport();
    }

    /**
     * Fills the builder's simple error page from the render row's id, label, paths, store id and
     * source code, plus the configuration directory and gateway URL.
     */
    protected String buildSimpleErrorRender(final RenderBuilder aRenderBuilder, final String aOutputType, final int aPageCount, final Exception aException, final Locale locale) throws CMException
    {
        return aRenderBuilder.buildSimpleErrorRender(c8Configuration.getConfigurationDirectory(), aOutputType, renderRow.getIntField(RenderField.RENDERID), renderRow.getDisplayableLabel(),
                        c8Configuration.getC8GatewayUrl(), renderRow.getStringField(RenderField.SOURCEPATH), renderRow.getStringField(RenderField.CMPATH), renderRow.getStringField(RenderField.STOREID),
                        renderRow.getIntField(RenderField.SOURCECODE), aPageCount, aException, locale);
    }

    /**
     * Takes the same inputs as buildSimpleErrorRender but calls the builder's detail variant.
     */
    protected String buildDetailErrorRender(final RenderBuilder aRenderBuilder, final String aOutputType, final int aPageCount, final Exception aException, final Locale locale) throws CMException
    {
        return aRenderBuilder.buildDetailErrorRender(c8Configuration.getConfigurationDirectory(), aOutputType, renderRow.getIntField(RenderField.RENDERID), renderRow.getDisplayableLabel(),
                        c8Configuration.getC8GatewayUrl(), renderRow.getStringField(RenderField.SOURCEPATH), renderRow.getStringField(RenderField.CMPATH), renderRow.getStringField(RenderField.STOREID),
                        renderRow.getIntField(RenderField.SOURCECODE), aPageCount, aException, locale);
    }

    /**
     * Replaces a failed page with two error pages. The HTML helpers put the simple page at
     * currentPageIndex and the detail page at currentPageIndex + 1. Extra resources are stored
     * only when the caller reports they are not stored yet, with isErrorPage true so that an
     * active report gets the error icon.
     */
    public void compileErrorPages(final Exception ex, final int[] targetUserIDs, final int currentPageIndex, final boolean isExtraResourceStored, final Locale locale) throws CMException
    {
        VM.log(CLASS, 0, "Removing resources for zero based pageIndex: " + String.valueOf(currentPageIndex));

        // Resources already written for the failed page are removed first, so the error page takes
        // their place instead of sitting beside them.
        removeResource(renderRow.getIntField(RenderField.RENDERID), currentPageIndex);

        final RenderBuilder builder = new RenderBuilder(c8Configuration);

        compileSimpleErrorPage1(builder, currentPageIndex, ex, locale);
        compileDetailErrorPage2(builder, currentPageIndex, ex, locale);
        if (!isExtraResourceStored)
        {
            storeExtraResourceForReport(true);
        }
    }

    /**
     * Writes the short error page in the subclass's output format; HTML subclasses can delegate to
     * compileSimpleHTMLErrorPage1.
     */
    protected abstract void compileSimpleErrorPage1(RenderBuilder aRenderBuilder, final int currentPageIndex, final Exception ex, final Locale locale) throws CMException;

    /**
     * Writes the detailed error page; HTML subclasses can delegate to compileDetailHTMLErrorPage2.
     */
    protected abstract void compileDetailErrorPage2(RenderBuilder aRenderBuilder, final int currentPageIndex, final Exception ex, Locale locale) throws CMException;

    /**
     * With separate pages the size is the page index plus one once the count is known: index 3 and
     * count 5 give 4, while count -1 gives 3. With combined pages a count of -1 gives 1 and any
     * other count is used as is, so 5 gives 5 and 0 gives 0.
     */
    protected int getCurrentRenderSize(final int aPageIndex, final int aPageCount)
    {
        int renderSize;
        if (isSeparatePages())
        {
            renderSize = aPageIndex + (aPageCount > -1 ? 1 : 0);
        }
        else
        {
            renderSize = (aPageCount == -1) ? 1 : aPageCount;
        }

        return renderSize;
    }

    public void updateNumberOfPagesInRender(final int aPageIndex, final int aPageCount)
    {
        renderRow.setField(RenderField.RENDERSIZE, getCurrentRenderSize(aPageIndex, aPageCount));
    }

    /**
     * True only when the output is neither saved nor a drillthrough.
     */
    private boolean shouldUseARCache()
    {
        if (! isSavedOutput && ! isDrillthrough)
        {
            return true;
        }
        return false;
    }

    /**
     * Delegates to processResourceToRender with this processor's database, configuration, render
     * id, active-report flag and cache decision; failures are logged, not thrown.
     */
    public void processResource(final byte[] resourceBytes, final String location, final String encoding, final String pathRoot, final String fileRoot, final int format, final int height, final int width,
                    final int blobID, final int objectIndex, final int pageIndex)
    {
        processResourceToRender(database, c8Configuration, renderRow.getIntField(RenderField.RENDERID), resourceBytes, location, encoding, pathRoot, fileRoot, format, height, width, blobID, objectIndex, pageIndex,
                        isActiveReport, shouldUseARCache());
    }

    /**
     * Records a resource whose hash is already known, so no bytes are compressed or hashed here.
     */
    public void processStaticResource(final String hash, final String location, final int format, final int blobID)
    {
        processStaticResourceToRender(database, renderRow.getIntField(RenderField.RENDERID), hash, location, format, blobID);
    }

    /**
     * Package-private factory that returns a new generator on each call; a subclass in the same
     * package can override it to supply another generator.
     */
    ThumbnailGenerator createThumbnailGenerator()
    {
        return new ThumbnailGeneratorImpl();
    }

    protected byte[] createThumbDash(final int pageIndex, final SCReportPreviewer previewer, final int blobFormat, final int imageHeight, final int imageWidth) throws CMException
    {
        final ThumbnailGenerator generator = createThumbnailGenerator();
        // The generator gets the full processor state, because it runs apart from this object.
        return generator.createThumbDash(pageIndex, previewer, blobFormat, imageHeight, imageWidth, renderRow, cookies, dbWriter, database, inFact, configuration, c8Configuration, tmpStore);
    }

    public void generateThumbs(final int pageIndex, final VMMemDatabase memWriter)
    {
        final ThumbnailGenerator generator = createThumbnailGenerator();
        generator.generateThumbs(pageIndex, memWriter, renderRow, cookies, dbWriter, database, inFact, configuration, c8Configuration, tmpStore);
    }

    public void addFilesToRender(final File rootPath, final HashMap<String, String> fileSubMap) throws CMException
    {
        // Delegates the whole loading and storing of files under rootPath, with fileSubMap passed
        // as given, to rrHelper.
        rrHelper.loadAndStoreExtraResources(rootPath, fileSubMap);
    }

    /**
     * Handles three cases. A non-active report has rrHelper store its extra resources and returns
     * true. An active report on an error page copies the error icon into the render and returns
     * true. An active report on a normal page does nothing and returns false.
     */
    public boolean storeExtraResourceForReport(final boolean isErrorPage) throws CMException
    {
        boolean extraResourcesStored = false;

        if (false == isActiveReport)
        {
            rrHelper.storeExtraResourceForLdxHtmlReport(reloadExtraResources);
            extraResourcesStored = true;
        }
        else if (isActiveReport && isErrorPage)
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Derived from the bin directory: a bin of "/opt/app/bin" gives
            // "/opt/app/bin/../templates/rsvp/irot/", and the icon is read from there plus
            // "hal/images/icon_error.gif".
            final String irotTemplatePath = c8Configuration.getBinDirectory() + "/../templates/rsvp/irot/";
            final String locationImages = "hal/images/";
            try
            {
                final InputStream isIconErrorGif = new FileInputStream(irotTemplatePath + locationImages + "icon_error.gif");
                ReportCompiler.copyContent(isIconErrorGif, baos);
                // The blob location is the relative "hal/images/icon_error.gif" without the
                // template prefix, written with format 16 and -1 for the remaining four arguments.
                dbWriter.onWriterWriteBlob(baos.toByteArray(), locationImages + "icon_error.gif", 16, -1, -1, -1, -1);
                isIconErrorGif.close();

                extraResourcesStored = true;
            }
            catch (final IOException ex)
            {
                final String details = "failed to read resource file " + irotTemplatePath + locationImages + "icon_error.gif";
                VM.log(CLASS, 3, details, ex);
                // A read failure is logged and rethrown as CMException 1128 with the full path in
                // the message.
                throw new CMException(1128, details, ex);
            }
        }

        return extraResourcesStored;
    }

    /**
     * Only non-active reports get a wrapper HTML page; callers in this class pass a one-based page
     * number here.
     */
    protected void generateExtraResourceForReportPage(final int pageIndex) throws CMException
    {
        if (false == isActiveReport)
        {
            rrHelper.generateWrapperHtmlPageForReport(pageIndex, reloadExtraResources);
        }
    }

    /**
     * For each attached image i, counting from 0, reads the part "cid:attach_" + (i + 1) into a
     * temp PNG and stores it with format 12 on page i + 1. With imageCount 2 that is cid:attach_1
     * on page 1 and cid:attach_2 on page 2. A null provider does nothing.
     */
    public void processMultiPartInputStream(final IMultiPartStreamProvider inputStream) throws CMException
    {

        if (inputStream != null)
        {
            final IMultiPartStreamProvider iMultiPartStream = inputStream;

            final int imageCount = iMultiPartStream.getImageCount();

            for (int i = 0; i < imageCount; i++)
            {
                try
                {
                    final String imagePath = tmpStore.createTempPath("mob", ".png", "", true);
                    final OutputStream imageOutput = tmpStore.create(imagePath, true);

                    ReportCompiler.copyContent(iMultiPartStream.getImageStream("cid:attach_" + (i + 1)), imageOutput);

                    imageOutput.close();

                    storeTempContentAsResource(dbWriter, imagePath, null, 12, -1, i + 1, true);
                }
                catch (final IOException e)
                {
                    final String details = "failed to write attached images from scheduler to database";
                    VM.log(CLASS, 3, details, e);
                }
            }
        }
    }

    protected void removeResource(final int renderID, final int pageIndex) throws CMException
    {
        database.removeResource(renderID, pageIndex);
    }

    /**
     * Reads the whole temp file into memory and writes it as one blob with the given location,
     * format, widget and page, and -1 for both size arguments. An IOException becomes CMException
     * 1128.
     */
    public void storeTempContentAsResource(final IVMWriter dbWriter, final String tmpContentPath, final String location, final int contentFormat, final int currentWidget, final int page, final boolean compress)
                    throws CMException
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final InputStream is = tmpStore.get(tmpContentPath);
            ReportCompiler.copyContent(is, baos);

            dbWriter.onWriterWriteBlob(baos.toByteArray(), location, contentFormat, -1, -1, currentWidget, page);

            is.close();
        }
        catch (final IOException ex)
        {
            final String details = "failed to open temporary file " + tmpContentPath;
            VM.log(CLASS, 3, details, ex);
            throw new CMException(1128, details, ex);
        }
    }

    protected boolean isSeparatePages()
    {
        return this.isSeparatePages;
    }

    /**
     * Returns -1 while no report has been compiled, otherwise the report's own page count.
     */
    public int getRenderPageCount()
    {
        int count;

        if (reportCompiler.getReport() == null)
        {
            count = -1;
        }
        else
        {
            count = reportCompiler.getReport().getPageCount();
        }

        return count;
    }

    public boolean reportHasNextPage()
    {
        // Reads the compiler's flag directly, so it needs a compiler to be set.
        return reportCompiler.getHasNextPage();
    }

    public boolean reportIsBuxReport()
    {
        // False when no report has been compiled yet.
        return (reportCompiler.getReport() == null) ? false : reportCompiler.getReport().isBuxReport();
    }

    public String getC8TempDirectory()
    {
        return c8Configuration.getTempDirectory();
    }

    public IConfiguration getConfiguration()
    {
        return configuration;
    }

    public Map<String, Map<String, String>> getGeneratedResources()
    {
        return generatedResources;
    }

    public byte[] getResourceBytes(String hash) throws CMException
    {
        return database.getResourceBytes(hash);
    }

    /**
     * The registration on the next step reads the field, so an override of setReportCompilerImpl
     * must still assign it. Registering this processor as host lets the compiler call back into
     * it.
     */
    public void setReportCompiler(ReportCompiler compiler)
    {
        setReportCompilerImpl(compiler);
        reportCompiler.setReportProcessorHost(this);
    }

    protected void setReportCompilerImpl(ReportCompiler compiler)
    {
        this.reportCompiler = compiler;
    }

    /**
     * Serializes the source database into memory and writes it as a blob with format 3 and a null
     * location on the given page. An IOException becomes CMException 1126, which carries only the
     * message.
     */
    protected void copyTo(final IVMReader source, final IVMWriter target, final int pageIndex) throws CMException
    {
        byte[] serializedDb;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            source.serialize(baos);
            serializedDb = baos.toByteArray();
        }
        catch (final IOException e)
        {
            throw new CMException(1126, e.getMessage());
        }

        target.onWriterWriteBlob(serializedDb, null, 3, -1, -1, -1, pageIndex);
    }

    /**
     * Normal HTML pages use resource type 4; the error page helpers call storeResource with type
     * 18 instead.
     */
    public void storeHTMLResource(String htmlPath, int pageIndex) throws CMException
    {
        storeResource(htmlPath, pageIndex, 4);
    }

    /**
     * When the render is not shown in the inbox, the row is first marked INPROGRESS by an update
     * that carries only status and render id. Any CMException while storing marks the row ERROR
     * the same way and is rethrown.
     */
    public void storeResource(String htmlPath, int pageIndex, int resourceType) throws CMException
    {
        try
        {
            if (!renderRow.showInInbox())
            {
                database.updateRenderRow(new RenderRow().setField(RenderField.STATUS, RenderState.INPROGRESS.getCode()).setField(RenderField.RENDERID, renderRow.getIntField(RenderField.RENDERID)));
            }

            String tempFile = htmlPath;

            // The location uses the one-based wrapper page name while the page argument stays
            // zero-based: page index 0 is stored under the wrapper name for page 1.
            storeTempContentAsResource(dbWriter, tempFile, ReportCompiler.generateWrapperPageName(pageIndex + 1), resourceType, -1, pageIndex, false);

            // The wrapper page also gets the one-based number, matching the location above.
            if (OutputTypeManager.getInstance().isOutputEnabled(m_outputTypeMask, RenderManager.PageOutputType.CCSHTMLI))
            {
                generateExtraResourceForReportPage(pageIndex + 1);
            }

        }
        catch (CMException cme)
        {
            database.updateRenderRow(new RenderRow().setField(RenderField.STATUS, RenderState.ERROR.getCode()).setField(RenderField.RENDERID, renderRow.getIntField(RenderField.RENDERID)));
            throw cme;
        }
    }


    public void setOutputTypeMask(int outputTypeMask)
    {
        m_outputTypeMask = outputTypeMask;
    }

    /**
     * Writes the simple error page at currentPageIndex with a page count one higher. For index 2
     * that gives temp file "..._p2.html", page count 3, storage on page 2 with type 18 and a
     * wrapper for page 3. A negative index drops the "_p" suffix.
     */
    protected void compileSimpleHTMLErrorPage1(RenderBuilder aRenderBuilder, int currentPageIndex, Exception ex, Locale locale) throws CMException
    {
        int pageIndexForErrorPage1 = currentPageIndex;
        int pageCountForErrorPage1 = pageIndexForErrorPage1 + 1;

        final String htmlSource = buildSimpleErrorRender(aRenderBuilder, "viewer_html", pageCountForErrorPage1, ex, locale);

        String htmlPath;
        try
        {
            htmlPath = tmpStore.createTempPath("mob", (pageIndexForErrorPage1 < 0 ? "" : "_p" + pageIndexForErrorPage1) + ".html", "", true);
            // Written as UTF-8 so that localized error text keeps its characters in the stored
            // HTML.
            final Writer htmlWriter = new OutputStreamWriter(tmpStore.create(htmlPath, true), "UTF-8");
            htmlWriter.write(htmlSource);
            htmlWriter.close();
        }
        catch (final Exception ex2)
        {
            final String details = "failed to write temporary file";
            VM.log(CLASS, 3, details, ex2);
            throw new CMException(1204, details, ex2);
        }

        storeResource(htmlPath, pageIndexForErrorPage1, 18);
        generateExtraResourceForReportPage(pageCountForErrorPage1);
    }

    /**
     * Writes the detail page one slot after the simple page: for currentPageIndex 2 it uses page
     * index 3, page count 4 and temp file "..._p3.html".
     */
    protected void compileDetailHTMLErrorPage2(RenderBuilder aRenderBuilder, int currentPageIndex, Exception ex, Locale locale) throws CMException
    {
        int pageIndexForErrorPage2 = currentPageIndex + 1;
        int pageCountForErrorPage2 = pageIndexForErrorPage2 + 1;

        final String htmlSource = buildDetailErrorRender(aRenderBuilder, "viewer_html", pageCountForErrorPage2, ex, locale);

        String htmlPath;
        try
        {
            htmlPath = tmpStore.createTempPath("mob", (pageIndexForErrorPage2 < 0 ? "" : "_p" + pageIndexForErrorPage2) + ".html", "", true);
            final Writer htmlWriter = new OutputStreamWriter(tmpStore.create(htmlPath, true), "UTF-8");
            htmlWriter.write(htmlSource);
            htmlWriter.close();
        }
        catch (final Exception ex2)
        {
            final String details = "failed to write temporary file";
            VM.log(CLASS, 3, details, ex2);
            throw new CMException(1204, details, ex2);
        }

        storeResource(htmlPath, pageIndexForErrorPage2, 18);
        generateExtraResourceForReportPage(pageCountForErrorPage2);
    }

    /**
     * For an active report that may use the cache, the hash is looked up by location first. When
     * it is found, the row is inserted with that hash and null bytes, and compression is skipped.
     * Otherwise the bytes are compressed and the stored hash is taken from the compressed data.
     */
    public static void processResourceToRender(IMobileDatabase db, IC8Configuration cfg, int renderID, byte[] resourceBytes, String location, String encoding, String pathRoot, String fileRoot, int format, int height,
                    int width, int blobID, int objectIndex, int pageIndex, boolean isActiveReport, boolean shouldUseARCache)
    {
        try
        {
            String hashValue = null;
            byte[] compressedBytes = null;
            ActiveReportResourceCache resourceCache = null;

            if (isActiveReport && shouldUseARCache)
            {
                resourceCache = new ActiveReportResourceCache();
                hashValue = resourceCache.getHashValue(location);
            }

            if (hashValue == null)
            {
                compressedBytes = CompressionHelper.compress(resourceBytes);
                hashValue = getContentHash(cfg, location, isActiveReport, compressedBytes);
            }
            db.insertResource(renderID, location, hashValue, compressedBytes, format, height, width, blobID, objectIndex, pageIndex);
        }
        catch (Exception e)
        {
            // Every failure, including a database insert error, is only logged under ReportRunner,
            // so one bad resource does not stop the run.
            VM.log(ReportRunner.class, 3, "failed to add resource to database: " + e.toString(), e);
        }
    }

    /**
     * The result is the 32-character lowercase MD5 hex of the compressed bytes and depends on
     * nothing else, so the same content gives the same hash at any location.
     */
    private static String getContentHash(IC8Configuration cfg, String location, boolean isActiveReport, byte[] compressedBytes)
    {
        String hashValue;
        hashValue = DigestUtils.md5Hex(compressedBytes);
        return hashValue;
    }

    /**
     * Inserts a row that takes the caller's hash as given, with -1 for both size arguments and no
     * bytes; failures are logged, not thrown.
     */
    public static void processStaticResourceToRender(IMobileDatabase db, int renderID, String hash, String location, int format, int blobID)
    {
        try
        {
            db.insertResource(renderID, location, hash, format, -1, -1, null);
        }

        catch (Exception e)
        {
            VM.log(ReportRunner.class, 3, "failed to add resource to database: " + e.toString(), e);
        }

    }

    /**
     * Returns true here; a subclass can override it to return a different value.
     */
    public boolean isTrickleByDefault()
    {
        return true;
    }

}
