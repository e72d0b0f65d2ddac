/*
 * Holds the shared names and values that mobile request handling uses to build and read URLs and
 * HTTP responses: servlet path names, request parameter names, MIME content types, header and
 * cookie names, encryption key labels, file-format extensions and method names. Most parameter
 * names are String arrays, so one logical parameter can be accepted under several spellings; the
 * error path of getMimeTypeFromImageType reads element 0 of such an array, which makes the first
 * entry the name reported to callers. Two static lookups turn this data into behaviour:
 * getMimeTypeFromFormat maps a format extension to a content type, and getMimeTypeFromImageType
 * maps a numeric image code to a MIME type. Neither method keeps any state.
 */
package com.norbevia.mobile.common;

/*
 * These contain mobile-specific parameters and values for Mobile URLs.
 */
public final class CMUrlConstants {
    /**
     * Declared final and held as a single String, unlike the array-typed parameter names further
     * down.
     */
    public static final String H_CAM_ACTION = "h_CAM_action";

    // all of the servlet names
    public static String SERVLET_ABOUT = "about";
    public static String SERVLET_RENDER_STATUS = "renderStatus";
    public static String SERVLET_RENDER_IN_PROGRESS = "renderInProgress";
    public static String SERVLET_BROWSE_TREE_PROMPT = "browseTreePrompt";
    public static String SERVLET_BROWSE_PORTAL = "browsePortal";
	public static String SERVLET_BROWSE_ATOM_FEED = "browseAtomFeed";
    public static String SERVLET_COMPILE_REPORT = "compileReport";
    public static String SERVLET_DASHBOARD = "dashboard";
    public static String SERVLET_DELETE_RENDER = "deleteRender";
    public static String SERVLET_DOWNLOAD_DB = "downloadDB";
    public static String SERVLET_DOWNLOAD_RENDER = "downloadRender";
    public static String SERVLET_DOWNLOAD_ZOOM = "downloadZoom";
    public static String SERVLET_FAVOURITE = "favourite";
    public static String SERVLET_GEO = "reverseGeocode";
    public static String SERVLET_GET_KEY = "getKey";
    public static String SERVLET_GET_SETTINGS = "getSettings";
    public static String SERVLET_SEARCH = "search";
    public static String SERVLET_CCS = "ccs";
    public static String SERVLET_STATUS = "status";
    public static String SERVLET_DRILLTHROUGH = "drillThrough";
    public static String SERVLET_DRILLTHROUGH3 = "drillThrough3";
    public static String SERVLET_DRILL_UP_DOWN = "drillUpDown";
    public static String SERVLET_ADMIN = "_admin";
    public static String SERVLET_CHUNKREQUEST = "chunkRequest";
    public static String SERVLET_WEB = "web";
    public static String SERVLET_VIEW_RENDER = "viewRender";
    
    /**
     * These three parameter names are plain Strings, so each has exactly one accepted spelling,
     * while the array-typed parameters that follow may list several alternatives for the same
     * value.
     */
    public static String PARAM_LENGTH = "mob_l";
    public static String PARAM_START = "start";
    public static String PARAM_END = "end";
    /**
     * A one-element array still follows the array convention, so code that loops over alternatives
     * can treat it the same way as the multi-name parameters.
     */
    public static String[] PARAM_BLOB_ID = { "mob_bi" }; 
    public static String[] PARAM_CCS_PATH = { "mob_ccspath" };
    /**
     * The second spelling "ccs" is the same text as SERVLET_CCS, so a parameter name and a servlet
     * name can share a value.
     */
    public static String[] PARAM_CCS_SESSION = { "mob_ccs", "ccs" };
    public static String[] PARAM_CLIENT_TIME = { "mob_ct" };
    public static String[] PARAM_CM_PATH = { "mob_cp", "cp" };
    public static String[] PARAM_COMPRESSED = { "mob_z" };
    public static String[] PARAM_CONTENT_BODY = { "mob_bdy" };
    public static String[] PARAM_CONTEXT_XML = { "mob_ctx" };  
    public static String[] PARAM_CONTEXT_ID = { "ctxID" };
    public static String[] PARAM_PROMPT_CANCEL = { "cancel", "" };
    public static String[] PARAM_PROMPT_FINISH = { "finish" };
    public static String[] PARAM_PROMPT_ID = {"promptID"};
    public static String[] PARAM_DRILL_DIRECTION = { "mob_updn" };
    public static String[] PARAM_DELETED_IDS = { "mob_del" };
    public static String[] PARAM_END_TIME = { "mob_et", "et" };

    public static String[] PARAM_FORMAT = { "mob_fmt" };
    public static String[] PARAM_HAS_MOBILE_RECIPENTS = { "hasMobileRecipients" };
    public static String[] PARAM_IMAGE_TYPE = { "mob_it", "it" };
    public static String[] PARAM_INLINE = { "inline" };
    public static String[] PARAM_LOCATION_ACCURACY = { "mob_acc" };
    public static String[] PARAM_LOCATION_LATITUDE = { "mob_lat" };
    public static String[] PARAM_LOCATION_LONGITUDE = { "mob_lon" };
    public static String[] PARAM_LOCATION_AVAILABLE = { "mob_la" };
    public static String[] PARAM_M_OBJECT = { "m_obj" };
    /**
     * Three accepted spellings for one value; code that scans the array in order reads whichever
     * name it checks first.
     */
    public static String[] PARAM_MAX_CHUNKS = { "mob_cm", "mob_mc", "max" };
    public static String[] PARAM_MAX_VERSIONS = { "mob_mv" };
    public static String[] PARAM_METHOD = { "mob_mthd" };
    public static String[] PARAM_NO_ADDITIONAL_CONTENT = { "mob_nac" };
    public static String PARAM_OFFSET = "mob_of";
    /**
     * Has the most aliases of any parameter here, four, ranging from "mob_op" down to the single
     * letter "o".
     */
    public static String[] PARAM_OPERATION = { "mob_op", "mob_o", "o", "operation" };
    public static String[] PARAM_PAGE_INDEX = { "mob_ip", "mob_pi", "pi" };
    public static String[] PARAM_QUERY = { "mob_q", "q" };
    public static String[] PARAM_PLATFORM = { "mob_pf", "pf" };
    /**
     * The short alias "r" sits alongside the two mob_-prefixed forms "mob_ir" and "mob_ri".
     */
    public static String[] PARAM_RENDERID = { "mob_ir", "mob_ri", "r" };
    public static String[] PARAM_HEAP_SIZE = { "heap_sz" };
	public static String[] PARAM_NODE_PATH = { "mob_np", "np" };
	public static String[] PARAM_WIDGETID = { "mob_wid", "wid" };
	public static String[] PARAM_BUX_WIDGET_STOREID = { "bid" };
	public static String[] PARAM_BUX_TEMPID = { "mob_tid", "tid" };
    public static String[] PARAM_WIDGET_STOREIDS = { "mob_sids" };
    public static String[] PARAM_RENDER_OUTPUT_FORMAT = { "mob_rof" };
    public static String[] PARAM_RENDER_CHECK_EXISTING = { "mob_chk" };
    public static String[] PARAM_RESOURCE = { "mob_res" };
    public static String[] PARAM_TEMP_STOREID = { "mob_tsid" };
    public static String[] PARAM_REPORT_LABEL = { "mob_rl", "l" };
    public static String[] PARAM_REPROMPT = { "mob_repr" };
    public static String[] PARAM_REPORT_PATH = { "mob_rp", "p" };
    public static String[] PARAM_REPORT_SOURCE = { "mob_rs", "src" };
    public static String[] PARAM_SCENE_PATH = { "mob_sp", "sp" };
    public static String[] PARAM_SCRIPT = { "mob_x" };
    public static String[] PARAM_SKIP_CHUNK = { "mob_sc", "skip" };
    public static String[] PARAM_SP_CREDENTIAL = { "m_sp_credential" };
    public static String[] PARAM_STORE_ID = { "storeID" };
    public static String[] PARAM_START_TIME = { "mob_st", "st" };
    public static String[] PARAM_TARGET_HEIGHT = { "mob_th", "th" };
    public static String[] PARAM_TARGET_WIDTH = { "mob_tw", "tw" };
    public static String[] PARAM_TILE_SIZE = { "mob_ts", "ts" };
    /**
     * Tile coordinates accept the bare names "x" and "y" as aliases, next to their mob_-prefixed
     * forms.
     */
    public static String[] PARAM_TILE_X = { "mob_tx", "x" };
    public static String[] PARAM_TILE_Y = { "mob_ty", "y" };

    public static String[] PARAM_UPDATE_EVENTS = { "update" };
    public static String[] PARAM_USER_ID = { "mob_usr" };
    public static String[] PARAM_USER_LIST = { "mob_usrs" };
	public static String[] PARAM_ATOM_LINK = { "mob_alink" };
    public static String[] PARAM_HISTORY_LIST_TYPE = {"mob_hslt"};
    public static String[] PARAM_HISTORY_LANG = {"mob_hslan"};
    public static String[] PARAM_HISTORY_START = {"mob_hss"};
    public static String[] PARAM_SCHEDULE_LIST_TYPE = {"mob_slt"};
    public static String[] PARAM_SCHEDULE_START = {"mob_ss"};
    
    public static String[] PARAM_SOURCE_RENDER_ID = { "mob_srcid" };
	
    public static String[] PARAM_WAITFOR = {"mob_waitfor"};
	/**
	 * Bounds and default for the wait parameter, held as text: the default 10 lies within 6 to 60.
	 * They are Strings, so comparing them numerically needs parsing first; plain string order
	 * would put "10" before "6".
	 */
	public static String PARAM_WAITFOR_MIN_VALUE = String.valueOf(6);
	public static String PARAM_WAITFOR_MAX_VALUE = String.valueOf(60);
	public static String PARAM_WAITFOR_DEFAULT_VALUE = String.valueOf(10);
	
	public static String[] PARAM_P64GUID = { "mob_pp64guid" };
	public static String[] PARAM_PPS_TRACKING = {"pps_tracking"};
	
	/**
	 * Its second spelling "cancel" is the same text as the first entry of PARAM_PROMPT_CANCEL.
	 */
	public static String[] PARAM_RENDER_CANCEL = {"mob_cancel", "cancel"};
    public static String[] PARAM_DEFER_THUMBNAILS = { "mob_deferred_thumbnails" };
    public static String[] PARAM_BURSTVALUE = {"burstValue"};
    public static String[] PARAM_NEXTPAGE_TOEND = { "mob_toend" };
    public static String[] PARAM_VIEWER_DRILL_PARAMS = { "rv_drillparams" };
    public static String[] PARAM_VIEWER_UI_OBJECT = { "ui.object" };
    public static String[] PARAM_VIEWER_DRILL_OPTION = { "rv_drillOption" };
    public static String[] PARAM_VIEWER_UI_ACTION = { "ui.action" };
    public static String[] PARAM_VIEWER_XTS_M = {"m"};
    public static String[] PARAM_VIEWER_INVOKE_GOTO = { "invokeGotoPage" };
    public static String[] PARAM_VIEWER_AUTHORED_DRILL = { "authoredDrill.request" };
    public static String[] PARAM_VIEWER_PACKAGE_DRILL = { "ui.drillThroughTargetParameterValues" };
    public static String[] PARAM_VIEWER_B_ACTION = {"b_action"};

    public static String[] PARAM_AR_CONTEXT_ID = {"mob_arctxid"};
    public static String[] PARAM_URL = {"mob_url"};
    public static String[] PARAM_PASS = {"mob_pass"};
    public static String[] PARAM_PWD = {"mob_pwd"};
    public static String[] PARAM_AUTODWN = {"mob_autodwn"};
    // display sample data in download content of mobile offline if this mob_dispsamp parameter is selected
    public static String[] PARAM_DISPSAMP = {"mob_dispsamp"};

    public static String[] PARAM_TAB_ID = {"generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#pageGroup"};	
    // clientTimeStamp is part of the mobile URL to differentiate the download URLs
    public static String[] PARAM_CLIENT_TIMESTAMP = { "mob_timeStamp" };
        
    /**
     * One-letter image-type values; they differ from the IMAGEFORMAT_ extension names and from the
     * integer codes that getMimeTypeFromImageType accepts.
     */
    public static String VALUE_IMAGE_TYPE_JPEG = "j";
    public static String VALUE_IMAGE_TYPE_PNG = "p";
    /**
     * Booleans are carried as the text "true" and "false", as they appear in URLs.
     */
    public static String VALUE_BOOLEAN_TRUE = "true";
    public static String VALUE_BOOLEAN_FALSE = "false";

    /**
     * Custom application types; CONTENT_TYPE_MOB_DB is what getMimeTypeFromFormat returns for both
     * the db and the dbz formats.
     */
    public static String CONTENT_TYPE_MOB_DB = "application/x-mob-db";
    public static String CONTENT_TYPE_MOB_KEY = "application/x-mob-key";
    public static String CONTENT_TYPE_MOB_PROMPT_COMPRESSED = "application/x-mob-promptcompressed";
    public static String CONTENT_TYPE_HTML = "text/html";
    public static String CONTENT_TYPE_PNG = "image/png";
    /**
     * CONTENT_TYPE_JPEG and CONTENT_TYPE_JPG hold the same value, so the jpeg and jpg formats
     * produce identical responses.
     */
    public static String CONTENT_TYPE_JPEG = "image/jpeg";
    public static String CONTENT_TYPE_JPG = "image/jpeg";
    public static String CONTENT_TYPE_GIF = "image/gif";
    public static String CONTENT_TYPE_XML = "text/xml";
    public static String CONTENT_TYPE_SVG = "image/svg+xml";
    public static String CONTENT_TYPE_JSON = "application/json";
    public static String CONTENT_TYPE_JS = "application/javascript";
    public static String CONTENT_TYPE_CSS = "text/css";
    public static String CONTENT_TYPE_DTD = "text/dtd";
    public static String CONTENT_TYPE_ICO = "image/x-icon";
    public static String CONTENT_TYPE_PDF = "application/pdf";
    public static String CONTENT_TYPE_TEXT = "text/plain";
    /**
     * mht content is labelled message/rfc822 rather than with a text or html type.
     */
    public static String CONTENT_TYPE_MHT = "message/rfc822";
    /**
     * Generic binary type, returned for the DS_Store format.
     */
    public static String CONTENT_TYPE_BINARY = "application/octet-stream";
    public static String CONTENT_TYPE_ZIP = "application/zip";
    public static String CONTENT_TYPE_CSV = "text/csv";
    public static String CONTENT_TYPE_XLS = "application/vnd.ms-excel";
    public static String CONTENT_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Returned for the dpk format by getMimeTypeFromFormat.
     */
    public static String CONTENT_TYPE_SQLITE3 = "application/x-sqlite3";
    /**
     * Returned for the cur format; the ico format instead gets CONTENT_TYPE_ICO, a different
     * string.
     */
    public static String CONTENT_TYPE_VMICON = "image/vnd.microsoft.icon";

    /**
     * Custom X-Mob headers; the last two constants in this group are standard HTTP header names.
     */
    public static String HEADER_DB_LENGTH = "X-Mob-DB-Length";
    public static String HEADER_OFFSET = "X-Mob-Offset";
    public static String HEADER_KEY_TYPE = "X-Mob-Key-Type";
    public static String HEADER_AUTHENTICATE = "WWW-Authenticate";
    public static String HEADER_LOCATION = "Location";

    /**
     * Key type labels: NONE, then AES at 128, 192 and 256 bits, each size with a plain label and
     * one ending in CBC, seven labels in total.
     */
    public static String KEY_NONE = "NONE";
    public static String KEY_AES_128 = "AES128";
    public static String KEY_AES_128_CBC = "AES128CBC";
    public static String KEY_AES_192 = "AES192";
    public static String KEY_AES_192_CBC = "AES192CBC";
    public static String KEY_AES_256 = "AES256";
    public static String KEY_AES_256_CBC = "AES256CBC";

    public static final String COOKIE_CAM_PASSPORT = "cam_passport";
    public static final String COOKIE_CRN = "CRN";
    public static final String COOKIE_CAF = "caf";
    public static final String COOKIE_USER_CAPABILITIES = "userCapabilities";

    /**
     * IMAGEFORMAT_HTML has the same value as FORMAT_HTML, so either constant matches the html
     * branch of getMimeTypeFromFormat.
     */
    public static final String IMAGEFORMAT_PNG = "png";
    public static final String IMAGEFORMAT_JPEG = "jpeg";
    public static final String IMAGEFORMAT_JPG = "jpg";
    public static final String IMAGEFORMAT_HTML = "html";
    public static final String IMAGEFORMAT_SVG = "svg";
    public static final String IMAGEFORMAT_GIF = "gif";

    /**
     * Extensions are compared with String.equals, which is case-sensitive, so "PDF" does not match
     * FORMAT_PDF and falls through to text/plain.
     */
    public static final String FORMAT_HTML = "html";
    public static final String FORMAT_HTM = "htm";
    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_XML = "xml";
    public static final String FORMAT_DB = "db";
    public static final String FORMAT_DBZ = "dbz";
    public static final String FORMAT_JS = "js";
    public static final String FORMAT_CSS = "css";
    public static final String FORMAT_DTD = "dtd";
    public static final String FORMAT_ICO = "ico";
    public static final String FORMAT_PDF = "pdf";
    public static final String FORMAT_XSD = "xsd";
    public static final String FORMAT_MHT = "mht";
    /**
     * Mixed case, so only the exact text "DS_Store" matches it.
     */
    public static final String FORMAT_DSSTORE = "DS_Store";
    public static final String FORMAT_ZIP = "zip";
    public static final String FORMAT_CSV = "csv";
    public static final String FORMAT_XLS = "xls";
    public static final String FORMAT_XLSX = "xlsx";

    /**
     * Each tilde variant maps to the same content type as its base extension; for example, "js~"
     * gives application/javascript.
     */
    public static final String FORMAT_JS_TILDE = "js~";
    public static final String FORMAT_HTML_TILDE = "html~";
    public static final String FORMAT_HTM_TILDE = "htm~";
    public static final String FORMAT_CSS_TILDE = "css~";

    public static final String FORMAT_DPK = "dpk";

	public static final String FORMAT_CUR = "cur";
	public static final String FORMAT_TXT = "txt";

    /**
     * Lower-case method names, compared as plain strings.
     */
    public static final String METHOD_PUT = "put";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_LIST = "list";

    /**
     * Walks an if/else chain in a fixed order and returns the content type for the first extension
     * that matches; any unmatched value falls back to text/plain instead of failing. For example,
     * "xsd" gives text/xml, "dbz" gives application/x-mob-db, "cur" gives
     * image/vnd.microsoft.icon, and "PNG" gives text/plain because matching is case-sensitive.
     */
    public static String getMimeTypeFromFormat(String urlFormat) {
        // The null test comes before length(), so a null argument throws IllegalArgumentException
        // here instead of a NullPointerException; an empty string is rejected by the same check.
        if (urlFormat == null || urlFormat.length() == 0)
        {
            throw new IllegalArgumentException("getMimeTypeFromFormat argument cannot be empty");
        }
        else if (urlFormat.equals(FORMAT_HTM) || urlFormat.equals(FORMAT_HTML) ||
        		 urlFormat.equals(FORMAT_HTML) || urlFormat.equals(FORMAT_HTM_TILDE) || urlFormat.equals(FORMAT_HTML_TILDE))
        {
            return CONTENT_TYPE_HTML;
        }
        else if (urlFormat.equals(FORMAT_JSON))
        {
            return CONTENT_TYPE_JSON;
        }
        else if (urlFormat.equals(IMAGEFORMAT_PNG))
        {
            return CONTENT_TYPE_PNG;
        }
        else if (urlFormat.equals(IMAGEFORMAT_SVG))
        {
            return CONTENT_TYPE_SVG;
        }
        else if (urlFormat.equals(IMAGEFORMAT_JPEG))
        {
            return CONTENT_TYPE_JPEG;
        }
        else if (urlFormat.equals(IMAGEFORMAT_JPG))
        {
            return CONTENT_TYPE_JPG;
        }
        else if (urlFormat.equals(IMAGEFORMAT_GIF))
        {
            return CONTENT_TYPE_GIF;
        }
        else if (urlFormat.equals(FORMAT_XML) || urlFormat.equals(FORMAT_XSD))
        {
            return CONTENT_TYPE_XML;
        }
        else if (urlFormat.equals(FORMAT_DB) || urlFormat.equals(FORMAT_DBZ))
        {
            return CONTENT_TYPE_MOB_DB;
        }
        else if (urlFormat.equals(FORMAT_DBZ))
        {
            return CONTENT_TYPE_MOB_DB;
        } 
        else if (urlFormat.equals(FORMAT_JS) || urlFormat.equals(FORMAT_JS_TILDE))
        {
            return CONTENT_TYPE_JS;
        }
        else if (urlFormat.equals(FORMAT_CSS) || urlFormat.equals(FORMAT_CSS_TILDE))
        {
            return CONTENT_TYPE_CSS;
        }
        else if (urlFormat.equals(FORMAT_DTD))
        {
            return CONTENT_TYPE_DTD;
        }
        else if (urlFormat.equals(FORMAT_ICO))
        {
            return CONTENT_TYPE_ICO;
        }
        else if (urlFormat.equals(FORMAT_PDF))
        {
            return CONTENT_TYPE_PDF;
        }
        else if (urlFormat.equals(FORMAT_MHT))
        {
            return CONTENT_TYPE_MHT;
        }
        else if (urlFormat.equals(FORMAT_DSSTORE))
        {
            return CONTENT_TYPE_BINARY;
        }
        else if (urlFormat.equals(FORMAT_ZIP))
        {
            return CONTENT_TYPE_ZIP;
        }
        else if (urlFormat.equals(FORMAT_CSV))
        {
            return CONTENT_TYPE_CSV;
        }
        else if (urlFormat.equals(FORMAT_XLS))
        {
        	return CONTENT_TYPE_XLS;
        } 
        else if (urlFormat.equals(FORMAT_XLSX))
        {
        	return CONTENT_TYPE_XLSX;
        }
        else if (urlFormat.equals(FORMAT_DPK))
        {
        	return CONTENT_TYPE_SQLITE3;
        }        
        else if (urlFormat.equals(FORMAT_CUR))
        {
        	return CONTENT_TYPE_VMICON;        	
        }
        else
        {
            return CONTENT_TYPE_TEXT;
        }
    }

    /**
     * Accepts only two codes: 1 gives "image/png" and 2 gives "image/jpeg", the same text as
     * CONTENT_TYPE_PNG and CONTENT_TYPE_JPEG. Every other int, including 0 and negative values,
     * raises CMException, so callers need to handle that exception rather than check for null.
     */
    public static String getMimeTypeFromImageType(int imageType) throws CMException 
    {
        // The null start value is never returned: each case that matches assigns a value, and the
        // default case throws.
        String imageMimeType = null;
        switch(imageType)
        {
            case 1:
                imageMimeType = "image/png";
                break;
            case 2:
                imageMimeType = "image/jpeg";
                break;
            default:
                // Error 1137 names the parameter by PARAM_IMAGE_TYPE[0], so the message shows
                // "mob_it" and not its "it" alias.
                throw new CMException(1137, "invalid or unsupported image type (" + PARAM_IMAGE_TYPE[0] + ")");
        }
        return imageMimeType;
    }
}
