// Registers the request handlers of server/handler with the controller; run once by
// MobileController.initHandlers. REST handlers are selected by a pattern matching the whole
// PATH_INFO, whose capture groups become the request parameters named beside it; the others by
// operation name (mob_op, mob_o, o or operation). The first registered match wins.
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl
import com.norbevia.mobile.common.CMUrlConstants
import com.norbevia.mobile.location.ConfigParser
import com.norbevia.mobile.server.handler.*
import com.norbevia.mobile.server.location.ReverseGeocodingPromptFiller

// location prompts are filled from the reverse geocoder configured in <configuration>/location
def geocoder = ConfigParser.parse(c8config.configurationDirectory + '/location', 'location.xml')
def promptFiller = new ReverseGeocodingPromptFiller(geocoder)
controller.setLocationPromptFiller(promptFiller)

def notifier = mobileService.adminNotifier
def user = new UserHandler(scconfig, database, isf, c8config, tmp)

// PATH_INFO starts with /mobileService, or /mobileService.absolute when sent to a given node;
// a trailing .<format> chooses the response format
def service = '/mobileService(?:\\.absolute)?'
def format = '(?:\\.\\w+)?'

controller.registerHandler(service + '/mobile_interface\\.js', [], new MobileJSInterfaceHandler(c8config))
def render = new RenderHandler(scconfig, c8config, isf, tmp, database)
// a render's image links (HtmlGrammar.URL_FORMAT_IMAGESRC) name the image's blob id in the path
controller.registerHandler(service + '/renders/(\\d+)/images/(\\d+)' + format, ['renderId', 'blobId'], render)
controller.registerHandler(service + '/renders/(\\d+)(?:/.*)?', ['renderId'], render)
controller.registerHandler(service + '/(.+)/renderinprogress/(\\d+)(?:/cancel)?' + format,
        [CMUrlConstants.PARAM_P64GUID[0], CMUrlConstants.PARAM_RENDERID[0]], new RenderInProgressHandler(database, tmp, c8config))
controller.registerHandler(service + '/user(?:/(\\d+))?/(?:home2?|inbox|dashboard)/(\\d+)' + format, ['userId', 'renderId'], user)
controller.registerHandler(service + '/user(?:/(\\d+))?/fav/(.+?)' + format, ['userId', 'storeId'], user)
controller.registerHandler(service + '/user(?:/(\\d+))?/inbox/(source:|cm:)(.+?)' + format, ['userId', 'type', 'id'], user)
controller.registerHandler(service + '/user(?:/(\\d+))?(?:/.*)?', ['userId'], user)
def report = new ReportHandler(controller, scconfig, database, isf, c8config, tmp, threadpool, gte)
controller.registerHandler(service + '/report/ccs/(?:store:([^/]+)|ctxID:[^/]+|wid:[^/]+)/(.+?)' + format, ['storeID', CMUrlConstants.PARAM_CCS_PATH[0]], report)
controller.registerHandler(service + '/report/.*', [], report)
controller.registerHandler(service + '/content' + format, [], new ContentHandler(database, isf, c8config))
controller.registerHandler(service + '/skins(?:/.*)?', [], new SkinsHandler(scconfig, database))

controller.registerHandler(CMUrlConstants.SERVLET_ABOUT, new AboutHandler())
controller.registerHandler(CMUrlConstants.SERVLET_GET_SETTINGS, new GetSettingsHandler(scconfig))
controller.registerHandler(CMUrlConstants.SERVLET_STATUS, new StatusHandler())
controller.registerHandler(CMUrlConstants.SERVLET_BROWSE_PORTAL, new BrowsePortalHandler())
controller.registerHandler(CMUrlConstants.SERVLET_BROWSE_ATOM_FEED, new BrowseAtomFeedHandler(c8config, isf))
controller.registerHandler(CMUrlConstants.SERVLET_SEARCH, new SearchHandler(scconfig, c8config))
controller.registerHandler(CMUrlConstants.SERVLET_FAVOURITE, new FavouriteHandler(database))
controller.registerHandler(CMUrlConstants.SERVLET_DASHBOARD, new DashboardHandler(database, isf, c8config, tmp))
controller.registerHandler(CMUrlConstants.SERVLET_DELETE_RENDER, new DeleteRenderHandler(database, isf, c8config, tmp))
controller.registerHandler(CMUrlConstants.SERVLET_COMPILE_REPORT,
        new RunReportHandler(scconfig, database, isf, c8config, tmp, threadpool, promptFiller, new C8PortalTreeQueryMachineFactoryImpl()))
controller.registerHandler(CMUrlConstants.SERVLET_CCS, new CCSHandler(c8config, isf))
controller.registerHandler(CMUrlConstants.SERVLET_BROWSE_TREE_PROMPT, new BrowseTreePromptHandler(c8config, isf))
controller.registerHandler(CMUrlConstants.SERVLET_RENDER_IN_PROGRESS, new RenderInProgressLegacyHandler())
controller.registerHandler(CMUrlConstants.SERVLET_RENDER_STATUS, new RenderStatusHandler(database))
controller.registerHandler(CMUrlConstants.SERVLET_VIEW_RENDER, new ViewRenderHandler(scconfig, database, isf, c8config, tmp, threadpool, promptFiller))
controller.registerHandler(CMUrlConstants.SERVLET_DOWNLOAD_DB, new DownloadDBHandler(scconfig, database, isf, c8config, tmp))
controller.registerHandler(CMUrlConstants.SERVLET_DOWNLOAD_ZOOM, new DownloadZoomHandler(scconfig, database, isf, c8config, tmp))
controller.registerHandler(CMUrlConstants.SERVLET_GET_KEY, new GetKeyHandler(scconfig, database))
controller.registerHandler(CMUrlConstants.SERVLET_DRILLTHROUGH, new DrillThroughHandler(scconfig, database, isf, c8config, tmp, threadpool, promptFiller))
controller.registerHandler(CMUrlConstants.SERVLET_DRILLTHROUGH3, new DrillThrough3Handler(scconfig, database, isf, c8config, tmp, threadpool))
controller.registerHandler(CMUrlConstants.SERVLET_DRILL_UP_DOWN, new DrillUpDownHandler(scconfig, database, isf, c8config, tmp, threadpool))
controller.registerHandler(CMUrlConstants.SERVLET_GEO, new ReverseGeocodeHandler(geocoder))
controller.registerHandler(CMUrlConstants.SERVLET_CHUNKREQUEST, new ChunkedRequestHandler(database))

// handlers without an operation constant are selected by their name
[new ResourceHandler(database, notifier),
 new HistoryHandler(database),
 new MRVHandler(database),
 new ImageThumbnailHandler(database),
 new NotificationHandler(notifier),
 new SavedOutputHandler(database, isf, scconfig, c8config, tmp, threadpool),
 new RunNextPageHandler(scconfig, database, isf, c8config, tmp, threadpool),
 new ChangeTabHandler(scconfig, database, isf, c8config, tmp, threadpool)].each { handler ->
    controller.registerHandler(handler.name, handler)
}

status.info('registered ' + controller.listHandlers().size() + ' request handlers')
