/*
 * Turns each mobile-service operation into a server request carrying operation arguments, then
 * runs it through one shared loop. That loop adds cookies, basic-auth credentials and modifier
 * changes, executes the request, stores the cookies it returns and passes the response to a
 * handler. A handler either ends the command by returning null or returns a follow-up request,
 * which the loop executes next, up to a fixed retry limit. While no about GET has completed, a
 * POST is preceded by one and moved to the effective server URI. Connection state, the cookie
 * manager and the request log are shared by all calls, and each change of connection state posts
 * an event.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.client.LeaseKeyChecker;
import com.norbevia.mobile.event.Event;
import com.norbevia.mobile.event.ICookieManager;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.event.IServerResponseListener;
import com.norbevia.mobile.model.data.About;
import com.norbevia.mobile.model.data.AtomFeedNode;
import com.norbevia.mobile.model.data.PortalItem;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.model.data.Report;
import com.norbevia.mobile.prompts.PSearchAndSelect;
import com.norbevia.mobile.prompts.PTree;
import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.prompts.Prompts;
import com.norbevia.mobile.prompts.TreePromptNode;
import com.norbevia.mobile.request.ChunkedRequestHandler;
import com.norbevia.mobile.request.DBResponseHandler;
import com.norbevia.mobile.request.IRecoverableResponseHandler;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.request.IServerRequestFactory;
import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.request.ImageHandler;
import com.norbevia.mobile.request.KeyResponseHandler;
import com.norbevia.mobile.request.MetaHandler;
import com.norbevia.mobile.request.MobXmlResponseHandler;
import com.norbevia.mobile.request.PromptHandler;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.task.ICancellable;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.xml.XMLAboutHandler;
import com.norbevia.mobile.xml.XMLBrowseAtomFeedHandler;
import com.norbevia.mobile.xml.XMLBrowsePortalHandler;
import com.norbevia.mobile.xml.XMLBrowseTreeNodePromptHandler;
import com.norbevia.mobile.xml.XMLGetSettingsHandler;
import com.norbevia.mobile.xml.XMLPromptHandler;
import com.norbevia.mobile.xml.XMLRenderInProgressHandler;
import com.norbevia.mobile.xml.XMLRenderStatusHandler;
import com.norbevia.mobile.xml.XMLResponseHandler;
import com.norbevia.mobile.xml.XMLRunReportHandler;
import com.norbevia.mobile.xml.XMLSearchHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/*
 * provides an entry-point to mobile services
 * handles cookies and redirects, and has some default responses to redirect scenarios
 */
public class MobileServiceProxy {
    /**
     * Values held in connectionState. UNKNOWN lasts until the first command finishes one pass of
     * the request loop; after that, the finally block in doServerCommand switches between OFFLINE
     * and ONLINE.
     */
    public static final int CONNECTION_UNKNOWN = 0;

    public static final int CONNECTION_OFFLINE = 1;

    public static final int CONNECTION_ONLINE = 2;

    /**
     * Sizes the circular logger built in the constructor. That logger is passed to every request
     * execution and printed by dump().
     */
    private static final int NUMBER_OF_REQUESTS_TO_KEEP = 7;

    /**
     * Tag passed to every VM.log call in this class.
     */
    private final static Class CLASS = MobileServiceProxy.class;

    /**
     * Caps follow-up requests per command. Once handlers have returned more than this many
     * follow-ups, the command fails with error 1103, so the original request plus at most 20
     * follow-ups are executed.
     */
    private static final int MAX_URL_REPEATS = 20;

    private final ICMImageFactory imgFact;

    /**
     * Holds the same factory as xmlParserFactory, because the constructor assigns its one argument
     * to both fields.
     */
    private final ICMXMLParserFactory xmlPFact;

    private final IServerRequestFactory serverRequestFactory;

    private final ICMXMLParserFactory xmlParserFactory;

    private final IEventManager eventManager;

    /**
     * Fallback handlers, tried in array order when the command's own handler declines a response;
     * the first one that accepts handles it and the rest are skipped.
     */
    private final IRecoverableResponseHandler[] recoverableResponseHandlers;

    private final VMOptions options;

    /**
     * Null until the first modifier is added; addServerRequestModifier keeps it newest-first.
     */
    private ServerRequestModifier[] serverRequestModifiers = null;

    /**
     * Starts as a null object, so the request loop can read and store cookies before any real
     * manager is set.
     */
    private ICookieManager cookieManager = ICookieManager.NULL;

    /**
     * Read when response handlers are built, so replacing it affects only commands started
     * afterwards.
     */
    private IServerResponseListener serverResponseListener = IServerResponseListener.NULL;

    /**
     * Optional. When set, its lease is renewed after each command that completes without error.
     */
    private LeaseKeyChecker leaseKeyChecker = null;

    private IPromptPrompter prompter;

    private ILogger logger = ILogger.NULL;

    /**
     * Written only in the finally block of the request loop.
     */
    private int connectionState = CONNECTION_UNKNOWN;

    /**
     * Set only after the about GET issued before a POST has returned. A plain GET command never
     * sets it.
     */
    private boolean completedFirstGet = false;

    /**
     * 
     * @param prompter
     *                can be null; a prompter that answers no prompts is used then
     */
    public MobileServiceProxy(IServerRequestFactory serverRequestFactory, ICMImageFactory imgFact, VMOptions options,
            ICMXMLParserFactory xmlParserFactory, IEventManager eventManager,
            IRecoverableResponseHandler[] responseHandlers, IPromptPrompter prompter) {
        // Only the event manager is checked here, because every pass of the request loop may post
        // to it. The other arguments are stored as given.
        if (eventManager == null) {
            throw new IllegalArgumentException("eventManager can't be null");
        }
        this.serverRequestFactory = serverRequestFactory;
        this.options = options;
        this.xmlParserFactory = xmlParserFactory;
        this.eventManager = eventManager;
        this.imgFact = imgFact;
        this.xmlPFact = xmlParserFactory;
        this.recoverableResponseHandlers = responseHandlers;
        if (prompter == null) {
            // Default prompter that answers false to every set of prompts.
            this.prompter = new IPromptPrompter() {
                public boolean prompt(Prompts prompts) throws CMException {
                    return false;
                }
            };
        } else {
            this.prompter = prompter;
        }
        // Replaces the ILogger.NULL default, so every instance keeps a request log that dump() can
        // print.
        this.logger = new CMCircularLogger(NUMBER_OF_REQUESTS_TO_KEEP, CMCircularLogger.FLAG_SEPARATORS);
    }

    public MobileServiceProxy(IServerRequestFactory serverRequestFactory, ICMImageFactory imgFact, VMOptions options,
            ICMXMLParserFactory xmlParserFactory, IEventManager eventManager,
            IRecoverableResponseHandler[] responseHandlers) {
        // Delegates with a null prompter, which installs the default that answers no prompts.
        this(serverRequestFactory, imgFact, options, xmlParserFactory, eventManager, responseHandlers, null);
    }

    public void setPromptPrompter(IPromptPrompter p) {
        // Unlike the constructor, this stores the argument as given and puts no default in place
        // of null.
        this.prompter = p;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void addServerRequestModifier(ServerRequestModifier srm) {
        // Prepends by building a new array one element longer. For example, adding A and then B
        // yields [B, A], so B modifies each request before A does.
        if (this.serverRequestModifiers == null) {
            this.serverRequestModifiers = new ServerRequestModifier[] {srm};
        } else {
            ServerRequestModifier[] srms = new ServerRequestModifier[this.serverRequestModifiers.length + 1];
            System.arraycopy(this.serverRequestModifiers, 0, srms, 1, this.serverRequestModifiers.length);
            srms[0] = srm;
            this.serverRequestModifiers = srms;
        }
    }

    public void setCookieManager(ICookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    public void setServerResponseListener(IServerResponseListener listener) {
        this.serverResponseListener = listener;
    }

    public void setLeaseKeyChecker(LeaseKeyChecker leaseKeyChecker) {
        this.leaseKeyChecker = leaseKeyChecker;
    }

    /**
     * modifies each request before it is executed
     */
    public static interface ServerRequestModifier {
        /**
         * Called on every pass of the request loop, for the original request and for each
         * follow-up, before cookies and credentials are applied.
         */
        void modify(IServerRequest request) throws CMException;
    }

    /*
     * fetches information about the current server settings
     */
    public About getAbout(ITaskMonitor taskMonitor, boolean forceLogon) throws CMException {
        // Uses GET, so this call never triggers the about-before-POST step itself. The private
        // doServerCommand relies on that when it calls this method ahead of a first POST.
        IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_ABOUT);
        if (forceLogon) {
            // Forcing a logon adds the logonAs action argument; the other methods with a
            // forceLogon flag do the same.
            request.setArgument("h_CAM_action", "logonAs");
        }
        final XMLAboutHandler handler = new XMLAboutHandler();
        doServerCommand(request, handler, taskMonitor);
        return handler.getAboutInformation();
    }

    public int getRenderStatus(ITaskMonitor taskMonitor, boolean forceLogon, int renderID) throws CMException {
        IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_RENDER_STATUS);
        request.setArgument(CMUrlConstants.PARAM_RENDERID[0], renderID);
        if (forceLogon) {
            request.setArgument("h_CAM_action", "logonAs");
        }
        final XMLRenderStatusHandler handler = new XMLRenderStatusHandler();
        doServerCommand(request, handler, taskMonitor);
        // The status is read from the handler only after the command has completed, including any
        // follow-up requests.
        return handler.getRenderStatus();
    }

    /**
     * navigates the folder structure of the portal
     * 
     * @param path
     *                the path of the parent folder
     */
    public PortalItem[] browsePortal(String path, ITaskMonitor taskMonitor) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_BROWSE_PORTAL);
        // The folder path is URL-encoded before it is sent.
        request.setArgument(CMUrlConstants.PARAM_REPORT_PATH[0], CMUrlHelper.encodeUrl(path));
        final XMLBrowsePortalHandler handler = new XMLBrowsePortalHandler();
        doServerCommand(request, handler, taskMonitor);
        return handler.getPortalItems();
    }

    /**
     * navigates the folder structure of the Atom Feed
     * 
     */
    public AtomFeedNode browseAtomFeed(AtomFeedNode node, ITaskMonitor taskMonitor) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_BROWSE_ATOM_FEED);
        request.setArgument(CMUrlConstants.PARAM_ATOM_LINK[0], CMUrlHelper.encodeUrl(node.getAtomLink()));
        // The handler is given the node and fills it in, so the same node object is returned with
        // the server's children attached.
        final XMLBrowseAtomFeedHandler atomFeedHandler = new XMLBrowseAtomFeedHandler(node, this.xmlParserFactory);
        doServerCommand(request, atomFeedHandler, taskMonitor);
        return node;
    }

    /**
     * appends a chunk to a chunked request
     */
    public int appendChunk(int id, ITaskMonitor taskMonitor, String body) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_CHUNKREQUEST);
        request.setArgument(CMUrlConstants.PARAM_METHOD[0], "POST");
        // The id passed here is the one chunkRequest returned; the result is the length the chunk
        // handler reports.
        request.setArgument(CMUrlConstants.PARAM_RESOURCE[0], id);
        request.setArgument(CMUrlConstants.PARAM_CONTENT_BODY[0], body);

        // The chunk handler is built with this proxy, so it can call back into it while handling
        // the response.
        final ChunkedRequestHandler handler = new ChunkedRequestHandler(this, this.xmlPFact);
        doServerCommand(request, handler, taskMonitor);
        return handler.getLength();
    }

    /**
     * sets up a request for chunking and returns a request ID
     */
    public int chunkRequest(ITaskMonitor taskMonitor, String body) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_CHUNKREQUEST);
        request.setArgument(CMUrlConstants.PARAM_METHOD[0], "POST");
        // Differs from appendChunk only in sending no resource argument. The handler's chunk id is
        // the value later passed as id to appendChunk.
        request.setArgument(CMUrlConstants.PARAM_CONTENT_BODY[0], body);

        final ChunkedRequestHandler handler = new ChunkedRequestHandler(this, this.xmlPFact);
        doServerCommand(request, handler, taskMonitor);
        return handler.getChunkId();
    }

    /**
     * 
     * @param handler -
     *                an xml handler capable of processing the server response
     * @param servletPath -
     *                can be null; if specified overrides the default servlet
     * @param method -
     *                any http method
     * @param body -
     *                can be null, applies to PUT and POST methods
     */
    public void execute(XMLResponseHandler handler, boolean forceLogOn, String servletPath, String resourcePath,
            String method, String body, ITaskMonitor taskMonitor, boolean noAdditionalContent) throws CMException {
        // The request to the proxy is always a POST. The HTTP method the caller wants travels as
        // the method argument.
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_METHOD[0], method);
        request.setArgument(CMUrlConstants.PARAM_RESOURCE[0], resourcePath);
        if (noAdditionalContent) {
            // Only the argument's presence matters; its value is empty.
            request.setArgument(CMUrlConstants.PARAM_NO_ADDITIONAL_CONTENT[0], "");
        }
        if (forceLogOn) {
            request.setArgument("h_CAM_action", "logonAs");
        }

        // When servletPath is null, no operation argument is set at all.
        if (servletPath != null) {
            request.setArgument(CMUrlConstants.PARAM_OPERATION[0], servletPath);
        }
        // A body is sent only for POST or PUT, in any letter case. For example, "Put" keeps the
        // body and "GET" drops it. When a body is given, method must not be null, or
        // equalsIgnoreCase throws a NullPointerException.
        if (body != null && (method.equalsIgnoreCase("post") || method
                .equalsIgnoreCase("put"))) {
            request.setArgument(CMUrlConstants.PARAM_CONTENT_BODY[0], body);
        }
        this.doServerCommand(request, handler, taskMonitor);
    }

    /**
     * fetches information about the current server settings
     */
    public Hashtable getSettings(boolean forceLogOn, ITaskMonitor taskMonitor) throws CMException {
        IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_GET_SETTINGS);
        if (forceLogOn) {
            request.setArgument("h_CAM_action", "logonAs");
        }
        final XMLGetSettingsHandler handler = new XMLGetSettingsHandler();
        doServerCommand(request, handler, taskMonitor);
        // The settings come back as the Hashtable built by the handler while it parsed the
        // response.
        return handler.getSettings();
    }

    public KeyResponseHandler getKey(ITaskMonitor taskMonitor, String platform) throws CMException {
        IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_GET_KEY);
        // The platform is appended to the resource string as a query parameter.
        request.setArgument(CMUrlConstants.PARAM_RESOURCE[0], "/?platform=" + platform);
        final KeyResponseHandler handler = new KeyResponseHandler();
        doServerCommand(request, handler, taskMonitor);
        // Returns the handler itself, so the caller reads the key data from its fields.
        return handler;
    }

    public Report[] search(String keyword, ITaskMonitor taskMonitor) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_SEARCH);
        // The keyword is URL-encoded before it is sent.
        request.setArgument(CMUrlConstants.PARAM_QUERY[0], CMUrlHelper.encodeUrl(keyword));
        final XMLSearchHandler handler = new XMLSearchHandler();
        doServerCommand(request, handler, taskMonitor);
        return handler.getReportList();
    }

    public void log(final String msg) throws CMException {
        // When the server URL does not look usable, the message goes to standard output instead of
        // the server.
        if (this.options.serverUrlLooksOK()) {
            final IServerRequest request = this.serverRequestFactory.createServerRequest("admin/status",
                    IServerRequestFactory.REQUEST_TYPE_POST);
            request.setArgument("msg", msg);
            // Because this handler accepts every response and returns null, the loop ends after
            // one round trip whatever the status. Only exceptions from executing the request reach
            // the caller. The null monitor is replaced by ITaskMonitor.NULL, and because this is a
            // POST it can trigger the about GET first.
            this.doServerCommand(request, new IRecoverableResponseHandler() {
                public boolean canHandle(IServerResponse response) throws CMException {
                    // all responses are OK, because we don't care if the log http request fails
                    return true;
                }

                public IServerRequest handle(IServerRequest originalRequest, IServerRequest request,
                        IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
                    // prevent further requests to this handler
                    return null;
                }
            }, null);
        } else {
            System.out.println(msg);
        }
    }

    public TreePromptNode browseTreeNodePrompt(PTree tree, TreePromptNode node, String conversation,
            ITaskMonitor taskMonitor) throws CMException {
        IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_BROWSE_TREE_PROMPT);
        request.setArgument(CMUrlConstants.PARAM_REPORT_PATH[0], CMUrlHelper.encodeUrl(conversation));
        // The body holds the tree's expand answers for this node, URL-encoded. The handler fills
        // the node in place, and that node is returned.
        request.setArgument(CMUrlConstants.PARAM_CONTENT_BODY[0], CMUrlHelper.encodeUrl(tree.toExpandPromptAnswers(node)));
        XMLBrowseTreeNodePromptHandler handler = new XMLBrowseTreeNodePromptHandler(node, xmlParserFactory);
        doServerCommand(request, handler, taskMonitor);
        return node;
    }

    public void searchAndSelectPrompt(PSearchAndSelect ss, Prompts prompts, String value, ITaskMonitor taskMonitor)
            throws CMException {
        IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);

        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_CCS);
        request.setArgument(CMUrlConstants.PARAM_RESOURCE[0], "/promptDescription/report/" + prompts.getStoreId());
        // Wraps the conversation id and the search answers for value in one XML body, which is
        // URL-encoded on the next line.
        String promptAnswers = "<promptAnswers xlmns='http://developer.norbevia.com/schemas/rds/types/2'>"
                + "<conversationID>" + prompts.getConversationId() + "</conversationID>"
                + ss.toSearchPromptAnswers(value) + "</promptAnswers>";

        request.setArgument(CMUrlConstants.PARAM_CONTENT_BODY[0], CMUrlHelper.encodeUrl(promptAnswers));
        XMLPromptHandler handler = new XMLPromptHandler(xmlParserFactory);
        doServerCommand(request, handler, taskMonitor);
        // assume the returned ss has a new set of options:
        Prompts ps = handler.getPrompts();
        Prompt[] pp = ps.listPromptItems();
        for (int i = 0; i < pp.length; i += 1) {
            Prompt p = pp[i];
            // type 5 is a search and select prompt
            if (p.type() == 5) {
                PSearchAndSelect ssp = (PSearchAndSelect) p;
                if (ssp.getId().equals(ss.getId())) {
                    ss.resetOptions(ssp.getOptions());
                }
            }

        }
    }

    public Render runReport(String storeID, ITaskMonitor taskMonitor) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_COMPILE_REPORT);
        request.setArgument(CMUrlConstants.PARAM_WAITFOR[0], 6);
        // Text without '/' is sent as a store id in the resource argument, and anything containing
        // '/' is sent as a report path. For example, "Public/Sales" goes as a path.
        if (storeID.indexOf('/') == -1) {
            request.setArgument(CMUrlConstants.PARAM_RESOURCE[0], CMUrlHelper.encodeUrl(storeID));
        } else {
            request.setArgument(CMUrlConstants.PARAM_REPORT_PATH[0], CMUrlHelper.encodeUrl(storeID));
        }

        final XMLRunReportHandler handler = new XMLRunReportHandler();
        // The prompt handler comes before the XML handler in the array given to MetaHandler, which
        // becomes the command's single client handler. PromptHandler gets this proxy, the prompter
        // and the options. The render is read from the XML handler once the command completes.
        IRecoverableResponseHandler metaHandler = new MetaHandler(new IRecoverableResponseHandler[] {
                new PromptHandler(this.xmlPFact, this.prompter, this, this.options),
                new MobXmlResponseHandler(this.serverResponseListener, this.xmlParserFactory, handler) });
        doServerCommand(request, metaHandler, taskMonitor);
        return handler.getRender();
    }

    /**
     * Uses the same prompt-then-XML handler chain as runReport; only the operation and the context
     * argument differ.
     */
    public Render drillThroughReport(String context, ITaskMonitor taskMonitor) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_DRILLTHROUGH);
        request.setArgument(CMUrlConstants.PARAM_CONTEXT_XML[0], CMUrlHelper.encodeUrl(context));

        final XMLRunReportHandler handler = new XMLRunReportHandler();
        IRecoverableResponseHandler metaHandler = new MetaHandler(new IRecoverableResponseHandler[] {
                new PromptHandler(this.xmlPFact, this.prompter, this, this.options),
                new MobXmlResponseHandler(this.serverResponseListener, this.xmlParserFactory, handler) });
        doServerCommand(request, metaHandler, taskMonitor);
        return handler.getRender();
    }

    public Render drillUpDownReport(int sourceRenderID, String direction, String context, int widgetId, int pageIndex,
            ITaskMonitor taskMonitor) throws CMException {
        final IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_DRILL_UP_DOWN);
        request.setArgument(CMUrlConstants.PARAM_CONTEXT_XML[0], CMUrlHelper.encodeUrl(context));
        request.setArgument(CMUrlConstants.PARAM_DRILL_DIRECTION[0], direction);
        request.setArgument(CMUrlConstants.PARAM_RENDERID[0], sourceRenderID);
        request.setArgument(CMUrlConstants.PARAM_WIDGETID[0], widgetId);
        request.setArgument(CMUrlConstants.PARAM_PAGE_INDEX[0], pageIndex);

        // Shares the runReport handler chain. The source render, direction, widget and page are
        // sent as separate arguments next to the encoded context.
        final XMLRunReportHandler handler = new XMLRunReportHandler();
        IRecoverableResponseHandler metaHandler = new MetaHandler(new IRecoverableResponseHandler[] {
                new PromptHandler(this.xmlPFact, this.prompter, this, this.options),
                new MobXmlResponseHandler(this.serverResponseListener, this.xmlParserFactory, handler) });
        doServerCommand(request, metaHandler, taskMonitor);
        return handler.getRender();
    }

    public void updateInProgressStatus(Render render, ITaskMonitor taskMonitor) throws CMException {
        IServerRequest request = serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_POST);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_RENDER_IN_PROGRESS);
        request.setArgument(CMUrlConstants.PARAM_WAITFOR[0], 6);
        request.setArgument(CMUrlConstants.PARAM_RENDERID[0], render.renderID);
        request.setArgument(CMUrlConstants.PARAM_P64GUID[0], render.inProgress.getNodeID());
        request.setArgument(CMUrlConstants.PARAM_PPS_TRACKING[0], render.inProgress.getTrackingVal());
        // The handler is built over render.inProgress, so the results are written into that object
        // and nothing is returned. Unlike the report commands, this chain has no PromptHandler.
        XMLRenderInProgressHandler handler = new XMLRenderInProgressHandler(render.inProgress);
        IRecoverableResponseHandler metaHandler = new MetaHandler(new IRecoverableResponseHandler[] { new MobXmlResponseHandler(
                this.serverResponseListener, this.xmlParserFactory, handler) });
        doServerCommand(request, metaHandler, taskMonitor);
    }

    /**
     * downloads the db of a previously rendered report; the request is done as a GET
     */
    public byte[] downloadDB(int renderID, int pageIndex, int[] totalLength, boolean compressed,
            ITaskMonitor taskMonitor) throws CMException {
        // totalLength works as an output parameter. Element 0 receives the total length the
        // handler reports, so the array needs at least one element.
        VM.log(CLASS, 0, "starting to download DB");

        IServerRequest request = this.serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_DOWNLOAD_DB);
        request.setArgument(CMUrlConstants.PARAM_RENDERID[0], renderID);
        request.setArgument(CMUrlConstants.PARAM_PAGE_INDEX[0], pageIndex);
        request.setArgument(CMUrlConstants.PARAM_COMPRESSED[0],
                compressed ? CMUrlConstants.VALUE_BOOLEAN_TRUE : CMUrlConstants.VALUE_BOOLEAN_FALSE);

        DBResponseHandler handler = new DBResponseHandler();
        this.doServerCommand(request, handler, taskMonitor);
        VM.log(CLASS, 0, "finished downloading DB");

        // Filled in only after the command completes; if doServerCommand throws, the array is left
        // untouched.
        totalLength[0] = handler.getTotalLength();

        return handler.getBytes();
    }

    /**
     * downloads the db of a previously rendered report into the given buffer, starting at offset; the request is done
     * as a GET
     */
    public int downloadDB(int renderID, int pageIndex, byte[] bytes, int offset, boolean compressed,
            ITaskMonitor taskMonitor) throws CMException {
        VM.log(CLASS, 0, "starting to download DB");

        IServerRequest request = this.serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_DOWNLOAD_DB);
        request.setArgument(CMUrlConstants.PARAM_RENDERID[0], renderID);
        request.setArgument(CMUrlConstants.PARAM_PAGE_INDEX[0], pageIndex);
        // The offset is sent to the server and also given to the handler as the position in bytes
        // where received data is written.
        request.setArgument(CMUrlConstants.PARAM_OFFSET, offset);
        request.setArgument(CMUrlConstants.PARAM_COMPRESSED[0],
                compressed ? CMUrlConstants.VALUE_BOOLEAN_TRUE : CMUrlConstants.VALUE_BOOLEAN_FALSE);

        DBResponseHandler handler = new DBResponseHandler(bytes, offset);
        this.doServerCommand(request, handler, taskMonitor);
        VM.log(CLASS, 0, "finished downloading DB");

        // Returns the count of bytes the handler stored, starting at offset.
        return handler.getBytesReceived();
    }

    /**
     * an image may simply represent any relative or absolute URL
     */
    public IVMImage downloadImage(final VMScene scene, final String url) throws CMException {
        IServerRequest request = this.serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        // A plain GET is re-pointed at the parsed URL, which may be relative or absolute.
        request = request.copy(URI.parseURI(url, false), 1);

        ImageHandler handler = new ImageHandler(scene, this.imgFact, this);
        // Runs with ITaskMonitor.NULL, so no caller monitor can cancel an image download.
        this.doServerCommand(request, handler, ITaskMonitor.NULL);

        return handler.getImage();
    }

    public boolean setDashboard(int renderID, String method) throws CMException {
        IServerRequest request = this.serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_DASHBOARD);
        request.setArgument(CMUrlConstants.PARAM_RENDERID[0], renderID);
        request.setArgument(CMUrlConstants.PARAM_METHOD[0], method);

        XMLResponseHandler handler = new XMLResponseHandler();
        doServerCommand(request, handler, ITaskMonitor.NULL);
        // Returns the success flag the XML handler parsed from the response.
        return handler.success();
    }

    public PortalItem[] getFavourites() throws CMException {
        IServerRequest request = this.serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_FAVOURITE);
        // The "list" method asks for the favourites, which are parsed with the same handler as
        // portal browsing.
        request.setArgument(CMUrlConstants.PARAM_METHOD[0], "list");

        XMLBrowsePortalHandler handler = new XMLBrowsePortalHandler();
        doServerCommand(request, handler, ITaskMonitor.NULL);
        return handler.getPortalItems();
    }

    /**
     * not threadsafe
     * 
     * @param storeID
     *                a store id, or a report path if it contains '/'
     */
    public PortalItem[] setFavourite(String storeID, String method) throws CMException {
        IServerRequest request = this.serverRequestFactory.createServerRequest(IServerRequestFactory.REQUEST_TYPE_GET);
        request.setArgument(CMUrlConstants.PARAM_OPERATION[0], CMUrlConstants.SERVLET_FAVOURITE);
        // Uses the same store-id-or-path rule as runReport: text containing '/' is sent as a
        // report path.
        if (storeID.indexOf('/') == -1) {
            request.setArgument(CMUrlConstants.PARAM_RESOURCE[0], CMUrlHelper.encodeUrl(storeID));
        } else {
            request.setArgument(CMUrlConstants.PARAM_REPORT_PATH[0], CMUrlHelper.encodeUrl(storeID));
        }
        request.setArgument(CMUrlConstants.PARAM_METHOD[0], method);

        XMLBrowsePortalHandler handler = new XMLBrowsePortalHandler();
        doServerCommand(request, handler, ITaskMonitor.NULL);
        return handler.getPortalItems();
    }

    //
    // misc
    //
    public void doServerCommand(IServerRequest request, final XMLResponseHandler xmlResponseHandler,
            ITaskMonitor taskMonitor) throws CMException {
        // Wraps the XML handler with the current response listener and parser factory, so every
        // XML command goes through the same recoverable handling.
        IRecoverableResponseHandler responseHandler = new MobXmlResponseHandler(this.serverResponseListener,
                this.xmlParserFactory, xmlResponseHandler);
        this.doServerCommand(request, responseHandler, taskMonitor);
    }

    public void dump(StringBuffer sb) {
        // Writes one line such as "CS 2; CFG true", then whatever the circular logger holds.
        sb.append("CS " + this.connectionState + "; CFG " + this.completedFirstGet + '\n');
        if (this.logger != null) {
            this.logger.dump(sb);
        }
    }

    //
    // private
    //

    /**
     * processes a request, following the requests returned by the handlers, until a handler completes it or an error
     * occurs
     */
    private void doServerCommand(IServerRequest originalRequest, IRecoverableResponseHandler clientHandler,
            ITaskMonitor taskMonitor) throws CMException {
        // request is replaced by each follow-up, while originalRequest stays fixed and is handed
        // to every handler.
        IServerRequest request = originalRequest;
        // A null monitor is tolerated. It is logged and replaced, so the rest of the loop can call
        // it without null checks.
        if (taskMonitor == null) {
            VM.log(CLASS, 0, "taskmonitor is null for request " + request.toString());
            taskMonitor = ITaskMonitor.NULL;
        }
        // Issues an about GET before a POST while no such GET has completed here. That GET
        // re-enters doServerCommand, but as a GET it skips this block.
        if (!this.completedFirstGet && request.getRequestMethod() == IServerRequestFactory.REQUEST_TYPE_POST) {
            // we gotta fetch about (as a get) before making any posts
            this.getAbout(taskMonitor, false);
            // The POST is copied onto the effective server URI found during the about call. The
            // flag is set only after getAbout returns, so if getAbout throws, the next POST tries
            // it again.
            request = request.copy(this.options.getEffectiveServerUri(), 3);
            this.completedFirstGet = true;
        }

        int urlRepeatCount = 0;

        while (true) {
            // Reset on every pass, so each follow-up request decides the connection state again.
            boolean online = false; // assume failure until first real success

            IServerResponse response = null;
            try {
                // Modifiers run again on every pass, so follow-up requests get their changes too.
                if (this.serverRequestModifiers != null) {
                    for (int i = 0; i < this.serverRequestModifiers.length; i++) {
                        this.serverRequestModifiers[i].modify(request);
                    }
                }

                // Read again on every pass, so cookies set by one response in a redirect chain are
                // sent with the follow-up request.
                String cookiesHeader = this.cookieManager.getCookiesHeader();
                request.setHeader("Cookie", cookiesHeader);

                // basic auth
                Hashtable basicCredentials = this.options.getCredentials("HTTP-BASIC", false);
                if (basicCredentials != null) {
                    String domain = (String) basicCredentials.get("d");
                    String c = ""; //$NON-NLS-1$
                    if (domain != null && domain.length() > 0) {
                        c = c + domain;
                        c = c + "\\"; //$NON-NLS-1$
                    }
                    c = c + (String) basicCredentials.get("u"); //$NON-NLS-1$
                    c = c + ":"; //$NON-NLS-1$
                    c = c + (String) basicCredentials.get("p"); //$NON-NLS-1$
                    // getBytes() with no argument uses the platform default charset.
                    byte[] bytes = c.getBytes();
                    request.setHeader("Authorization", "Basic " + CMBase64.encodeBytes(bytes, CMBase64.DONT_BREAK_LINES));
                }

                ////////////////////////////////////////////////////////////
                // Main Request Execution Call
                ////////////////////////////////////////////////////////////
                taskMonitor.setCancellableObject(request);
                response = request.execute(this.options, this.logger);
                taskMonitor.setCancellableObject(ICancellable.NULL);
                taskMonitor.throwIfCancelled();

                String[] cookies = response.getCookies();
                // Each cookie is cut at the first ';' and split at the first '='. For example,
                // "sid=42; Path=/" stores key "sid" and value "42", and "a=b=c" stores key "a" and
                // value "b=c". Entries with no '=' are skipped.
                for (int ci = 0; ci < cookies.length; ci++) {
                    // cookie comes back like "name=value; Path=/...";
                    // strip ; path etc. off end of string
                    // and split name/value on first =
                    int sep = cookies[ci].indexOf(";"); //$NON-NLS-1$
                    if (sep > -1) {
                        cookies[ci] = cookies[ci].substring(0, sep);
                    }
                    int eql = cookies[ci].indexOf("="); //$NON-NLS-1$
                    if (eql > -1) {
                        String key = cookies[ci].substring(0, eql);
                        String value = cookies[ci].substring(eql + 1);
                        this.cookieManager.setCookie(key, value);
                        VM.log(CLASS, 0, "received cookie '" + key + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } // for
                IServerRequest newRequest = null;
                boolean handled = false;
                // The command's own handler is asked first and receives both the original and the
                // current request. The fallback handlers are tried only when it declines.
                if (clientHandler.canHandle(response)) {
                    newRequest = clientHandler.handle(originalRequest, request, response, taskMonitor);
                    handled = true;
                    VM.log(CLASS, 1, "response handled by " + clientHandler.getClass().getName()); //$NON-NLS-1$
                } else {
                    // not the primary handler, so run through the custom ones.
                    for (int i = 0; i < this.recoverableResponseHandlers.length; i++) {
                        if (this.recoverableResponseHandlers[i].canHandle(response)) {
                            newRequest = this.recoverableResponseHandlers[i].handle(originalRequest, request, response,
                                    taskMonitor);
                            handled = true;
                            VM.log(CLASS, 1, "response handled by " + this.recoverableResponseHandlers[i].getClass().getName()); //$NON-NLS-1$
                            break;
                        }
                        // Logged for each fallback handler that declines before one accepts.
                        VM.log(CLASS, 0, "handler " + this.recoverableResponseHandlers[i].getClass().getName() + " declined to handle response"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                // Reached only when nothing has thrown since the pass began. Anything thrown
                // earlier, including a cancel, leaves online false, and the finally block then
                // marks the connection OFFLINE.
                online = true;
                // When no handler accepted, the error 1157 message carries the response code, the
                // response text and its whole body.
                if (!handled) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("couldn't handle response: response code "); //$NON-NLS-1$
                    sb.append(response.getResponseCode());
                    sb.append(" starting with '"); //$NON-NLS-1$
                    sb.append(response.toString());
                    sb.append("'"); //$NON-NLS-1$

                    sb.append("\nResponse:\n" + readInputStreamAsString(response.getInputStream())); //$NON-NLS-1$
                    VM.log(CLASS, 3, sb.toString());
                    throw new CMException(1157, sb.toString());
                } else {
                    // A null follow-up means the command is finished. The lease is renewed before
                    // returning, and the finally block still runs.
                    if (newRequest == null) { // all done
                        VM.log(CLASS, 0, "server command completed successfully"); //$NON-NLS-1$
                        if (this.leaseKeyChecker != null) {
                            this.leaseKeyChecker.renewLease();
                        }
                        return;
                    } else {

                        ////////////////////////////////////////////////////////////
                        // Recovery from Error code
                        ////////////////////////////////////////////////////////////

                        // close the original connection before opening the new one
                        if (response != null) {
                            try {
                                response.close();
                            } catch (Throwable t) {
                                // ignore
                            }
                        }

                        // Counts follow-ups. For example, when the 21st follow-up is returned, the
                        // count reaches 21, which exceeds 20, so the command fails. The exception
                        // passes through the catch below, which clears the effective server URL.
                        urlRepeatCount += 1;
                        if (urlRepeatCount > MAX_URL_REPEATS) {
                            String message = "too many retries"; //$NON-NLS-1$
                            VM.log(CLASS, 3, message);
                            online = true;
                            throw new CMException(1103, message);
                        }
                    }
                }
                // The next pass of the loop executes the follow-up request.
                request = newRequest;
            } catch (CMException e) {
                // special cases for error 1502 and input/output cancelled exceptions
                if (e.getErrorCode() == 1502
                        || (e.getMessage() != null && e.getMessage().indexOf("IOCancelledException") != -1)) { //$NON-NLS-1$
                    // ignore
                } else {
                    this.options.clearEffectiveServerUrl();
                }
                throw e;
            } finally {
                // Always closes the response, ignoring any failure to close, so every exit path
                // releases the connection.
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception ex) {
                        // ignore this case because we can't do much about it
                    }
                    response = null; // help gc
                }

                // An event is posted only when the state changes, so repeated successes or
                // repeated failures post nothing.
                if (online && this.connectionState != CONNECTION_ONLINE) {
                    this.connectionState = CONNECTION_ONLINE;

                    // send an event that we have gone online
                    this.eventManager.postEvent(new Event(this, 6));
                } else if (!online && this.connectionState != CONNECTION_OFFLINE) {
                    this.connectionState = CONNECTION_OFFLINE;

                    // send an event that we have gone offline
                    this.eventManager.postEvent(new Event(this, 6));
                }
            }
            // Checks for a cancel between follow-up requests, after the previous response is
            // closed.
            taskMonitor.throwIfCancelled();
        }
    }

    /**
     * Reads the stream in 1024-byte blocks decoded with the default charset. An IOException stops
     * reading, and the text gathered so far is returned. It is used only to build the
     * unhandled-response error message.
     */
    private String readInputStreamAsString(InputStream in) {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[1024];
        try {
            int n = 0;
            while ((n = in.read(b)) != -1) {
                out.append(new String(b, 0, n));
            }
        } catch (IOException e) {
        }
        return out.toString();
    }
}
