/*
 * Runs a report for a mobile render and records each stage of that render in the render database.
 * runReport picks a starting page, checks execute permission and cancellation, and calls the
 * subclass's runReportPage for each page. It then marks the render as prompting, available or
 * complete, and puts it into the target users' inboxes. performReportRun is available to
 * subclasses: it calls the report runner service, copies item type 56 output into a temporary
 * file, checks the output size and saves report state. The report runner service and report output
 * processor must be set through their setters before runReport, because both are used without null
 * checks.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ISCWriter;
import com.norbevia.mobile.server.core.ISCWriterFactory;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SCWriterFactory;
import com.norbevia.mobile.server.internal.text.EllipsisTextShortener;
import com.norbevia.mobile.server.internal.text.TextShortener;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ReportRunner implements IC8ReportRunner {

  /**
   * Output size limit in megabytes, used when Reports.MobileClientMaxReportOutputSizeMegabytes is
   * not configured. The value 15 gives 15 * 1024 * 1024 = 15,728,640 bytes.
   */
  protected static final int                          MOBILE_CLIENT_MAX_REPORTOUTPUT_SIZE_LIMIT   = 15;

  /**
   * Class passed as the log source to every VM.log call in this runner.
   */
  protected final Class<ReportRunner>                 CLASS;
  private IC8ReportRunnerService                      reportRunnerService;
  private IReportOutputProcessor                      reportOutputProcessor;
  protected final ISCRequest                          request;
  protected final SCUserSession                       session;
  protected final C8Connection                        c8Connection;
  protected final IRenderRow                          renderRow;
  protected final String                              passport;
  protected final IInputStreamFactory                 inFact;
  protected final IMobileDatabase                     database;
  protected final IC8Configuration                    c8Configuration;
  /**
   * Temporary store for item type 56 output. performReportRun writes the output here, and later
   * pages read it back by path.
   */
  protected IPersistenceStore                         tmpStore;
  protected final IConfiguration                      configuration;
  protected final String                              prompts;
  protected final SCReportManager                     reportManager;
  protected final int                                 maxImageSize;
  /**
   * Page limit from Reports.MaxPages, where -1 means no limit. It is passed to the service calls
   * and used by shouldGenerateMorePages.
   */
  protected final int                                 maxPages;
  private final C8.PortalItem                         portalItem;
  protected ISCWriter                                 dbWriter;
  protected Hashtable<String, String>                 cookies;
  protected String                                    templateDir;
  /**
   * Set once the render has been put into users' inboxes, so later status updates do not insert it
   * again. The inbox accessor methods also read and set it.
   */
  private boolean                                     m_rendersAddedToInbox                       = false;
  protected String                                    defaultInput;
  protected final boolean                             isSeparatePages;
  private RenderWatcher                               renderWatcher;
  protected boolean                                   reloadExtraResources                        = false;
  /**
   * When true, which is the default, certain CMExceptions in runReport are rethrown to the caller
   * instead of producing an error page.
   */
  private boolean                                     throwPromptExcepton                         = true;
  private final RunCanceledChecker                    runCanceledChecker;
  private final InboxInserter                         inboxInserter;
  private ErrorPageGenerator                          errorPageGenerator;
  private final ExecutePermissionChecker              executePermissionChecker;
  /**
   * Optional. When it is null, detectDroppedReportOutput skips its dropped-output and size checks.
   */
  private MemoPartManager                             m_memoPartManager;

  protected ReportRunner(final Class CLASS, final ISCRequest request, final IRenderRow renderRow,
      final C8.PortalItem portalItem, final SCUserSession session, final C8Connection c8Connection, final String passport, final IInputStreamFactory inFact,
      final IMobileDatabase database, final IDrillthroughContext drillContext, final IC8Configuration c8Configuration,
      final IPersistenceStore tmpStore, final IConfiguration configuration, final SCReportManager reportManager, final String prompts, final boolean isSeparatePages,
      final RenderWatcher renderWatcher) throws CMException {
    // Supplies the default collaborators: a new writer factory, cancel checker factory, inbox
    // inserter, error page generator and permission checker.
    this(CLASS, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, drillContext, c8Configuration, tmpStore,
        configuration, reportManager, prompts, isSeparatePages, renderWatcher, new SCWriterFactory(), new RunCanceledCheckerImplFactory(),
        new InboxInserterImpl(), new ErrorPageGeneratorImpl(), new ExecutePermissionCheckerImpl());
  }

  /**
   * Main constructor, in which every collaborator is passed in explicitly. The other constructor
   * supplies the default implementations.
   */
  protected ReportRunner(final Class CLASS, final ISCRequest request, final IRenderRow renderRow, final C8.PortalItem portalItem,
      final SCUserSession session, final C8Connection c8Connection, final String passport, final IInputStreamFactory inFact,
      final IMobileDatabase database, final IDrillthroughContext drillContext, final IC8Configuration c8Configuration,
      final IPersistenceStore tmpStore, final IConfiguration configuration, final SCReportManager reportManager, final String prompts, final boolean isSeparatePages,
      final RenderWatcher renderWatcher,
      final ISCWriterFactory dbWriterFactory, final RunCanceledCheckerFactory runCanceledCheckerFactory,
      final InboxInserter inboxInserter, final ErrorPageGenerator errorPageGenerator, final ExecutePermissionChecker executePermissionChecker) throws CMException {
    this.CLASS = CLASS;
    this.request = request;
    this.renderRow = renderRow;
    this.session = session;
    this.c8Connection = c8Connection;
    this.passport = passport;
    this.inFact = inFact;
    this.database = database;
    this.c8Configuration = c8Configuration;
    this.tmpStore = tmpStore;
    this.configuration = configuration;
    if (this.configuration != null) {
      // The image size limit defaults to 150000 when MAX_IMAGE_SIZE is not set or when no
      // configuration is given.
      this.maxImageSize = this.configuration.getInt("MAX_IMAGE_SIZE", 150000);
    } else {
      this.maxImageSize = 150000;
    }
    this.reportManager = reportManager;
    this.prompts = prompts;
    this.portalItem = portalItem;
    this.isSeparatePages = isSeparatePages;
    this.renderWatcher = renderWatcher;
    this.inboxInserter = inboxInserter;
    this.errorPageGenerator = errorPageGenerator;
    this.executePermissionChecker = executePermissionChecker;

    // The database writer is bound to this runner, the render's ID and the gateway URL, so
    // renderRow and c8Configuration must be non-null here.
    this.dbWriter = dbWriterFactory.createISCWriter(database, this, renderRow.getIntField(RenderRow.RenderField.RENDERID),
        c8Configuration.getC8GatewayUrl());
    runCanceledChecker = runCanceledCheckerFactory.createRunCanceledChecker();

    if (configuration != null) {
      // Reports.MaxPages defaults to -1, meaning no page limit. Without a configuration the limit
      // is -1 and reloadExtraResources keeps its initial false.
      this.maxPages = configuration.getInt("Reports.MaxPages", -1);
      this.reloadExtraResources = configuration.getBoolean("Debug.AlwaysReloadWebResourceFiles", false);
    } else {
      this.maxPages = -1;
    }

    // cookies has no initializer, so this check always creates a new table during construction.
    if (cookies == null)
      cookies = new Hashtable<String, String>();

    // The passport is sent as the cam_passport cookie only when it is non-null and non-empty.
    if ((passport != null) && (passport.length() > 0))
      cookies.put("cam_passport", passport);

    // The template directory is resolved relative to the bin directory. For example, a bin
    // directory of /opt/app/bin gives /opt/app/bin/../templates.
    templateDir = c8Configuration.getBinDirectory() + "/../templates";
  }

  protected C8.PortalItem getPortalItem() {
    return portalItem;
  }

  protected IC8ReportRunnerService getReportRunnerService() {
    return reportRunnerService;
  }

  protected void setReportRunnerService(final IC8ReportRunnerService reportRunnerService) {
    this.reportRunnerService = reportRunnerService;
  }

  @Override
  public boolean isRenderAssociatedWithUserInbox() {
    return m_rendersAddedToInbox;
  }

  @Override
  public void setRenderAssociatedWithuserInbox(final boolean associated) {
    m_rendersAddedToInbox = associated;
  }

  @Override
  public void checkCancel() throws CMException {
    runCanceledChecker.checkCancel(c8Configuration, renderRow);
  }

  /**
   * Chooses the first page to run from the request. A nextPage action, or a forward action with a
   * page index of 0 or more, runs the page after the given index. For example, nextPage with index
   * 2 gives 3, and nextPage without an index gives 0 + 1 = 1. Any other action starts at 0 for
   * separate pages, or at -1 to run all pages at once.
   */
  protected int initializePageIndex() {
    String uiaction = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_UI_ACTION, "");
    boolean promptCheck = uiaction.equalsIgnoreCase("forward")
        && request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, -1) > -1;

    int pageIndex = 0;
    if (uiaction.equalsIgnoreCase("nextPage") || promptCheck)
      pageIndex = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, 0) + 1;
    else {
      pageIndex = 0; // first page
      if (!isSeparatePages())
        pageIndex = -1; // all page burst
    }
    return pageIndex;
  }

  /**
   * Reads the whole run output into memory to measure its size. It then fails the run if the
   * service reported dropped output or the size is over the configured limit. These checks run
   * only when a memo part manager was set.
   */
  protected void detectDroppedReportOutput(final IRunResponse response) throws CMException {
    int reportOutputTotalSize = 0;
    try {
      int length = 0;
      byte[] buffer = new byte[8192];
      InputStream inputStream = response.getRunOutput();
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      if (inputStream != null) {
        // The stream is drained completely here, so it has to be replaced with a copy afterwards.
        // Without that, later readers would find the stream already at its end.
        while ((length = inputStream.read(buffer, 0, 8192)) != -1) {
          byteArrayOutputStream.write(buffer, 0, length);
        }
        byte[] byteArrayInputStream = byteArrayOutputStream.toByteArray();
        reportOutputTotalSize = byteArrayInputStream.length;
        // Replace the consumed stream with a re-readable copy of the output
        response.setRunOutput(new ByteArrayInputStream(byteArrayInputStream));
      }
    } catch (IOException ex) {
      // If reading fails, the size stays 0 and the original stream is left in place, so only the
      // dropped flag can raise an error below.
      String details = "Failed to compute report output size: " + ex.getMessage();
      VM.log(CLASS, 3, details, ex);
    }
    if (null != m_memoPartManager) {
      String contentLocale = null;
      List<MemoPartComposite> memoParts = m_memoPartManager.getDocumentMemoParts();
      int i = 0;
      // Only the first memo part's locale is used. With no memo parts the locale stays null, and
      // the server locale is used instead.
      if (i < memoParts.size()) {
        MemoPartComposite mp = memoParts.get(i);
        contentLocale = mp.getLocaleOrCID();
      }
      // Limit in bytes. The default of 15 MB gives 15,728,640, so an output of 20,000,000 bytes
      // fails the check.
      int maxReportOutputSizeLimit = configuration.getInt("Reports.MobileClientMaxReportOutputSizeMegabytes",
          MOBILE_CLIENT_MAX_REPORTOUTPUT_SIZE_LIMIT) * 1024 * 1024;
      if (response.getOutputDropped() || reportOutputTotalSize > maxReportOutputSizeLimit) {
        // A missing locale, or the CONTEXT marker, falls back to the server locale for the
        // message.
        if (contentLocale == null || "CONTEXT".equals(contentLocale))
          contentLocale = c8Configuration.getC8ServerLocale();

        String message = SERes.singleton.formatString(Integer.toString(1187), new String[] {},
            new Locale(contentLocale));
        // Dropped output takes precedence and raises error 1187, even when the size is within the
        // limit.
        if (response.getOutputDropped()) {
          throw new CMException(1187, message, new Locale(contentLocale));
        } else {
          // Whole megabytes, rounded down. For example, 20,000,000 bytes gives 19, and the message
          // shows 19 against the limit of 15.
          int reportOutputTotalSizeInMegabytes = reportOutputTotalSize / 1024 / 1024;
          String[] params = new String[] { String.valueOf(reportOutputTotalSizeInMegabytes),
              String.valueOf(configuration.getInt("Reports.MobileClientMaxReportOutputSizeMegabytes", MOBILE_CLIENT_MAX_REPORTOUTPUT_SIZE_LIMIT)) };
          message = SERes.singleton.formatString(Integer.toString(1173), params, new Locale(contentLocale));
          throw new CMException(1173, message, new Locale(contentLocale));
        }
      }
    }
  }

  /**
   * Maps render states to watcher calls. COMPLETE and ERROR both mark the watcher complete, and
   * PROMPTING and AVAILABLE each have their own call. Any other state, or a null watcher, does
   * nothing.
   */
  protected void notifyRenderWatcherSubscribers(final RenderState aRenderState) {
    if (renderWatcher != null) {
      if ((aRenderState == RenderState.COMPLETE) || (aRenderState == RenderState.ERROR))
        renderWatcher.setComplete();
      else if (aRenderState == RenderState.PROMPTING)
        renderWatcher.setPrompting();
      else if (aRenderState == RenderState.AVAILABLE)
        renderWatcher.setAvailable();
    }
  }

  protected boolean isIncrementalPageDeliveryEnabled() {
    return configuration.getBoolean("Reports.IncrementalPageDeliveryEnabled", true); // default is true
  }

  /**
   * Inserts at most once per runner, because the flag blocks repeats after a successful insert. If
   * the inserter throws, the flag stays false, so a later status update can try again.
   */
  private void insertRenderIntoInboxes(final int[] targetUserIDs) throws CMException {
    // Insert the render into the inboxes of the desired users
    if (!m_rendersAddedToInbox) {
      inboxInserter.insertRenderIntoInboxes(targetUserIDs, renderRow, database);
      m_rendersAddedToInbox = true;
    }
  }

  // marks the render as available after the first page while more pages may
  // follow
  protected void updateDBRenderAfterFirstPage(final int[] userIDs) {
    if (isIncrementalPageDeliveryEnabled()) {
      try {
        // Save the result to the database
        renderRow.setField(RenderRow.RenderField.STATUS, RenderState.AVAILABLE.getCode());
        database
            .updateRenderRow(new RenderRow().setField(RenderRow.RenderField.STATUS, RenderState.AVAILABLE.getCode()).setField(RenderRow.RenderField.RENDERID,
                renderRow.getIntField(RenderRow.RenderField.RENDERID)));

        // Insert the render into the inboxes of the desired users
        insertRenderIntoInboxes(userIDs);
      } catch (CMException ex) {
        VM.log(CLASS, 2, "Problem updating database with render information after first page: " + ex.getErrorCode() + " report: "
            + renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
      } finally {
        // Notify subscribers if there are any
        notifyRenderWatcherSubscribers(RenderState.AVAILABLE);
      }
    }
  }

  // marks the render as available after each subsequent page while more pages
  // may follow
  protected void updateDBRenderAfterNextPage(final IRenderRow aRenderRow) {
    // Unlike the first-page update, this neither inserts into inboxes nor notifies watchers. It
    // updates the row passed in, but errors log the source path of this runner's own row.
    if (isIncrementalPageDeliveryEnabled()) {
      try {
        // Save the result to the database
        aRenderRow.setField(RenderRow.RenderField.STATUS, RenderState.AVAILABLE.getCode());
        database.updateRenderRow(new RenderRow().setField(RenderRow.RenderField.STATUS, RenderState.AVAILABLE.getCode()).setField(
            RenderRow.RenderField.RENDERID, aRenderRow.getIntField(RenderRow.RenderField.RENDERID)));
      } catch (CMException ex) {
        VM.log(CLASS, 2, "Problem updating database with render information after next page: " + ex.getErrorCode() + " report: "
            + renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
      }
    }
  }

  // updates the render after a prompt page was produced
  protected void updateDBRenderAfterPromptPage(final int[] userIDs) {
    try {
      int renderID = renderRow.getIntField(RenderRow.RenderField.RENDERID);
      // userIDs must be non-null. The inbox lookup runs only when there is exactly one target
      // user.
      if ((userIDs.length == 1) && database.renderIsInUsersInbox(renderID, userIDs[0])) {
        renderRow.setField(RenderRow.RenderField.STATUS, RenderState.COMPLETE.getCode());
        database.updateRenderRow(new RenderRow().setField(RenderRow.RenderField.STATUS, RenderState.COMPLETE.getCode()).setField(
            RenderRow.RenderField.RENDERID, renderRow.getIntField(RenderRow.RenderField.RENDERID)));
      } else {
        renderRow.setField(RenderRow.RenderField.STATUS, RenderState.PROMPTING.getCode());
        database.updateRenderRow(new RenderRow().setField(RenderRow.RenderField.RENDERSIZE, renderRow.getIntField(RenderRow.RenderField.RENDERSIZE))
            .setField(RenderRow.RenderField.STATUS, RenderState.PROMPTING.getCode()).setField(RenderRow.RenderField.RENDERID,
                renderRow.getIntField(RenderRow.RenderField.RENDERID)));

        // Insert the render into the inboxes of the desired users
        insertRenderIntoInboxes(userIDs);
      }
    } catch (CMException ex) {
      VM.log(CLASS, 2, "Problem updating database with render information after prompt page: " + ex.getErrorCode() + " report: "
          + renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
    } finally {
      // Notify subscribers if there are any
      notifyRenderWatcherSubscribers(RenderState.PROMPTING);
    }
  }

  // marks the render as complete after the last page
  protected void updateDBRenderAfterLastPage(final int[] userIDs) {
    try {
      // Save the result to the database
      renderRow.setField(RenderRow.RenderField.STATUS, RenderState.COMPLETE.getCode());
      IRenderRow row1 = new RenderRow().setField(RenderRow.RenderField.RENDERID, renderRow.getIntField(RenderRow.RenderField.RENDERID))
          .setField(RenderRow.RenderField.STATUS, RenderState.COMPLETE.getCode())
          .setField(RenderRow.RenderField.HAS_MORE_PAGES, renderRow.getBooleanField(RenderRow.RenderField.HAS_MORE_PAGES))
          .setField(RenderRow.RenderField.RENDERSIZE, renderRow.getIntField(RenderRow.RenderField.RENDERSIZE)).setTabInfoList(renderRow.getTabInfoList());

      database.updateRenderRow(row1);

      // Insert the render into the inboxes of the desired users
      insertRenderIntoInboxes(userIDs);
    } catch (CMException ex) {
      VM.log(CLASS, 2, "Problem updating database with render information after last page: " + ex.getErrorCode() + " report: "
          + renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
    } finally {
      // Notify subscribers if there are any
      notifyRenderWatcherSubscribers(RenderState.COMPLETE);
    }
  }

  /**
   * runReport calls this after each page in its loops. It also calls it once to set HAS_MORE_PAGES
   * when pages are not trickled.
   */
  protected boolean shouldGenerateMorePages(final boolean hasNextPage, final int aPageIndex) {
    // The page limit counts from index 0. With maxPages 5, pages 0 to 4 are produced: at index 4
    // the test 4 < 4 fails. With the default of -1, there is no page limit, so pages continue
    // while the report has a next page.
    return hasNextPage && (maxPages < 0 || aPageIndex < maxPages - 1);
  }

  @Override
  public void runReport(final C8Connection c8Connection, final int[] targetUserIDs, final String outputFormat) throws CMException {
    // Registers this runner with the service before any page runs, which requires
    // reportRunnerService to be set already.
    reportRunnerService.setRunnerHost(this);
    boolean hasStoredExtraResource = false; // assume no web resource files
    // Declared outside the try block because the loops advance it, so the catch blocks pass the
    // last page index reached to the error page.
    int pageIndex = initializePageIndex();
    try {
      executePermissionChecker.verifyExecutePermission(portalItem);
      checkCancel();

      boolean isBuxDashboard = false;
      if (portalItem.itemType == 56) {
        isBuxDashboard = true;
      }

      IRunResponse response = runReportPage(pageIndex, c8Connection, targetUserIDs, prompts, outputFormat, null, // BUX-root
                                                                                                                 // temp
                                                                                                                 // file
          isBuxDashboard);

      String buxRootTempFilename = null;
      // The first response's temporary file name is kept and passed to every later dashboard page.
      if (response != null)
        buxRootTempFilename = response.getBuxTempFile();

      // A prompt page ends the run here, with no extra resources, page counts or completion
      // update.
      if (renderRow.getBooleanField(RenderRow.RenderField.IS_PROMPT_PAGE)) {
        updateDBRenderAfterPromptPage(targetUserIDs);
      } else {
        hasStoredExtraResource = reportOutputProcessor.storeExtraResourceForReport(false);
        // The request's next-page-to-end parameter overrides the processor's default for
        // trickling.
        boolean doTrickle = request.getBooleanParameter(CMUrlConstants.PARAM_NEXTPAGE_TOEND, reportOutputProcessor.isTrickleByDefault());

        // Does the compiled report have a next page?
        boolean hasNextPage = reportOutputProcessor.reportHasNextPage();
        // Trickling needs both a next page and the trickle flag. Otherwise only the first page is
        // delivered, and HAS_MORE_PAGES records whether more pages exist.
        if (hasNextPage && doTrickle) {
          reportOutputProcessor.updateNumberOfPagesInRender(pageIndex, reportOutputProcessor.getRenderPageCount());
          updateDBRenderAfterFirstPage(targetUserIDs);

          if (isBuxDashboard) {
            // The do-while runs the next page before checking the limit, so a dashboard always
            // runs at least one more page here.
            do {
              checkCancel();
              pageIndex++;

              // Need to pass in the BUX temp file as it currently exists in the
              // backend
              runReportPage(pageIndex, c8Connection, targetUserIDs, prompts, outputFormat, buxRootTempFilename, isBuxDashboard);

              hasNextPage = reportOutputProcessor.reportHasNextPage();

            } while (shouldGenerateMorePages(hasNextPage, pageIndex));

          } else if (isSeparatePages()) {
            // Each later page is counted and marked available only if yet another page will
            // follow. The last page is left to the completion update below.
            while (shouldGenerateMorePages(hasNextPage, pageIndex)) {
              checkCancel();
              pageIndex++;
              runReportPage(pageIndex, c8Connection, targetUserIDs, prompts, outputFormat, null, isBuxDashboard);

              hasNextPage = reportOutputProcessor.reportHasNextPage();
              if (shouldGenerateMorePages(hasNextPage, pageIndex)) {
                reportOutputProcessor.updateNumberOfPagesInRender(pageIndex, reportOutputProcessor.getRenderPageCount());
                updateDBRenderAfterNextPage(renderRow);
              }
            }
          }
          renderRow.setField(RenderRow.RenderField.HAS_MORE_PAGES, false); // all
                                                                           // pages
                                                                           // were
                                                                           // delivered
        } else {
          // For example, first page 0 with a next page and maxPages -1 gives true. With maxPages
          // 1, the test 0 < 0 fails and gives false.
          renderRow.setField(RenderRow.RenderField.HAS_MORE_PAGES, shouldGenerateMorePages(hasNextPage, pageIndex));
        }
        // A final cancel check and the subclass hook both run before the render is marked
        // complete.
        checkCancel();
        performPreCompletionTasks();

        // only update the page count if not yet updated
        if (renderRow.getTabInfoList() == null)
          reportOutputProcessor.updateNumberOfPagesInRender(pageIndex, reportOutputProcessor.getRenderPageCount());

        updateDBRenderAfterLastPage(targetUserIDs);
      }
    } catch (CMException ex) {
      // With the prompt-exception flag off, every CMException is logged and turned into an error
      // page. The exception is code 1176, which is only logged and notified as ERROR.
      if (!throwPromptExcepton) {
        VM.log(CLASS, 3, "failed to compile report - CMError code: " + ex.getErrorCode() + " report: "
            + renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
        if (ex.getErrorCode() != 1176)
          generateErrorPage(targetUserIDs, pageIndex, ex, hasStoredExtraResource, ex.getContentLocale());

        // Notify error render status
        notifyRenderWatcherSubscribers(RenderState.ERROR);

      } else {
        // With the flag on, an RDS-ERR-1021 message, code 1113 or a PROMPT_ERROR message is
        // rethrown to the caller without an error page or watcher notification. Any other code is
        // handled as when the flag is off.
        if (ex.getMessage().indexOf("RDS-ERR-1021") != -1) {
          throw ex;
        } else if (ex.getErrorCode() == 1113) {
          throw ex;
        } else if (ex.getMessage().indexOf("PROMPT_ERROR") != -1) {
          throw ex;
        } else {
          VM.log(CLASS, 3, "failed to compile report - CMError code: " + ex.getErrorCode() + " report: "
              + renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
          if (ex.getErrorCode() != 1176)
            generateErrorPage(targetUserIDs, pageIndex, ex, hasStoredExtraResource, ex.getContentLocale());

          // Notify error render status
          notifyRenderWatcherSubscribers(RenderState.ERROR);
        }
      }
    } catch (Exception ex) {
      // Any exception that is not a CMException always produces an error page, with a null locale,
      // and an ERROR notification.
      VM.log(CLASS, 3, "failed to compile report - " + renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
      generateErrorPage(targetUserIDs, pageIndex, ex, hasStoredExtraResource, null);

      // Notify error render status
      notifyRenderWatcherSubscribers(RenderState.ERROR);
    }
  }

  public abstract IRunResponse runReportPage(int pageIndex, final C8Connection c8Connection, final int[] targetUserIDs, final String prompts,
      final String outputFormat,
      final String buxRootTempFilename,
      final boolean isBuxDashboard) throws CMException;

  /**
   * Builds a label from the last path segment: "folder/sub/Sales" gives "Sales", and a path
   * without '/' is used whole. The segment is then decoded and shortened with an ellipsis
   * shortener to at most 100 code points.
   */
  public static String buildDefaultReportLabel(final String reportPath) {
    int lastSlashIndex = reportPath.lastIndexOf('/');
    String label;
    if (lastSlashIndex >= 0) {
      label = reportPath.substring(lastSlashIndex + 1);
    } else {
      label = reportPath;
    }

    label = CMUrlHelper.decodeSourcePathElement(label);

    TextShortener shortener = new EllipsisTextShortener();
    label = shortener.reduceToCodePoints(label, 100);

    return label;
  }

  protected abstract boolean isActiveReport();

  protected void releaseReport() {
    // Failures are logged and swallowed, so a failed release never stops the caller.
    try {
      reportRunnerService.releaseReport(c8Configuration.getC8DispatcherUrl());
    } catch (CMException e) {
      VM.log(CLASS, 3, "failed to release report");
    }
  }

  /**
   * Runs one page through the service, or reloads the stored dashboard file when a temporary file
   * name is given. Page indexes above 0 use nextPage, while 0 and -1 start a new run and pass the
   * item's prompt setting. The result is then size-checked, and any saved report state is written
   * to the database for this page index.
   */
  protected IRunResponse performReportRun(int pageIndex, final String prompts, final String buxRootTempFilename, final String outputFormat)
      throws CMException {
    // The active-report tag is set before any service call is made.
    reportRunnerService.setActiveReportTag(isActiveReport());

    IRunResponse runResponse = new RunResponse();

    try {
      if (buxRootTempFilename == null) {

        // The metadata sent to the service identifies the item by CM path, store ID, title and
        // render ID.
        Map<String, String> reportMeta = new HashMap<String, String>(5);
        reportMeta.put("CMPath", portalItem.cmPath);
        reportMeta.put("StoreID", portalItem.storeID);
        reportMeta.put("Title", portalItem.defaultName);
        reportMeta.put("RenderID", String.valueOf(renderRow.getIntField(RenderRow.RenderField.RENDERID)));

        if (pageIndex > 0) {
          runResponse = reportRunnerService.nextPage(reportMeta, pageIndex, prompts, maxPages);

        } else {
          runResponse = reportRunnerService.runReport(reportMeta, prompts, maxPages, portalItem.prompt);
        }

        // For item type 56 the output is copied into a temporary file ending in .ldx, and the
        // response is re-pointed at that file. The file's path is returned to runReport so later
        // pages can read the same file.
        if (portalItem.itemType == 56) {
          StringBuffer reportOutputTempPath = new StringBuffer();
          // The buffer passed here is read back as the file path once writing is done.
          OutputStream reportOutputWriter = tmpStore.createFileTempWriter(reportOutputTempPath, ".ldx");

          ReportCompiler.copyContent(runResponse.getRunOutput(), reportOutputWriter);
          reportOutputWriter.close();

          // Ensure the tmpPath is retained for each page run
          String buxPath = reportOutputTempPath.toString();
          runResponse.setBuxTempFile(buxPath);
          runResponse.setRunOutput(tmpStore.get(buxPath));
        }
      } else // use buxRootTempFile --- do not set prompt values
      {
        // Later dashboard pages skip the service entirely and send no prompt values.
        runResponse.setRunOutput(tmpStore.get(buxRootTempFilename));
      }

      // Runs before the state is saved, so dropped or oversized output throws before anything is
      // written to the database.
      detectDroppedReportOutput(runResponse);

      // Report state is saved, and the page cleaned up, only when there is output.
      if (runResponse.getRunOutput() != null) {
        try {
          String stateData = reportRunnerService.getSavedStateData();

          if (stateData != null) {
            // Report state is stored as UTF-8
            dbWriter.onWriterWriteBlob(stateData.getBytes("UTF-8"), null, 13, -1, -1, -1, pageIndex);
            VM.log(CLASS, 0, "Save report state to database, storeID:" + portalItem.storeID + " pageIndex:" + pageIndex);

          }
        } catch (IOException e) {
          String details = "error storing report info to temp storage";
          VM.log(CLASS, 3, details, e);
          throw new CMException(1204, details, e);
        } finally {
          // Page cleanup runs even when writing the state fails.
          reportRunnerService.pageCleanup();
        }
      }
    } catch (IOException ex) {
      // A failure here is mapped to error 1204, the same code used when storing state fails.
      String details = "failed to write report output temporary file";
      VM.log(CLASS, 3, details, ex);
      throw new CMException(1204, details, ex);
    }
    return runResponse;
  }

  @Override
  public boolean isSeparatePages() {
    return isSeparatePages;
  }

  protected void performPreCompletionTasks() throws CMException {
    // allow derived classes to perform tasks before setting the COMPLETE state
    // in the render table
  }

  @Override
  public void setThrowPromptException(final boolean promptExceptionPopup) {
    this.throwPromptExcepton = promptExceptionPopup;
  }

  @Override
  public IReportOutputProcessor getReportOutputProcessor() {
    return reportOutputProcessor;
  }

  protected void setReportOutputProcessor(final IReportOutputProcessor reportOutputProcessor) {
    this.reportOutputProcessor = reportOutputProcessor;
  }

  @Override
  public void setMemoPartManager(MemoPartManager memoPartManager) {
    m_memoPartManager = memoPartManager;
  }

  /**
   * Passes the current processor, portal item, render row and inbox inserter to the generator,
   * then notifies admins. If the generator throws, no notification is sent.
   */
  public void generateErrorPage(final int[] targetUserIDs, final int currentPageIndex, final Exception ex, final boolean isExtraResourceStored,
      Locale locale) throws CMException {
    errorPageGenerator.generateErrorPage(targetUserIDs, currentPageIndex, ex, isExtraResourceStored, reportOutputProcessor, portalItem, database, renderRow,
        inboxInserter, locale);
    sendAdminNotification(targetUserIDs, renderRow, ex);
  }

  /**
   * Each user's keys carry a suffix by position. For example, with users 7 and 9, the first gives
   * "CAM ID" and the second "CAM ID2". A user that is not found is recorded under "User Name" with
   * the same suffix, while a lookup error is recorded under plain "User Name". The map keeps
   * insertion order, so user details come before the render ID and error message.
   */
  private void sendAdminNotification(int[] targetUserIDs, IRenderRow renderRow, Exception ex) {
    IAdminNotifier notifier = session.getAdminNotifier();

    // Fill in the activity info
    LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
    String counter = "";
    for (int i = 0; i < targetUserIDs.length; i++) {
      try {
        User user = database.getUser(targetUserIDs[i]);
        if (i > 0) {
          counter = Integer.toString(i + 1);
        }
        if (user != null) {
          info.put("CAM ID" + counter, user.getCamID());
          info.put("Unique User ID" + counter, user.uniqueUserId);
        } else {
          info.put("User Name" + counter, "Failed to obtain information for user: " + targetUserIDs[i]);
        }
      } catch (CMException e) {
        info.put("User Name", "Failed to obtain information for user: " + targetUserIDs[i] + " " + e.getMessage());
      }
    }

    // Set the render details
    int renderId = renderRow.getIntField(RenderRow.RenderField.RENDERID);
    info.put("Render ID", Integer.toString(renderId));
    info.put("Error Message", ex.getMessage());

    // Send the notification
    try {
      // Notification failures are logged and swallowed, so the run's error handling carries on.
      notifier.notify(info);
    } catch (Exception e) {
      VM.log(CLASS, 2, "Failed admin notification", e);
    }
  }
}
