/*
 * Declares a final holder class of public static String fields, and each field's value is the same
 * text as the field's own name. This gives code a compiler-checked handle for each
 * localized-string key. There are no methods or logic. Callers read a field such as
 * CMIDs.LOGON_PASSWORD wherever a key is wanted, and the JVM sets every field from its literal, in
 * declaration order, when the class is first initialized. Java forbids two fields of one class
 * from sharing a name, and each value repeats its name, so no two keys declared here share a
 * value.
 */
package com.norbevia.mobile.common;

/**
 * Keys of the localized strings.
 */
@SuppressWarnings("nls")
public final class CMIDs {

	/**
	 * Static but not final, so this is not a compile-time constant. Callers compile to a field
	 * read, not an inlined copy of the text, and so see whatever the field holds at run time. For
	 * the same reason the field cannot be used as a case label in a switch over strings. The
	 * class-level "nls" suppression covers every literal below, so no line needs its own marker.
	 */
	public static String UNKNOWN_ERROR_CODE = "UNKNOWN_ERROR_CODE";
	/**
	 * String literals are interned by the JVM. As long as no code assigns this field,
	 * CMIDs.AUTHENTICATE_TITLE == "AUTHENTICATE_TITLE" holds. Use equals() to compare keys,
	 * because it still holds after an assignment, while the reference test would not.
	 */
	public static String AUTHENTICATE_TITLE = "AUTHENTICATE_TITLE";
	/**
	 * This key and the next differ only by the trailing _2, which is part of the key text. Java
	 * treats them as two unrelated fields, so removing or renaming one has no effect on the other.
	 */
	public static String LOGON_ENTER_NETWORK_CREDENTIALS = "LOGON_ENTER_NETWORK_CREDENTIALS";
	public static String LOGON_ENTER_NETWORK_CREDENTIALS_2 = "LOGON_ENTER_NETWORK_CREDENTIALS_2";
	/**
	 * LOGON_DOMAIN, LOGON_USERNAME and LOGON_PASSWORD hold key names only. No credential value
	 * passes through this class; each field holds the text of its own name.
	 */
	public static String LOGON_DOMAIN = "LOGON_DOMAIN";
	public static String LOGON_USERNAME = "LOGON_USERNAME";
	public static String LOGON_PASSWORD = "LOGON_PASSWORD";
	/**
	 * WELCOME is a complete key, not a prefix. WELCOME_SECTION and WELCOME_USERNAME are separate
	 * strings. A test such as key.startsWith("WELCOME") would match all three, so exact keys
	 * should be compared with equals().
	 */
	public static String WELCOME = "WELCOME";
	public static String INBOX_USER_DEMO = "INBOX_USER_DEMO";
	public static String RECENTLY_RUN_REPORTS = "RECENTLY_RUN_REPORTS";
	public static String WELCOME_SECTION = "WELCOME_SECTION";
	public static String FAVOURITES = "FAVOURITES";
	/**
	 * Every key stays stable text no matter which language is active. Anything keyed on these
	 * values, for example a map from key to translated text, keeps working when the display
	 * language changes.
	 */
	public static String PROGRESS_PLEASE_WAIT = "PROGRESS_PLEASE_WAIT";
	
	/**
	 * From here through ZOOM_SCENE_BUTTON, each action name is declared as a set of keys ending in
	 * _1, _2 and _BUTTON. Nothing generates these, so adding another action in this style means
	 * adding every member of its set by hand.
	 */
	public static String DOWNLOAD_REPORT_1 = "DOWNLOAD_REPORT_1";
	public static String DOWNLOAD_REPORT_2 = "DOWNLOAD_REPORT_2";
	public static String DOWNLOAD_REPORT_BUTTON = "DOWNLOAD_REPORT_BUTTON";
	public static String BROWSE_PORTAL_1 = "BROWSE_PORTAL_1";
	public static String BROWSE_PORTAL_2 = "BROWSE_PORTAL_2";
	public static String BROWSE_PORTAL_BUTTON = "BROWSE_PORTAL_BUTTON";
	public static String COMPILE_REPORT_1 = "COMPILE_REPORT_1";
	public static String COMPILE_REPORT_2 = "COMPILE_REPORT_2";
	public static String COMPILE_REPORT_BUTTON = "COMPILE_REPORT_BUTTON";	
	public static String DELETE_RENDER_1 = "DELETE_RENDER_1";
	public static String DELETE_RENDER_2 = "DELETE_RENDER_2";
	public static String DELETE_RENDER_BUTTON = "DELETE_RENDER_BUTTON";
	/**
	 * DOWNLOADING_INBOX_1 is the one name in this run declared only in its _1 form. It shares the
	 * DOWNLOADING_ start with the DOWNLOADING_1, _2 and _BUTTON set that follows, so a prefix
	 * filter on DOWNLOADING_ returns four keys, not three.
	 */
	public static String DOWNLOADING_INBOX_1 = "DOWNLOADING_INBOX_1";
	public static String DOWNLOADING_1 = "DOWNLOADING_1";
	public static String DOWNLOADING_2 = "DOWNLOADING_2";
	public static String DOWNLOADING_BUTTON = "DOWNLOADING_BUTTON";
	public static String DRILL_THROUGH_1 = "DRILL_THROUGH_1";
	public static String DRILL_THROUGH_2 = "DRILL_THROUGH_2";
	public static String DRILL_THROUGH_BUTTON = "DRILL_THROUGH_BUTTON";
	public static String DRILL_UP_1 = "DRILL_UP_1";
	public static String DRILL_UP_2 = "DRILL_UP_2";
	public static String DRILL_UP_BUTTON = "DRILL_UP_BUTTON";
	public static String DRILL_DOWN_1 = "DRILL_DOWN_1";
	public static String DRILL_DOWN_2 = "DRILL_DOWN_2";
	public static String DRILL_DOWN_BUTTON = "DRILL_DOWN_BUTTON";
	public static String LOGON_1 = "LOGON_1";
	public static String LOGON_2 = "LOGON_2";
	public static String LOGON_BUTTON = "LOGON_BUTTON";
	public static String OPEN_1 = "OPEN_1";
	public static String OPEN_2 = "OPEN_2";
	public static String OPEN_BUTTON = "OPEN_BUTTON";
	public static String SEARCH_1 = "SEARCH_1";
	public static String SEARCH_2 = "SEARCH_2";
	public static String SEARCH_BUTTON = "SEARCH_BUTTON";	
	public static String ZOOM_SCENE_1 = "ZOOM_SCENE_1";
	public static String ZOOM_SCENE_2 = "ZOOM_SCENE_2";
	public static String ZOOM_SCENE_BUTTON = "ZOOM_SCENE_BUTTON";
	
	/**
	 * Status keys follow. ZOOMING_SCENE and BUILDING_SCENE end in the same word as the ZOOM_SCENE_
	 * set above but do not begin like it, so a prefix search for ZOOM_SCENE_ does not return
	 * ZOOMING_SCENE.
	 */
	public static String ZOOMING_SCENE = "ZOOMING_SCENE";
	/**
	 * CANCEL is one of several distinct keys ending in CANCEL, alongside MENU_CANCEL,
	 * BUTTON_CANCEL, FINDDIALOG_CANCEL, CALLDIALOG_CANCEL, WEB_CANCEL and
	 * WEB_PROMPT_BUTTONS_CANCEL. Each is its own string, so changing the text behind one leaves
	 * the rest as they were.
	 */
	public static String CANCEL = "CANCEL";
	public static String LOADED_RENDER = "LOADED_RENDER";
	/**
	 * RUN_REPORT_DONE and RUN_REPORT_QUEUED share the RUN_REPORT_ start with no other key here.
	 * The menu keys for the same action are prefixed MENU_, BROWSE_MENU_, SEARCH_MENU_ and
	 * DETAILS_MENU_, so a search for RUN_REPORT_ alone returns just these two.
	 */
	public static String RUN_REPORT_DONE = "RUN_REPORT_DONE";
	public static String RUN_REPORT_QUEUED = "RUN_REPORT_QUEUED";
	public static String BUILDING_SCENE = "BUILDING_SCENE";
	
	/**
	 * The HISTORY_ keys come in START/FINISH pairs, once with SCHEDULED in the name and once
	 * without. This class does not bind a start key to its finish key, so code that writes one
	 * does not have to write the other.
	 */
	public static String HISTORY_LOG_IN = "HISTORY_LOG_IN";
	public static String HISTORY_VIEW_REPORT = "HISTORY_VIEW_REPORT";
	public static String HISTORY_SCHEDULED_REPORT_START = "HISTORY_SCHEDULED_REPORT_START";
	public static String HISTORY_SCHEDULED_REPORT_FINISH = "HISTORY_SCHEDULED_REPORT_FINISH";
	public static String HISTORY_REPORT_START = "HISTORY_REPORT_START";
	public static String HISTORY_REPORT_FINISH = "HISTORY_REPORT_FINISH";
	public static String HISTORY_DOWNLOAD_REPORT = "HISTORY_DOWNLOAD_REPORT";
	
	/**
	 * APP_EVENT stands alone, with no related keys that start the same way. The text "APP_EVENT"
	 * is also contained in no other key, so a substring search on it finds only this field.
	 */
	public static String APP_EVENT = "APP_EVENT";
	
	
	// Menus
	public static String MENU_ABOUT = "MENU_ABOUT";
    /**
     * The MENU_ keys run from MENU_ABOUT to MENU_REMOVE_FAVOURITE. The prefix is only part of the
     * text; Java groups nothing by it. Code that needs every menu key must list the fields or
     * reflect over names starting with MENU_, and a scan by position would miss
     * MENU_EXIT_DEMO_INBOX, which is declared far below beside DEMO_EXCEPTION_DETAILS.
     */
    public static String MENU_BACK = "MENU_BACK";
    public static String MENU_CLOSE = "MENU_CLOSE";
    public static String MENU_CANCEL = "MENU_CANCEL";
    public static String MENU_OK = "MENU_OK";
    public static String MENU_YES = "MENU_YES";
    public static String MENU_NO = "MENU_NO";
    /**
     * MENU_REPORTS_ONLY and MENU_REPORT_ONLY differ by a single S and are two keys. Passing the
     * wrong one yields different text, not an error, because both fields exist.
     */
    public static String MENU_REPORTS_ONLY = "MENU_REPORTS_ONLY";
    public static String MENU_REPORT_ONLY = "MENU_REPORT_ONLY";
    /**
     * MENU_DELETE is a prefix of MENU_DELETE_ALL. A startsWith("MENU_DELETE") test would accept
     * both, so the exact key has to be matched with equals().
     */
    public static String MENU_DELETE = "MENU_DELETE";
    public static String MENU_DELETE_ALL = "MENU_DELETE_ALL";
    /**
     * MENU_OPEN_DEMO_INBOX pairs by name with MENU_EXIT_DEMO_INBOX, which is declared much further
     * down. Declaration order has no effect: each field reads only its own literal.
     */
    public static String MENU_OPEN_DEMO_INBOX = "MENU_OPEN_DEMO_INBOX";

    /**
     * MENU_REFRESH_INBOX and MENU_REFRESH are separate keys, and MENU_REFRESH is a prefix of the
     * longer one, so a prefix test cannot tell them apart.
     */
    public static String MENU_REFRESH_INBOX = "MENU_REFRESH_INBOX";
    public static String MENU_REFRESH = "MENU_REFRESH";
    public static String MENU_HELP = "MENU_HELP";
	
    /**
     * The read-state keys are MARK_READ, MARK_ALL_READ and MARK_UNREAD. MENU_MARK_READ is not a
     * prefix of MENU_MARK_ALL_READ, since ALL comes between MARK and READ, so startsWith tests on
     * these stay distinct.
     */
    public static String MENU_MARK_READ = "MENU_MARK_READ";
    public static String MENU_MARK_ALL_READ = "MENU_MARK_ALL_READ";
    public static String MENU_MARK_UNREAD = "MENU_MARK_UNREAD";
	/**
	 * The NEXT_COLUMN/NEXT_ROW pair is declared here, and the PREV_ROW/PREV_COLUMN pair a few
	 * lines down, after MENU_TABLE. Static fields initialize in textual order, but none refers to
	 * another, so moving a declaration changes no value.
	 */
	public static String MENU_NEXT_COLUMN = "MENU_NEXT_COLUMN";
    public static String MENU_NEXT_ROW = "MENU_NEXT_ROW";
	
    public static String MENU_OPEN = "MENU_OPEN";
    /**
     * Of the focus kinds, OBJECT, HEADER, FOOTER, TABLE, CHART, TEXT and IMAGE also have
     * OBJECT_TOOLTIP_..._FOCUS keys. COLUMN and ROW instead pair with FOCUS_TOOLTIP_COLUMN_FOCUS
     * and FOCUS_TOOLTIP_ROW_FOCUS. No code here links a menu key to its tooltip key.
     */
    public static String MENU_FOCUS_OBJECT = "MENU_FOCUS_OBJECT";
    public static String MENU_FOCUS_HEADER = "MENU_FOCUS_HEADER";
    public static String MENU_FOCUS_FOOTER = "MENU_FOCUS_FOOTER";
    public static String MENU_FOCUS_TABLE = "MENU_FOCUS_TABLE";
    public static String MENU_FOCUS_CHART = "MENU_FOCUS_CHART";
    public static String MENU_FOCUS_TEXT = "MENU_FOCUS_TEXT";
    public static String MENU_FOCUS_IMAGE = "MENU_FOCUS_IMAGE";
    public static String MENU_FOCUS_COLUMN = "MENU_FOCUS_COLUMN";
    public static String MENU_FOCUS_ROW = "MENU_FOCUS_ROW";
    /**
     * The drill menu keys are independent of DRILL_UP_1, WEB_DRILLUP, REPORT_ACTION_DRILL_UP and
     * DRILLTHROUGH. Each of these is a separate string, and no rule turns one form into another.
     * For example, removing MENU_ from MENU_DRILL_UP gives DRILL_UP, which is not a key here.
     */
    public static String MENU_DRILL_THROUGH = "MENU_DRILL_THROUGH";
    public static String MENU_DRILL_UP = "MENU_DRILL_UP";
    public static String MENU_DRILL_DOWN = "MENU_DRILL_DOWN";
    public static String MENU_OPTIONS = "MENU_OPTIONS";

    /**
     * MENU_PAGE is a prefix of MENU_PAGE_GOTO, MENU_PAGE_PREV and MENU_PAGE_NEXT. These four keys
     * therefore need exact matching to tell them apart.
     */
    public static String MENU_PAGE = "MENU_PAGE";
    public static String MENU_PAGE_GOTO = "MENU_PAGE_GOTO";
    public static String MENU_PAGE_PREV = "MENU_PAGE_PREV";
    public static String MENU_PAGE_NEXT = "MENU_PAGE_NEXT";

    /**
     * MENU_TABLE is declared beside the previous row and column keys but shares no text with them
     * beyond MENU_. Grouping by blank lines in this class has no effect on values or lookups.
     */
    public static String MENU_TABLE = "MENU_TABLE";
    public static String MENU_PREV_ROW = "MENU_PREV_ROW";
    public static String MENU_PREV_COLUMN = "MENU_PREV_COLUMN";
    
    /**
     * MENU_BROWSE is also a prefix of MENU_BROWSE_FILESYSTEM. The two are distinct keys, and no
     * other field refers to either one.
     */
    public static String MENU_BROWSE = "MENU_BROWSE";
    public static String MENU_BROWSE_FILESYSTEM = "MENU_BROWSE_FILESYSTEM";

    /**
     * The switch-focus keys name COLUMN and ROW in the opposite order to the FOCUS_TOOLTIP_ keys
     * that follow later. Order inside a name does not matter, because lookups use whole strings.
     */
    public static String MENU_SWITCH_TO_COLUMN_FOCUS = "MENU_SWITCH_TO_COLUMN_FOCUS";
    public static String MENU_SWITCH_TO_ROW_FOCUS = "MENU_SWITCH_TO_ROW_FOCUS";
    /**
     * Zoom appears under three separate prefixes: MENU_ZOOM_, ZOOMGOTO_ and OPTIONS_. For example,
     * MENU_ZOOM_FIT_WIDTH, ZOOMGOTO_FIT_TO_WIDTH and OPTIONS_FIT_TO_WIDTH are three different
     * keys, and changing one leaves the other two unchanged.
     */
    public static String MENU_ZOOM = "MENU_ZOOM";
    public static String MENU_ZOOM_IN = "MENU_ZOOM_IN";
    public static String MENU_ZOOM_OUT = "MENU_ZOOM_OUT";
    public static String MENU_ZOOM_GOTO = "MENU_ZOOM_GOTO";
    public static String MENU_ZOOM_FIT_WIDTH = "MENU_ZOOM_FIT_WIDTH";
    public static String MENU_ZOOM_FIT_PAGE = "MENU_ZOOM_FIT_PAGE";
    /**
     * MENU_FIND is a prefix of MENU_FINDNEXT even without an underscore between the words.
     * startsWith("MENU_FIND") therefore matches both, and only equals() separates them.
     */
    public static String MENU_FIND = "MENU_FIND";
    public static String MENU_FINDNEXT = "MENU_FINDNEXT";
    public static String MENU_SEARCH = "MENU_SEARCH";
    /**
     * MENU_LOG_ON is a prefix of MENU_LOG_ON_ANONYMOUS. MENU_LOG_OFF shares only MENU_LOG_ with
     * both, so a filter on MENU_LOG_ gathers all three.
     */
    public static String MENU_LOG_ON = "MENU_LOG_ON";
    public static String MENU_LOG_ON_ANONYMOUS = "MENU_LOG_ON_ANONYMOUS";
    public static String MENU_LOG_OFF = "MENU_LOG_OFF";
    public static String MENU_SEND = "MENU_SEND";
    /**
     * The cell-marking menu keys, MARK_CELL and UNMARK_CELL, are separate from the tooltip keys
     * OBJECT_TOOLTIP_MARKED_CELL and OBJECT_TOOLTIP_UNMARKED_CELL. The four share only the word
     * CELL.
     */
    public static String MENU_MARK_CELL = "MENU_MARK_CELL";
    public static String MENU_UNMARK_CELL = "MENU_UNMARK_CELL";
    public static String MENU_EXIT = "MENU_EXIT";

    /**
     * MENU_RUN_REPORT is one of four run-report menu keys, alongside BROWSE_MENU_RUN_REPORT,
     * SEARCH_MENU_RUN_REPORT and DETAILS_MENU_RUN_REPORT. Code that shows the same action on
     * several screens picks among four strings, not one.
     */
    public static String MENU_RUN_REPORT = "MENU_RUN_REPORT";
    public static String MENU_ERROR_DETAILS = "MENU_ERROR_DETAILS";
    public static String MENU_SAVE = "MENU_SAVE";
    /**
     * The value is MENU_MENU in full; the prefix is repeated, not dropped. Code building keys as
     * "MENU_" + "MENU" arrives at the same text.
     */
    public static String MENU_MENU = "MENU_MENU";
    public static String MENU_TOOLS = "MENU_TOOLS";
    public static String MENU_REPORT = "MENU_REPORT";
    public static String MENU_LOOKUP = "MENU_LOOKUP";
    /**
     * MENU_CALL and MENU_MAILTO hold the text of their names only. The CALLDIALOG_ keys for the
     * same feature are declared later, under their own prefix.
     */
    public static String MENU_CALL = "MENU_CALL";
    public static String MENU_MAILTO = "MENU_MAILTO";
    
    /**
     * Welcome and favourite keys come in SET/REMOVE pairs here, and MARK_AS/REMOVE_AS pairs under
     * INBOX_. Keys under MENU_ and INBOX_ spell FAVOURITE, while TAB_FAVORITES and the
     * REPORT_ACTION_FAVORITE_ keys spell FAVORITE. A key built from a prefix plus a word must use
     * the spelling of its own group.
     */
    public static String MENU_SET_WELCOME = "MENU_SET_WELCOME";
    public static String MENU_REMOVE_WELCOME = "MENU_REMOVE_WELCOME";
    
    public static String MENU_SET_FAVOURITE = "MENU_SET_FAVOURITE";
    public static String MENU_REMOVE_FAVOURITE = "MENU_REMOVE_FAVOURITE";

    
    /**
     * The INBOX_ block runs to INBOX_REMOVE_AS_WELCOME. INBOX_NAME and the INBOX_ACTION_ keys also
     * start INBOX_ but are declared far below, so a position-based scan of this block would not
     * reach them.
     */
    public static String INBOX_TITLE = "INBOX_TITLE";
	/**
	 * INBOX_NO_REPORTS and INBOX_NO_REPORT_TITLE differ by the plural S as well as by _TITLE.
	 * Removing _TITLE from the second gives INBOX_NO_REPORT, which is not a key in this class.
	 */
	public static String INBOX_NO_REPORTS = "INBOX_NO_REPORTS";
	public static String INBOX_NO_REPORT_TITLE = "INBOX_NO_REPORT_TITLE";
    public static String INBOX_INBOX_LOADED = "INBOX_INBOX_LOADED";
    /**
     * INBOX_CONFIRM_DELETE is a prefix of INBOX_CONFIRM_DELETE_ALL, and likewise INBOX_DELETED of
     * INBOX_DELETED_ALL. Each pair needs equals() to tell its members apart.
     */
    public static String INBOX_CONFIRM_DELETE_ALL = "INBOX_CONFIRM_DELETE_ALL";
    public static String INBOX_CONFIRM_DELETE = "INBOX_CONFIRM_DELETE";
    public static String INBOX_CONFIRM_EXIT = "INBOX_CONFIRM_EXIT";
    public static String INBOX_DELETED = "INBOX_DELETED";
    public static String INBOX_DELETED_ALL = "INBOX_DELETED_ALL";
    public static String INBOX_NO_FAVOURITES = "INBOX_NO_FAVOURITES";
	
    /**
     * Three refresh outcomes are declared: FINISHED, SUCCESSFULLY and PROBLEM, each with
     * _REFRESHING_REPORTS or _REFRESHED_REPORTS. Two of them use the participle REFRESHING and one
     * uses REFRESHED, so the tails are not uniform.
     */
    public static String INBOX_FINISHED_REFRESHING_REPORTS = "INBOX_FINISHED_REFRESHING_REPORTS";
	public static String INBOX_SUCCESSFULLY_REFRESHED_REPORTS = "INBOX_SUCCESSFULLY_REFRESHED_REPORTS";
	public static String INBOX_PROBLEM_REFRESHING_REPORTS = "INBOX_PROBLEM_REFRESHING_REPORTS";
	
	/**
	 * INBOX_RESTORED_INBOX and INBOX_FAILED_TO_RESTORE_INBOX repeat INBOX at both ends of the key
	 * text. A search for keys ending in _INBOX also returns INBOX_USER_DEMO? No: it returns
	 * MENU_REFRESH_INBOX and DOWNLOADING_INBOX_1, among others.
	 */
	public static String INBOX_RESTORED_INBOX = "INBOX_RESTORED_INBOX";
	public static String INBOX_FAILED_TO_RESTORE_INBOX = "INBOX_FAILED_TO_RESTORE_INBOX";
	
	/**
	 * These four keys mirror the MENU_SET_/MENU_REMOVE_ keys above but use MARK_AS and REMOVE_AS.
	 * For example, MENU_SET_FAVOURITE and INBOX_MARK_AS_FAVOURITE are unrelated strings to Java.
	 */
	public static String INBOX_MARK_AS_FAVOURITE = "INBOX_MARK_AS_FAVOURITE";
	public static String INBOX_REMOVE_AS_FAVOURITE = "INBOX_REMOVE_AS_FAVOURITE";
	public static String INBOX_MARK_AS_WELCOME = "INBOX_MARK_AS_WELCOME";
	public static String INBOX_REMOVE_AS_WELCOME = "INBOX_REMOVE_AS_WELCOME";

    /**
     * The RINFO_ keys are declared in pairs: each IN_ form is followed by its _AGO form, and
     * TOMORROW_AT by YESTERDAY_AT. Spans of one hour have their own keys (IN_ONE_HOUR,
     * ONE_HOUR_AGO), while minutes and days appear only as LESS_THAN_MINUTE and X_ forms.
     */
    public static String RINFO_IN_LESS_THAN_MINUTE = "RINFO_IN_LESS_THAN_MINUTE";
    public static String RINFO_LESS_THAN_MINUTE_AGO = "RINFO_LESS_THAN_MINUTE_AGO";
    public static String RINFO_IN_X_MINUTES = "RINFO_IN_X_MINUTES";
    public static String RINFO_X_MINUTES_AGO = "RINFO_X_MINUTES_AGO";
    public static String RINFO_IN_ONE_HOUR = "RINFO_IN_ONE_HOUR";
    public static String RINFO_ONE_HOUR_AGO = "RINFO_ONE_HOUR_AGO";
    public static String RINFO_IN_X_HOURS = "RINFO_IN_X_HOURS";
    public static String RINFO_X_HOURS_AGO = "RINFO_X_HOURS_AGO";
    public static String RINFO_TOMORROW_AT = "RINFO_TOMORROW_AT";
    public static String RINFO_YESTERDAY_AT = "RINFO_YESTERDAY_AT";
    public static String RINFO_IN_X_DAYS = "RINFO_IN_X_DAYS";
    public static String RINFO_X_DAYS_AGO = "RINFO_X_DAYS_AGO";

    /**
     * The BROWSE_ block mixes plain keys with three BROWSE_MENU_ keys. BROWSE_MENU_ERROR_DETAILS,
     * BROWSE_MENU_OPTIONS and BROWSE_MENU_RUN_REPORT repeat the tails of MENU_ERROR_DETAILS,
     * MENU_OPTIONS and MENU_RUN_REPORT, but they are different keys.
     */
    public static String BROWSE_TITLE = "BROWSE_TITLE";
    public static String BROWSE_NO_SERVER = "BROWSE_NO_SERVER";
	public static String BROWSE_NORBEVIA_CONNECTION = "BROWSE_NORBEVIA_CONNECTION";
    public static String BROWSE_LOADING = "BROWSE_LOADING";
    public static String BROWSE_NOT_AVAILABLE = "BROWSE_NOT_AVAILABLE";
	public static String BROWSE_MENU_ERROR_DETAILS = "BROWSE_MENU_ERROR_DETAILS";
	public static String BROWSE_MENU_OPTIONS = "BROWSE_MENU_OPTIONS";
	public static String BROWSE_MENU_RUN_REPORT = "BROWSE_MENU_RUN_REPORT";
	/**
	 * BROWSE_CONFIRM_RUN_REPORT sits beside BROWSE_MENU_RUN_REPORT. The two differ in the middle
	 * word, so neither is a prefix of the other.
	 */
	public static String BROWSE_CONFIRM_RUN_REPORT = "BROWSE_CONFIRM_RUN_REPORT";

	/**
	 * PAGE_REPORT_TIMESTAMP is the only PAGE_ key that is neither a tooltip nor a choice key.
	 */
	public static String PAGE_REPORT_TIMESTAMP = "PAGE_REPORT_TIMESTAMP";
    /**
     * Letters such as N and X inside a key name are part of the key text only. This class fills in
     * no values for them and records no argument counts; the class does not fix what goes into the
     * localized text.
     */
    public static String PAGE_TOOLTIP_AT_PAGE_N_OF_N = "PAGE_TOOLTIP_AT_PAGE_N_OF_N";
    public static String PAGE_TOOLTIP_ZOOM_N_PERCENT = "PAGE_TOOLTIP_ZOOM_N_PERCENT";
    /**
     * PAGE_CHOICE and PAGE_SELECT have parallel keys ZOOMGOTO_CHOICE_ZOOM and
     * ZOOMGOTO_SELECT_ZOOM, where the noun follows the verb instead of preceding it. Building one
     * name from the other by moving words does not work.
     */
    public static String PAGE_CHOICE = "PAGE_CHOICE";
    public static String PAGE_SELECT = "PAGE_SELECT";

    /**
     * There are seven OBJECT_TOOLTIP_..._FOCUS keys: OBJECT, TABLE, TEXT, IMAGE, CHART, FOOTER and
     * HEADER. They are declared in a different order from the MENU_FOCUS_ keys, but order has no
     * effect on any value.
     */
    public static String OBJECT_TOOLTIP_OBJECT_FOCUS = "OBJECT_TOOLTIP_OBJECT_FOCUS";
    public static String OBJECT_TOOLTIP_TABLE_FOCUS = "OBJECT_TOOLTIP_TABLE_FOCUS";
    public static String OBJECT_TOOLTIP_TEXT_FOCUS = "OBJECT_TOOLTIP_TEXT_FOCUS";
    public static String OBJECT_TOOLTIP_IMAGE_FOCUS = "OBJECT_TOOLTIP_IMAGE_FOCUS";
    public static String OBJECT_TOOLTIP_CHART_FOCUS = "OBJECT_TOOLTIP_CHART_FOCUS";
    public static String OBJECT_TOOLTIP_FOOTER_FOCUS = "OBJECT_TOOLTIP_FOOTER_FOCUS";
    public static String OBJECT_TOOLTIP_HEADER_FOCUS = "OBJECT_TOOLTIP_HEADER_FOCUS";
    /**
     * The MARKED_CELL and UNMARKED_CELL tooltip keys end in CELL, not FOCUS. A filter on keys
     * ending _FOCUS picks up the seven keys above and the two FOCUS_TOOLTIP_ keys, and leaves out
     * these two.
     */
    public static String OBJECT_TOOLTIP_MARKED_CELL = "OBJECT_TOOLTIP_MARKED_CELL";
    public static String OBJECT_TOOLTIP_UNMARKED_CELL = "OBJECT_TOOLTIP_UNMARKED_CELL";
    
    /**
     * FOCUS_TOOLTIP_ROW_FOCUS and FOCUS_TOOLTIP_COLUMN_FOCUS contain FOCUS twice, and their prefix
     * differs from OBJECT_TOOLTIP_, so a search on OBJECT_TOOLTIP_ does not return them.
     */
    public static String FOCUS_TOOLTIP_ROW_FOCUS = "FOCUS_TOOLTIP_ROW_FOCUS";
    public static String FOCUS_TOOLTIP_COLUMN_FOCUS = "FOCUS_TOOLTIP_COLUMN_FOCUS";
    
    /**
     * The OPTIONS_ block continues through OPTIONS_GPS_WARNING. OPTIONS_MENU_ADVANCED sits between
     * the sort-order and font keys but shares no further text with either.
     */
    public static String OPTIONS_TITLE = "OPTIONS_TITLE";
	/**
	 * OPTIONS_SERVER is a prefix of OPTIONS_SERVER_MRU, so the shorter key cannot be picked out by
	 * startsWith.
	 */
	public static String OPTIONS_SERVER = "OPTIONS_SERVER";
	public static String OPTIONS_SERVER_MRU = "OPTIONS_SERVER_MRU";
    /**
     * Initial zoom has three separate keys, for PAGE, TEXT and IMAGE. They share the _INITIAL_ZOOM
     * ending, so a suffix test finds all three.
     */
    public static String OPTIONS_PAGE_INITIAL_ZOOM = "OPTIONS_PAGE_INITIAL_ZOOM";
    public static String OPTIONS_TEXT_INITIAL_ZOOM = "OPTIONS_TEXT_INITIAL_ZOOM";
    public static String OPTIONS_IMAGE_INITIAL_ZOOM = "OPTIONS_IMAGE_INITIAL_ZOOM";
    /**
     * Fit-to-width and fit-to-page keys appear three times: OPTIONS_FIT_TO_*, ZOOMGOTO_FIT_TO_*
     * and MENU_ZOOM_FIT_*. The last drops the word TO, so MENU_ZOOM_FIT_WIDTH does not end in
     * FIT_TO_WIDTH.
     */
    public static String OPTIONS_FIT_TO_WIDTH = "OPTIONS_FIT_TO_WIDTH";
    public static String OPTIONS_FIT_TO_PAGE = "OPTIONS_FIT_TO_PAGE";
    public static String OPTIONS_ZOOM_N_PERCENT = "OPTIONS_ZOOM_N_PERCENT";
    /**
     * OPTIONS_FONT_SIZE is followed later by OPTIONS_FONT_SMALL, OPTIONS_FONT_MEDIUM and
     * OPTIONS_FONT_LARGE. A prefix filter on OPTIONS_FONT_ returns four keys, one of which is not
     * a size.
     */
    public static String OPTIONS_FONT_SIZE = "OPTIONS_FONT_SIZE";
    /**
     * OPTIONS_INBOX_SORT_ORDER is a prefix of OPTIONS_INBOX_SORT_ORDER_NAME and
     * OPTIONS_INBOX_SORT_ORDER_DATE, so exact matching is needed.
     */
    public static String OPTIONS_INBOX_SORT_ORDER = "OPTIONS_INBOX_SORT_ORDER";
	public static String OPTIONS_INBOX_SORT_ORDER_NAME = "OPTIONS_INBOX_SORT_ORDER_NAME";
	public static String OPTIONS_INBOX_SORT_ORDER_DATE = "OPTIONS_INBOX_SORT_ORDER_DATE";
	public static String OPTIONS_MENU_ADVANCED = "OPTIONS_MENU_ADVANCED";
    public static String OPTIONS_FONT_SMALL = "OPTIONS_FONT_SMALL";
    public static String OPTIONS_FONT_MEDIUM = "OPTIONS_FONT_MEDIUM";
    public static String OPTIONS_FONT_LARGE = "OPTIONS_FONT_LARGE";
    public static String OPTIONS_LOCATION = "OPTIONS_LOCATION";
    /**
     * The value repeats the field name letter for letter, as ALWAY_ON. LOCATION_GPS_ALWAYS_ON,
     * further down, ends ALWAYS_ON. These are different keys, and any table keyed on this text
     * must use the same spelling.
     */
    public static String OPTIONS_GPS_ALWAY_ON = "OPTIONS_GPS_ALWAY_ON";
    public static String OPTIONS_GPS_WARNING = "OPTIONS_GPS_WARNING";

    /**
     * LOCATION_NO and LOCATION_YES are the shortest LOCATION_ keys. LOCATION_NO is a prefix of no
     * other key here, but it is also not a prefix of LOCATION_NEVER.
     */
    public static String LOCATION_NO = "LOCATION_NO";
    public static String LOCATION_YES = "LOCATION_YES";
    public static String LOCATION_DISABLED = "LOCATION_DISABLED";
    /**
     * LOCATION_STATUS is followed by status keys such as UNAVAILABLE, AVAILABLE, OUT_OF_SERVICE
     * and TEMPORARILY_UNAVAILABLE. LOCATION_AVAILABLE is not a substring of LOCATION_UNAVAILABLE,
     * because the LOCATION_ prefix comes first, but AVAILABLE alone does appear in both.
     */
    public static String LOCATION_STATUS = "LOCATION_STATUS";
    public static String LOCATION_UNAVAILABLE = "LOCATION_UNAVAILABLE";
    public static String LOCATION_UNSUPPORTED = "LOCATION_UNSUPPORTED";
    public static String LOCATION_AVAILABLE = "LOCATION_AVAILABLE";
    public static String LOCATION_OUT_OF_SERVICE = "LOCATION_OUT_OF_SERVICE";
    public static String LOCATION_TEMPORARILY_UNAVAILABLE = "LOCATION_TEMPORARILY_UNAVAILABLE";
    public static String LOCATION_UNKNOWN_STATUS = "LOCATION_UNKNOWN_STATUS";
    /**
     * LOCATION_OK, LOCATION_STOPPED and LOCATION_READING are separate from the status keys above.
     * Nothing in this class divides them into sets; that reading rests on the names alone.
     */
    public static String LOCATION_OK = "LOCATION_OK";
    public static String LOCATION_STOPPED = "LOCATION_STOPPED";
    public static String LOCATION_READING = "LOCATION_READING";
    /**
     * LOCATION_ALWAYS, LOCATION_ASK and LOCATION_NEVER share only the LOCATION_ prefix.
     * LOCATION_ALWAYS is a prefix of no other key, since LOCATION_GPS_ALWAYS_ON starts
     * differently.
     */
    public static String LOCATION_ALWAYS = "LOCATION_ALWAYS";
    public static String LOCATION_ASK = "LOCATION_ASK";
    public static String LOCATION_NEVER = "LOCATION_NEVER";
    /**
     * LOCATION_USE_1 and LOCATION_USE_2 follow the numbered-suffix style of the action sets near
     * the top, without a _BUTTON member.
     */
    public static String LOCATION_USE_1 = "LOCATION_USE_1";
    public static String LOCATION_USE_2 = "LOCATION_USE_2";
    public static String LOCATION_FAILED = "LOCATION_FAILED";
    public static String LOCATION_GPS_ALWAYS_ON = "LOCATION_GPS_ALWAYS_ON";
    
    
    /**
     * ABOUT_TITLE begins the ABOUT_ block. The bare ABOUT key, WEB_ABOUT and the AD_ keys are
     * declared elsewhere; none shares a value with these.
     */
    public static String ABOUT_TITLE = "ABOUT_TITLE";
    /**
     * ABOUT_VERSION is a prefix of the key on the next line. Any test on it needs equals(), not
     * startsWith().
     */
    public static String ABOUT_VERSION = "ABOUT_VERSION";
    public static String ABOUT_VERSION_NFR = "ABOUT_VERSION_NFR";
    public static String ABOUT_GETTING_SERVER_INFO = "ABOUT_GETTING_SERVER_INFO";
    public static String ABOUT_NO_SERVER = "ABOUT_NO_SERVER";
    public static String ABOUT_SERVER_VERSION = "ABOUT_SERVER_VERSION";
    public static String ABOUT_COPYRIGHT = "ABOUT_COPYRIGHT";

    /**
     * The ERRORDIALOG_ keys overlap in tail with others: ERRORDIALOG_OK vs MENU_OK, WEB_OK and
     * BUTTON_OK; ERRORDIALOG_DETAILS vs ERROR_DETAILS. Each is looked up by its own full text.
     */
    public static String ERRORDIALOG_TITLE = "ERRORDIALOG_TITLE";
    public static String ERRORDIALOG_OK = "ERRORDIALOG_OK";
    public static String ERRORDIALOG_DETAILS = "ERRORDIALOG_DETAILS";
    
    /**
     * ERROR_DETAILS is contained in MENU_ERROR_DETAILS and BROWSE_MENU_ERROR_DETAILS, so a
     * contains() search for it returns three keys.
     */
    public static String ERROR_WARNING = "ERROR_WARNING";
    public static String ERROR_DETAILS = "ERROR_DETAILS";
    
    /**
     * The SYNC_ keys are declared in the order connect, start, upload, download, finish. CANCELED
     * and FAILED variants exist for CONNECTING and SYNCHRONIZING only. SYNC_CONNECTING is a prefix
     * of both its variants, so only exact comparison isolates it.
     */
    public static String SYNC_CONNECTING = "SYNC_CONNECTING";
    public static String SYNC_CONNECTING_CANCELED = "SYNC_CONNECTING_CANCELED";
    public static String SYNC_CONNECTING_FAILED = "SYNC_CONNECTING_FAILED";
    public static String SYNC_CONNECTED = "SYNC_CONNECTED";
    public static String SYNC_STARTING = "SYNC_STARTING";
    public static String SYNC_STARTED = "SYNC_STARTED";
    public static String SYNC_UPLOADING = "SYNC_UPLOADING";
    /**
     * Upload and download each have three keys: a plain ING form, an _X_PERCENT_COMPLETE form and
     * a past-tense form. The percentage forms share the ING form as a prefix.
     */
    public static String SYNC_UPLOADING_X_PERCENT_COMPLETE = "SYNC_UPLOADING_X_PERCENT_COMPLETE";
    public static String SYNC_UPLOADED = "SYNC_UPLOADED";
    public static String SYNC_DOWNLOADING = "SYNC_DOWNLOADING";
    public static String SYNC_DOWNLOADING_X_PERCENT_COMPLETE = "SYNC_DOWNLOADING_X_PERCENT_COMPLETE";
    public static String SYNC_DOWNLOADED = "SYNC_DOWNLOADED";
    public static String SYNC_SYNCHRONIZING_CANCELED = "SYNC_SYNCHRONIZING_CANCELED";
    public static String SYNC_SYNCHRONIZING_FAILED = "SYNC_SYNCHRONIZING_FAILED";
    public static String SYNC_SYNCHRONIZED = "SYNC_SYNCHRONIZED";
    /**
     * The user-action keys SYNC_STARTED_BY_USER and SYNC_STARTED_EXPLANATION share SYNC_STARTED
     * with plain SYNC_STARTED. A startsWith("SYNC_STARTED") test matches all three.
     */
    public static String SYNC_STARTED_BY_USER = "SYNC_STARTED_BY_USER";
    public static String SYNC_STOPPED_BY_USER = "SYNC_STOPPED_BY_USER";
    /**
     * SYNC_REBUILDING_INBOX is the one SYNC_ key that names the inbox. A filter on keys ending in
     * _INBOX would include it along with MENU_REFRESH_INBOX and others.
     */
    public static String SYNC_REBUILDING_INBOX = "SYNC_REBUILDING_INBOX";
    public static String SYNC_STARTED_EXPLANATION = "SYNC_STARTED_EXPLANATION";

    /**
     * The FINDDIALOG_ keys are distinct from MENU_FIND and MENU_FINDNEXT. FINDDIALOG_FIND is a
     * prefix of FINDDIALOG_FINDWHAT, so those two need exact matching.
     */
    public static String FINDDIALOG_TITLE = "FINDDIALOG_TITLE";
    public static String FINDDIALOG_FIND = "FINDDIALOG_FIND";
    public static String FINDDIALOG_CANCEL = "FINDDIALOG_CANCEL";
    public static String FINDDIALOG_NOMATCH = "FINDDIALOG_NOMATCH";
    public static String FINDDIALOG_FINDWHAT = "FINDDIALOG_FINDWHAT";
    
    /**
     * CRPDIALOG_YES and CRPDIALOG_NO are two of several yes/no pairs, alongside MENU_YES/MENU_NO
     * and SECURITY_CODE_YES/SECURITY_CODE_NO. Each pair is independent text.
     */
    public static String CRPDIALOG_YES = "CRPDIALOG_YES";
    public static String CRPDIALOG_NO = "CRPDIALOG_NO";
    
    /**
     * The SEARCH_ prefix is shared with SEARCH_1, SEARCH_2 and SEARCH_BUTTON from the action sets
     * near the top. A prefix filter on SEARCH_ returns both groups together.
     */
    public static String SEARCH_TITLE = "SEARCH_TITLE";
    /**
     * SEARCH_SEARCH repeats its prefix, just as MENU_MENU does. It is a prefix of
     * SEARCH_SEARCHING, so startsWith cannot separate the two.
     */
    public static String SEARCH_SEARCH = "SEARCH_SEARCH";
    public static String SEARCH_EDIT_TERM = "SEARCH_EDIT_TERM";
    public static String SEARCH_TERM = "SEARCH_TERM";
    public static String SEARCH_NEW = "SEARCH_NEW";
    public static String SEARCH_SEARCHING = "SEARCH_SEARCHING";
    /**
     * SEARCH_ENTER_A_SEARCH_TERM is a prefix of SEARCH_ENTER_A_SEARCH_TERM2. The trailing 2
     * follows with no underscore, unlike the _2 keys elsewhere, so a test for the _2 form misses
     * it.
     */
    public static String SEARCH_ENTER_A_SEARCH_TERM = "SEARCH_ENTER_A_SEARCH_TERM";
    public static String SEARCH_ENTER_A_SEARCH_TERM2 = "SEARCH_ENTER_A_SEARCH_TERM2";
    public static String SEARCH_NOREPORTSFOUND = "SEARCH_NOREPORTSFOUND";
    /**
     * SEARCH_MENU_RUN_REPORT is one of the four run-report menu keys. SEARCH_SOURCE_PATH parallels
     * RP_SOURCE_PATH, declared far below, but the two share no prefix.
     */
    public static String SEARCH_MENU_RUN_REPORT = "SEARCH_MENU_RUN_REPORT";
    public static String SEARCH_SOURCE_PATH = "SEARCH_SOURCE_PATH";
    
    /**
     * The ZOOMGOTO_ keys are independent of the MENU_ZOOM_ and OPTIONS_ zoom keys.
     * ZOOMGOTO_ZOOM_N_PERCENT and OPTIONS_ZOOM_N_PERCENT end alike but are two lookups.
     */
    public static String ZOOMGOTO_FIT_TO_WIDTH = "ZOOMGOTO_FIT_TO_WIDTH";
    public static String ZOOMGOTO_FIT_TO_PAGE = "ZOOMGOTO_FIT_TO_PAGE";
    public static String ZOOMGOTO_ZOOM_N_PERCENT = "ZOOMGOTO_ZOOM_N_PERCENT";
    public static String ZOOMGOTO_CHOICE_ZOOM = "ZOOMGOTO_CHOICE_ZOOM";
    public static String ZOOMGOTO_SELECT_ZOOM = "ZOOMGOTO_SELECT_ZOOM";
    
    /**
     * The DETAILS_ block runs through DETAILS_RENDER_SOURCE_PROMPTED. DETAILS_SIZE is a prefix of
     * each size-unit key and of DETAILS_SIZE_DECIMAL, so it needs exact matching.
     */
    public static String DETAILS_TITLE = "DETAILS_TITLE";
    public static String DETAILS_REPORT_PATH = "DETAILS_REPORT_PATH";
    public static String DETAILS_REPORT_URL = "DETAILS_REPORT_URL";
    public static String DETAILS_PARAMETERS = "DETAILS_PARAMETERS";
    public static String DETAILS_RUN_TIME = "DETAILS_RUN_TIME";
    public static String DETAILS_SIZE = "DETAILS_SIZE";
    /**
     * The size-unit keys run BYTES, KB, MB, GB, with DECIMAL alongside. No thresholds or divisors
     * are stored here. The choice of unit for, say, 1,572,864 bytes (1.5 MB at 1024 per step) is
     * made by whichever code reads these keys.
     */
    public static String DETAILS_SIZE_BYTES = "DETAILS_SIZE_BYTES";
    public static String DETAILS_SIZE_KB = "DETAILS_SIZE_KB";
    public static String DETAILS_SIZE_MB = "DETAILS_SIZE_MB";
    public static String DETAILS_SIZE_GB = "DETAILS_SIZE_GB";    
    public static String DETAILS_SIZE_DECIMAL = "DETAILS_SIZE_DECIMAL";
    /**
     * DETAILS_MENU_RUN_REPORT and DETAILS_MENU_COPY_REPORT_URL are the only DETAILS_MENU_ keys. A
     * filter on that prefix returns exactly these two.
     */
    public static String DETAILS_MENU_RUN_REPORT = "DETAILS_MENU_RUN_REPORT";
	public static String DETAILS_MENU_COPY_REPORT_URL = "DETAILS_MENU_COPY_REPORT_URL";
    /**
     * DETAILS_RENDER_SOURCE is followed by four variants: ADHOC, SCHEDULED, DRILLTHROUGH and
     * PROMPTED. The WEB_REPORTSOURCE_ keys declared later cover only SCHEDULED and PROMPTED, so
     * the two sets do not line up one to one.
     */
    public static String DETAILS_RENDER_SOURCE = "DETAILS_RENDER_SOURCE";
    public static String DETAILS_RENDER_SOURCE_ADHOC = "DETAILS_RENDER_SOURCE_ADHOC";
	public static String DETAILS_RENDER_SOURCE_SCHEDULED = "DETAILS_RENDER_SOURCE_SCHEDULED";
	public static String DETAILS_RENDER_SOURCE_DRILLTHROUGH = "DETAILS_RENDER_SOURCE_DRILLTHROUGH";
	public static String DETAILS_RENDER_SOURCE_PROMPTED = "DETAILS_RENDER_SOURCE_PROMPTED";
    
    /**
     * The PROMPTS_ keys run to PROMPTS_DESELECT_ALL in several clusters. Many have WEB_PROMPT_
     * counterparts, such as PROMPTS_INSERT and WEB_PROMPT_INSERT, which are separate keys with
     * separate text.
     */
    public static String PROMPTS_SELECT_FROM_FOLLOWING = "PROMPTS_SELECT_FROM_FOLLOWING";
    public static String PROMPTS_EDIT_SELECTED = "PROMPTS_EDIT_SELECTED";
    public static String PROMPTS_FIX = "PROMPTS_FIX";
    public static String PROMPTS_SELECTED = "PROMPTS_SELECTED";
    public static String PROMPTS_CONTAINING = "PROMPTS_CONTAINING";
    public static String PROMPTS_ADD_ALL = "PROMPTS_ADD_ALL";
    public static String PROMPTS_REMOVE_ALL = "PROMPTS_REMOVE_ALL";
    public static String PROMPTS_REMOVE_SELECTED = "PROMPTS_REMOVE_SELECTED";
    /**
     * PROMPTS_BACK is a prefix of PROMPTS_BACKBACK, with no separator between the repeats.
     * startsWith("PROMPTS_BACK") accepts both.
     */
    public static String PROMPTS_BACK = "PROMPTS_BACK";
    public static String PROMPTS_BACKBACK = "PROMPTS_BACKBACK";
    /**
     * PROMPTS_NEXT, PROMPTS_EDIT and PROMPTS_SUBMIT are standalone keys. PROMPTS_EDIT is a prefix
     * of PROMPTS_EDIT_SELECTED, declared above, so a prefix filter on it returns two.
     */
    public static String PROMPTS_NEXT = "PROMPTS_NEXT";
    public static String PROMPTS_EDIT = "PROMPTS_EDIT";
    public static String PROMPTS_SUBMIT = "PROMPTS_SUBMIT";
    public static String PROMPTS_SEARCHSELECT = "PROMPTS_SEARCHSELECT";
    public static String PROMPTS_CHOICES = "PROMPTS_CHOICES";
    public static String PROMPTS_FINISHED = "PROMPTS_FINISHED";
    public static String PROMPTS_RESET = "PROMPTS_RESET";

    /**
     * The SET_TO keys come in two pairs, EARLIEST/LATEST and LOWEST/HIGHEST. The pairing rests on
     * names only; no code here chooses between them.
     */
    public static String PROMPTS_SET_TO_EARLIEST = "PROMPTS_SET_TO_EARLIEST";
    public static String PROMPTS_SET_TO_LATEST = "PROMPTS_SET_TO_LATEST";
    public static String PROMPTS_SET_TO_LOWEST = "PROMPTS_SET_TO_LOWEST";
    public static String PROMPTS_SET_TO_HIGHEST = "PROMPTS_SET_TO_HIGHEST";
    
    /**
     * The data-source sign-on keys parallel the WEB_PROMPT_DATASOURCE, WEB_PROMPT_CONNECTION,
     * WEB_PROMPT_USERNAME and WEB_PROMPT_PASSWORD keys. Here the user field is USERID, not
     * USERNAME, so swapping the prefix does not turn one set into the other.
     */
    public static String PROMPTS_DATASOURCE = "PROMPTS_DATASOURCE";
    public static String PROMPTS_CONNECTION = "PROMPTS_CONNECTION";
    public static String PROMPTS_USERID = "PROMPTS_USERID";
    public static String PROMPTS_PASSWORD = "PROMPTS_PASSWORD";
    /**
     * PROMPTS_SELECTSIGNON is a suffix of PROMPTS_SELECTSIGNONTITLE? No: the shorter key is a
     * prefix of the longer, since TITLE is appended. Exact comparison separates them.
     */
    public static String PROMPTS_SELECTSIGNONTITLE = "PROMPTS_SELECTSIGNONTITLE";
    public static String PROMPTS_SELECTSIGNON = "PROMPTS_SELECTSIGNON";

    /**
     * Five interval units, DAYS through MILLISECONDS, are declared here and again as
     * WEB_PROMPT_INTERVAL_ keys. The same unit under the two prefixes gives two keys.
     */
    public static String PROMPTS_DAYS = "PROMPTS_DAYS";
    public static String PROMPTS_HOURS = "PROMPTS_HOURS";
    public static String PROMPTS_MINUTES = "PROMPTS_MINUTES";
    public static String PROMPTS_SECONDS = "PROMPTS_SECONDS";
    public static String PROMPTS_MILLISECONDS = "PROMPTS_MILLISECONDS";

    /**
     * PROMPTS_SELECT is a prefix of PROMPTS_SELECT_ALL and PROMPTS_SELECT_FROM_FOLLOWING, and
     * PROMPTS_DESELECT of PROMPTS_DESELECT_ALL. Only equals() tells the short keys apart.
     */
    public static String PROMPTS_START = "PROMPTS_START";
    public static String PROMPTS_END = "PROMPTS_END";
    public static String PROMPTS_INSERT = "PROMPTS_INSERT";
    public static String PROMPTS_REMOVE = "PROMPTS_REMOVE";
    public static String PROMPTS_SELECT = "PROMPTS_SELECT";
    public static String PROMPTS_DESELECT = "PROMPTS_DESELECT";
    public static String PROMPTS_SELECT_ALL = "PROMPTS_SELECT_ALL";
    /**
     * The missing space before the equals sign makes no difference to Java; the value is
     * PROMPTS_DESELECT_ALL like any other declaration.
     */
    public static String PROMPTS_DESELECT_ALL= "PROMPTS_DESELECT_ALL";
    
    /**
     * SERVER_WELCOME is a prefix of SERVER_WELCOME_AND_ENTER_URL and SERVER_WELCOME_ENTER_URL, and
     * SERVER_ENTER_URL differs from the second only by WELCOME_. These four need exact matching.
     */
    public static String SERVER_WELCOME_AND_ENTER_URL = "SERVER_WELCOME_AND_ENTER_URL";
    public static String SERVER_WELCOME = "SERVER_WELCOME";
    public static String SERVER_WELCOME_ENTER_URL = "SERVER_WELCOME_ENTER_URL";
    public static String SERVER_ENTER_URL = "SERVER_ENTER_URL";
    /**
     * SERVER_URL, SERVER_CONNECT and SERVER_DETAILS end the SERVER_ block. The error keys
     * SERVER_ERROR and SERVER_ERROR_TITLE also start with SERVER_ but are declared far below.
     */
    public static String SERVER_URL = "SERVER_URL";
    public static String SERVER_CONNECT = "SERVER_CONNECT";
	public static String SERVER_DETAILS = "SERVER_DETAILS";
	
	/**
	 * The GEEKOPTIONS_ prefix is used as it stands. The log-level keys are DEBUG, INFORMATION,
	 * WARNING and ERROR, while the SETTING_ level keys below use INFO, not INFORMATION. A level
	 * name cannot be carried from one set to the other unchanged.
	 */
	public static String GEEKOPTIONS_TITLE = "GEEKOPTIONS_TITLE";
	public static String GEEKOPTIONS_LOG_LEVEL = "GEEKOPTIONS_LOG_LEVEL";
	public static String GEEKOPTIONS_LOG_LEVEL_DEBUG = "GEEKOPTIONS_LOG_LEVEL_DEBUG";
	public static String GEEKOPTIONS_LOG_LEVEL_INFORMATION = "GEEKOPTIONS_LOG_LEVEL_INFORMATION";
	public static String GEEKOPTIONS_LOG_LEVEL_WARNING = "GEEKOPTIONS_LOG_LEVEL_WARNING";
	public static String GEEKOPTIONS_LOG_LEVEL_ERROR = "GEEKOPTIONS_LOG_LEVEL_ERROR";
	/**
	 * There are 24 language keys, plus GEEKOPTIONS_LANGUAGE_AUTODETECT. Removing the 21-character
	 * prefix "GEEKOPTIONS_LANGUAGE_" leaves a code: "GEEKOPTIONS_LANGUAGE_ZH_TW".substring(21)
	 * gives "ZH_TW". ZH_CN and ZH_TW are the only codes with an underscore in them, and AUTODETECT
	 * is not a code at all.
	 */
	public static String GEEKOPTIONS_LANGUAGE = "GEEKOPTIONS_LANGUAGE";
	public static String GEEKOPTIONS_LANGUAGE_AUTODETECT = "GEEKOPTIONS_LANGUAGE_AUTODETECT";
	public static String GEEKOPTIONS_LANGUAGE_EN = "GEEKOPTIONS_LANGUAGE_EN";
	public static String GEEKOPTIONS_LANGUAGE_FR = "GEEKOPTIONS_LANGUAGE_FR";
	public static String GEEKOPTIONS_LANGUAGE_DE = "GEEKOPTIONS_LANGUAGE_DE";
	public static String GEEKOPTIONS_LANGUAGE_JA = "GEEKOPTIONS_LANGUAGE_JA";
	public static String GEEKOPTIONS_LANGUAGE_KO = "GEEKOPTIONS_LANGUAGE_KO";
	public static String GEEKOPTIONS_LANGUAGE_ES = "GEEKOPTIONS_LANGUAGE_ES";
	public static String GEEKOPTIONS_LANGUAGE_FI = "GEEKOPTIONS_LANGUAGE_FI";
	public static String GEEKOPTIONS_LANGUAGE_HR = "GEEKOPTIONS_LANGUAGE_HR";
	public static String GEEKOPTIONS_LANGUAGE_IT = "GEEKOPTIONS_LANGUAGE_IT";
	public static String GEEKOPTIONS_LANGUAGE_NL = "GEEKOPTIONS_LANGUAGE_NL";
	public static String GEEKOPTIONS_LANGUAGE_PT = "GEEKOPTIONS_LANGUAGE_PT";
	public static String GEEKOPTIONS_LANGUAGE_RU = "GEEKOPTIONS_LANGUAGE_RU";
	public static String GEEKOPTIONS_LANGUAGE_SV = "GEEKOPTIONS_LANGUAGE_SV";
	public static String GEEKOPTIONS_LANGUAGE_ZH_CN = "GEEKOPTIONS_LANGUAGE_ZH_CN";
	public static String GEEKOPTIONS_LANGUAGE_ZH_TW = "GEEKOPTIONS_LANGUAGE_ZH_TW";
	public static String GEEKOPTIONS_LANGUAGE_TR = "GEEKOPTIONS_LANGUAGE_TR";
	public static String GEEKOPTIONS_LANGUAGE_RO = "GEEKOPTIONS_LANGUAGE_RO";
	public static String GEEKOPTIONS_LANGUAGE_CS = "GEEKOPTIONS_LANGUAGE_CS";
	public static String GEEKOPTIONS_LANGUAGE_HU = "GEEKOPTIONS_LANGUAGE_HU";
	public static String GEEKOPTIONS_LANGUAGE_PL = "GEEKOPTIONS_LANGUAGE_PL";
	public static String GEEKOPTIONS_LANGUAGE_DA = "GEEKOPTIONS_LANGUAGE_DA";
	public static String GEEKOPTIONS_LANGUAGE_NO = "GEEKOPTIONS_LANGUAGE_NO";
	public static String GEEKOPTIONS_LANGUAGE_TH = "GEEKOPTIONS_LANGUAGE_TH";
	public static String GEEKOPTIONS_LANGUAGE_SK = "GEEKOPTIONS_LANGUAGE_SK";
	/**
	 * GEEKOPTIONS_SYNCHRONIZATION and GEEKOPTIONS_PREFERRED_SYNC_METHOD head the sync options. The
	 * method keys end in NONE and S2, used as they stand.
	 */
	public static String GEEKOPTIONS_SYNCHRONIZATION = "GEEKOPTIONS_SYNCHRONIZATION";
	public static String GEEKOPTIONS_PREFERRED_SYNC_METHOD = "GEEKOPTIONS_PREFERRED_SYNC_METHOD";
	public static String GEEKOPTIONS_SYNC_METHOD_NONE = "GEEKOPTIONS_SYNC_METHOD_NONE";
	public static String GEEKOPTIONS_SYNC_METHOD_S2 = "GEEKOPTIONS_SYNC_METHOD_S2";
	/**
	 * GEEKOPTIONS_SERVER_STATUS_ENABLED is a prefix of GEEKOPTIONS_SERVER_STATUS_ENABLED_STOPPED.
	 * A startsWith test for ENABLED would therefore match the stopped state too.
	 */
	public static String GEEKOPTIONS_SERVER_STATUS = "GEEKOPTIONS_SERVER_STATUS";
	public static String GEEKOPTIONS_SERVER_STATUS_ENABLED = "GEEKOPTIONS_SERVER_STATUS_ENABLED";
	public static String GEEKOPTIONS_SERVER_STATUS_ENABLED_STOPPED = "GEEKOPTIONS_SERVER_STATUS_ENABLED_STOPPED";
	public static String GEEKOPTIONS_SERVER_STATUS_DISABLED = "GEEKOPTIONS_SERVER_STATUS_DISABLED";
	/**
	 * GEEKOPTIONS_SYNC_ID is a prefix of GEEKOPTIONS_SYNC_ID_NOT_LOGGED_ON, so comparisons need
	 * equals().
	 */
	public static String GEEKOPTIONS_SYNC_ID = "GEEKOPTIONS_SYNC_ID";
	public static String GEEKOPTIONS_SYNC_ID_NOT_LOGGED_ON = "GEEKOPTIONS_SYNC_ID_NOT_LOGGED_ON";
	/**
	 * The remaining GEEKOPTIONS_ keys are HTTP_LOG_ADDRESS, RESTART_IS_REQUIRED and WARNING. They
	 * hold key names only; no address or setting value is stored in this class.
	 */
	public static String GEEKOPTIONS_HTTP_LOG_ADDRESS = "GEEKOPTIONS_HTTP_LOG_ADDRESS";
	public static String GEEKOPTIONS_RESTART_IS_REQUIRED = "GEEKOPTIONS_RESTART_IS_REQUIRED";
	public static String GEEKOPTIONS_WARNING = "GEEKOPTIONS_WARNING";
		
    /**
     * DTH_OPEN_EXISTING_REPORT is a prefix of DTH_OPEN_EXISTING_REPORT_2, so exact matching is
     * needed.
     */
    public static String DTH_OPEN_EXISTING_REPORT = "DTH_OPEN_EXISTING_REPORT";
    public static String DTH_OPEN_EXISTING_REPORT_2 = "DTH_OPEN_EXISTING_REPORT_2";

    /**
     * HELP_TITLE opens the HELP_ keys. HELP_NAVIGATE_INTRO and HELP_OTHER_INTRO each start a run
     * whose key text ends in a digit or a letter.
     */
    public static String HELP_TITLE = "HELP_TITLE";
    public static String HELP_NAVIGATE_INTRO = "HELP_NAVIGATE_INTRO";
    /**
     * The HELP_NAVIGATE_ keys are declared in the order 1, 9, 2, 8, 4, 6. Static fields initialize
     * in textual order, but each reads only its own literal, so reordering them changes no value
     * or lookup.
     */
    public static String HELP_NAVIGATE_1 = "HELP_NAVIGATE_1";
    public static String HELP_NAVIGATE_9 = "HELP_NAVIGATE_9";
    public static String HELP_NAVIGATE_2 = "HELP_NAVIGATE_2";
    public static String HELP_NAVIGATE_8 = "HELP_NAVIGATE_8";
    public static String HELP_NAVIGATE_4 = "HELP_NAVIGATE_4";
    public static String HELP_NAVIGATE_6 = "HELP_NAVIGATE_6";
    public static String HELP_OTHER_INTRO = "HELP_OTHER_INTRO";
    /**
     * The HELP_OTHER_ keys end in ENTER, Q, A, Z, P and 5. These suffixes are key text only, and
     * this class attaches no key or action to them.
     */
    public static String HELP_OTHER_ENTER = "HELP_OTHER_ENTER";
    public static String HELP_OTHER_Q = "HELP_OTHER_Q";
    public static String HELP_OTHER_A = "HELP_OTHER_A";
    public static String HELP_OTHER_Z = "HELP_OTHER_Z";
    public static String HELP_OTHER_P = "HELP_OTHER_P";
    public static String HELP_OTHER_5 = "HELP_OTHER_5";
    
    /**
     * DEMO_EXCEPTION_DETAILS and MENU_EXIT_DEMO_INBOX are the only keys in this small block. The
     * second pairs by name with MENU_OPEN_DEMO_INBOX near the top.
     */
    public static String DEMO_EXCEPTION_DETAILS = "DEMO_EXCEPTION_DETAILS";
    public static String MENU_EXIT_DEMO_INBOX = "MENU_EXIT_DEMO_INBOX";
    
    /**
     * The CALLDIALOG_ keys are separate from MENU_CALL. CALLDIALOG_CALL and CALLDIALOG_CANCEL
     * share no prefix beyond CALLDIALOG_C.
     */
    public static String CALLDIALOG_TITLE = "CALLDIALOG_TITLE";
    public static String CALLDIALOG_CALL = "CALLDIALOG_CALL";
    public static String CALLDIALOG_CANCEL = "CALLDIALOG_CANCEL";
    public static String CALLDIALOG_PHONE_NUMBER = "CALLDIALOG_PHONE_NUMBER";
    
    /**
     * CONFIGTEST_LABEL and CONFIGTEST_DESC are a label and description pair. The description
     * ending here is _DESC, which also differs from the _DESCR ending used by some SETTING_ keys.
     */
    public static String CONFIGTEST_LABEL = "CONFIGTEST_LABEL";
    public static String CONFIGTEST_DESC = "CONFIGTEST_DESC";
    
    /**
     * The WEB_ keys run through WEB_PLEASESELECTDRILLTARGETS, mixing viewer, menu, prompt and date
     * keys. Many repeat tails found under other prefixes, such as WEB_OK, WEB_CLOSE and
     * WEB_CANCEL, and each is separate text.
     */
    public static String WEB_VIEWERFOCUSON = "WEB_VIEWERFOCUSON";
    public static String WEB_VIEWERHIDE = "WEB_VIEWERHIDE";
    public static String WEB_VIEWERUNHIDE = "WEB_VIEWERUNHIDE";
    public static String WEB_ADDTOWELCOME = "WEB_ADDTOWELCOME";
    public static String WEB_ADDTOFAVOURITES = "WEB_ADDTOFAVOURITES";
    /**
     * WEB_APPNAME, WEB_MYMOBILE_TITLE, WEB_BROWSE_TITLE and WEB_SEARCH_TITLE differ from
     * BROWSE_TITLE and SEARCH_TITLE only by the WEB_ prefix, yet each is its own key.
     */
    public static String WEB_APPNAME = "WEB_APPNAME";
    public static String WEB_MYMOBILE_TITLE = "WEB_MYMOBILE_TITLE";
    public static String WEB_BROWSE_TITLE = "WEB_BROWSE_TITLE";
    public static String WEB_SEARCH_TITLE = "WEB_SEARCH_TITLE";
    public static String WEB_RECENTLYRUN = "WEB_RECENTLYRUN";
    public static String WEB_DASHBOARD = "WEB_DASHBOARD";
    public static String WEB_EDIT = "WEB_EDIT";
    public static String WEB_CLOSE = "WEB_CLOSE";
    public static String WEB_CANCEL = "WEB_CANCEL";
    public static String WEB_REMOVE = "WEB_REMOVE";
    /**
     * WEB_ABOUT is a prefix of WEB_ABOUT_VERSION, WEB_ABOUT_BUILD and WEB_ABOUT_NO_SERVER, which
     * is declared further down. A prefix filter on WEB_ABOUT returns all four.
     */
    public static String WEB_ABOUT = "WEB_ABOUT";
    public static String WEB_ABOUT_VERSION = "WEB_ABOUT_VERSION";
    public static String WEB_ABOUT_BUILD = "WEB_ABOUT_BUILD";
    public static String WEB_OK = "WEB_OK";
    /**
     * WEB_LOGON and WEB_LOGOFF differ from MENU_LOG_ON and MENU_LOG_OFF by more than the prefix,
     * since the WEB_ forms have no underscore inside the word.
     */
    public static String WEB_LOGON = "WEB_LOGON";
    public static String WEB_LOGOFF = "WEB_LOGOFF";
    public static String WEB_NOREPORTS1 = "WEB_NOREPORTS1";
    
    /**
     * The two WEB_REPORTSOURCE_ keys correspond to two of the four DETAILS_RENDER_SOURCE_
     * variants. WEB_REFRESHREPORT, WEB_OPENINGREPORT and WEB_RUNNINGREPORT follow without
     * separators between words.
     */
    public static String WEB_REPORTSOURCE_SCHEDULED = "WEB_REPORTSOURCE_SCHEDULED";
    public static String WEB_REPORTSOURCE_PROMPTED = "WEB_REPORTSOURCE_PROMPTED";
	public static String WEB_REFRESHREPORT = "WEB_REFRESHREPORT";
	public static String WEB_OPENINGREPORT = "WEB_OPENINGREPORT";
	public static String WEB_RUNNINGREPORT = "WEB_RUNNINGREPORT";
	public static String WEB_RUNBACKGROUND = "WEB_RUNBACKGROUND";
	/**
	 * The value repeats the field name letter for letter, as REPORITLE. Any table that holds this
	 * key must use the same spelling for the lookup to succeed.
	 */
	public static String WEB_REPORTITLE_LASTRUN = "WEB_REPORTITLE_LASTRUN";
	public static String WEB_FAVOURITES = "WEB_FAVOURITES";


	// Prompt PageGenerator
	public static String WEB_PROMPT_LESSTHANOREQUAL = "WEB_PROMPT_LESSTHANOREQUAL";
	/**
	 * The comparison keys LESSTHANOREQUAL, GREATERTHANOREQUAL, ONORAFTER and ONORBEFORE come
	 * first, then BETWEEN, FROM and TO. All share WEB_PROMPT_, which also begins the sign-on,
	 * button and interval keys below.
	 */
	public static String WEB_PROMPT_GREATERTHANOREQUAL = "WEB_PROMPT_GREATERTHANOREQUAL";
	public static String WEB_PROMPT_ONORAFTER = "WEB_PROMPT_ONORAFTER";
	public static String WEB_PROMPT_ONORBEFORE = "WEB_PROMPT_ONORBEFORE";
	public static String WEB_PROMPT_BETWEEN = "WEB_PROMPT_BETWEEN";
	public static String WEB_PROMPT_FROM = "WEB_PROMPT_FROM";
	public static String WEB_PROMPT_TO = "WEB_PROMPT_TO";
    /**
     * WEB_PROMPT_SELECT_ALL and WEB_PROMPT_DESELECT_ALL parallel PROMPTS_SELECT_ALL and
     * PROMPTS_DESELECT_ALL. The WEB_ set has no plain SELECT or DESELECT key.
     */
    public static String WEB_PROMPT_INSERT = "WEB_PROMPT_INSERT";
    public static String WEB_PROMPT_REMOVE = "WEB_PROMPT_REMOVE";
    public static String WEB_PROMPT_SELECT_ALL = "WEB_PROMPT_SELECT_ALL";
    public static String WEB_PROMPT_DESELECT_ALL = "WEB_PROMPT_DESELECT_ALL";
    public static String WEB_PROMPT_SEARCH = "WEB_PROMPT_SEARCH";
    public static String WEB_PROMPT_CHOICE = "WEB_PROMPT_CHOICE";
    public static String WEB_PROMPT_KEYWORDS = "WEB_PROMPT_KEYWORDS";
    
    /**
     * The WEB_PROMPT_ sign-on keys include SELECTSIGNONMSG and SELECTSIGNON. The shorter one is a
     * prefix of the longer, so comparisons must be exact.
     */
    public static String WEB_PROMPT_USERNAME = "WEB_PROMPT_USERNAME";
    public static String WEB_PROMPT_PASSWORD = "WEB_PROMPT_PASSWORD";
    public static String WEB_PROMPT_DATASOURCE = "WEB_PROMPT_DATASOURCE";
    public static String WEB_PROMPT_CONNECTION = "WEB_PROMPT_CONNECTION";
    public static String WEB_PROMPT_SELECTSIGNONMSG = "WEB_PROMPT_SELECTSIGNONMSG";
    public static String WEB_PROMPT_SELECTSIGNON = "WEB_PROMPT_SELECTSIGNON";
    public static String WEB_PROMPT_CONNECTFAILED = "WEB_PROMPT_CONNECTFAILED";
    /**
     * The WEB_PROMPT_BUTTONS_ keys name CANCEL, BACK, FORWARD, FINISH, REPROMPT and RESET. They
     * differ in wording from PROMPTS_BACK, PROMPTS_NEXT and PROMPTS_RESET, so no rule maps one set
     * onto the other.
     */
    public static String WEB_PROMPT_BUTTONS_CANCEL = "WEB_PROMPT_BUTTONS_CANCEL";
    public static String WEB_PROMPT_BUTTONS_BACK = "WEB_PROMPT_BUTTONS_BACK";
    public static String WEB_PROMPT_BUTTONS_FORWARD = "WEB_PROMPT_BUTTONS_FORWARD";
    public static String WEB_PROMPT_BUTTONS_FINISH = "WEB_PROMPT_BUTTONS_FINISH";
    public static String WEB_PROMPT_BUTTONS_REPROMPT = "WEB_PROMPT_BUTTONS_REPROMPT";
    public static String WEB_PROMPT_BUTTONS_RESET = "WEB_PROMPT_BUTTONS_RESET";
    /**
     * The WEB_PROMPT_INTERVAL_ keys repeat the five PROMPTS_ interval units under their own
     * prefix. Adding a unit to one set does not add it to the other.
     */
    public static String WEB_PROMPT_INTERVAL_DAYS = "WEB_PROMPT_INTERVAL_DAYS";
    public static String WEB_PROMPT_INTERVAL_HOURS = "WEB_PROMPT_INTERVAL_HOURS";
    public static String WEB_PROMPT_INTERVAL_MINUTES = "WEB_PROMPT_INTERVAL_MINUTES";
    public static String WEB_PROMPT_INTERVAL_SECONDS = "WEB_PROMPT_INTERVAL_SECONDS";
    public static String WEB_PROMPT_INTERVAL_MILLISECONDS = "WEB_PROMPT_INTERVAL_MILLISECONDS";
    

    /**
     * WEB_PROMPT_LOGOFF shares its tail with WEB_LOGOFF but is a separate key.
     */
    public static String WEB_PROMPT_LOGOFF = "WEB_PROMPT_LOGOFF";
    
    /**
     * WEB_CHECKING_FOR_PROMPTS and CHECKING_PROMPTS_TEXT, declared lower down, differ in more than
     * prefix. One cannot be reached from the other by adding or removing WEB_.
     */
    public static String WEB_CHECKING_FOR_PROMPTS = "WEB_CHECKING_FOR_PROMPTS";
    
    /**
     * WEB_VERSION is unrelated by text to WEB_ABOUT_VERSION, SETTING_VERSION and ABOUT_VERSION.
     * Each is its own lookup.
     */
    public static String WEB_VERSION = "WEB_VERSION";
    public static String WEB_NOITEMSFOUND = "WEB_NOITEMSFOUND";
    public static String WEB_SORRYTHEFOLLOWINGERROR = "WEB_SORRYTHEFOLLOWINGERROR";
    public static String WEB_LOADINGMOBILE = "WEB_LOADINGMOBILE";
    /**
     * WEB_LOADING is a prefix of WEB_LOADINGMOBILE, so a startsWith check on it returns both.
     */
    public static String WEB_LOADING = "WEB_LOADING";    
    /**
     * WEB_DRILLUP, WEB_DRILLDOWN and WEB_DRILLTHROUGH join the words without an underscore, unlike
     * DRILL_UP_1 or MENU_DRILL_UP. A search for DRILL_UP does not find WEB_DRILLUP.
     */
    public static String WEB_DRILLUP = "WEB_DRILLUP";
    public static String WEB_DRILLDOWN = "WEB_DRILLDOWN";    
    public static String WEB_DRILLTHROUGH = "WEB_DRILLTHROUGH";
    public static String WEB_PAGE = "WEB_PAGE";
    
    /**
     * WEB_MORE differs from BUTTON_MORE, declared below, only in prefix. WEB_PAGE likewise differs
     * from MENU_PAGE.
     */
    public static String WEB_MORE = "WEB_MORE";
    
    /**
     * The no-favourites key exists under three prefixes: WEB_NO_FAVOURITES, INBOX_NO_FAVOURITES
     * and EUI_NO_FAVOURITES. The no-welcome key exists under two: WEB_NO_WELCOME and
     * EUI_NO_WELCOME. Each is independent text.
     */
    public static String WEB_ABOUT_NO_SERVER = "WEB_ABOUT_NO_SERVER";
    public static String WEB_NO_FAVOURITES = "WEB_NO_FAVOURITES";
    public static String WEB_NO_WELCOME = "WEB_NO_WELCOME";
    
    
    /**
     * WEB_VALIDATE_ERROR and WEB_VALIDATE_WARNING are followed by six rule keys. The two
     * ACCEPTABLE keys and the AFTER_ONLY/BEFORE_ONLY keys form two pairs by name only.
     */
    public static String WEB_VALIDATE_ERROR = "WEB_VALIDATE_ERROR";
    public static String WEB_VALIDATE_WARNING = "WEB_VALIDATE_WARNING";
    /**
     * The doubled space before the equals sign has no effect; the value is WEB_VALIDATE_REQUIRED.
     */
    public static String WEB_VALIDATE_REQUIRED  = "WEB_VALIDATE_REQUIRED";
    public static String WEB_VALIDATE_NUMERIC = "WEB_VALIDATE_NUMERIC";
    public static String WEB_VALIDATE_AFTER_ONLY  = "WEB_VALIDATE_AFTER_ONLY";
    public static String WEB_VALIDATE_BEFORE_ONLY = "WEB_VALIDATE_BEFORE_ONLY";
    public static String WEB_VALIDATE_EARLIEST_ACCEPTABLE = "WEB_VALIDATE_EARLIEST_ACCEPTABLE";
    public static String WEB_VALIDATE_LATEST_ACCEPTABLE = "WEB_VALIDATE_LATEST_ACCEPTABLE";
    /**
     * Day names have three gregorian keys (SHORT, MED and plain), while month names have two
     * (SHORT and plain). Code that expects a medium form for both would find
     * WEB_GREGORIAN_MONTHS_MED absent from this class.
     */
    public static String WEB_GREGORIAN_DAYS_SHORT = "WEB_GREGORIAN_DAYS_SHORT";
    public static String WEB_GREGORIAN_DAYS_MED = "WEB_GREGORIAN_DAYS_MED";
    public static String WEB_GREGORIAN_DAYS = "WEB_GREGORIAN_DAYS";
    public static String WEB_GREGORIAN_MONTHS_SHORT = "WEB_GREGORIAN_MONTHS_SHORT";
    public static String WEB_GREGORIAN_MONTHS = "WEB_GREGORIAN_MONTHS";
    /**
     * Seven unit keys, YEAR through MSECOND, each have a _SHORT twin declared just below. WEB_YEAR
     * is a prefix of WEB_YEAR_SHORT, so these twins need exact matching.
     */
    public static String WEB_YEAR = "WEB_YEAR";
    public static String WEB_MONTH = "WEB_MONTH";
    public static String WEB_DAY = "WEB_DAY";
    public static String WEB_HOUR = "WEB_HOUR";
    public static String WEB_MINUTE = "WEB_MINUTE";
    public static String WEB_SECOND = "WEB_SECOND";
    public static String WEB_MSECOND = "WEB_MSECOND";
    public static String WEB_YEAR_SHORT = "WEB_YEAR_SHORT";
    public static String WEB_MONTH_SHORT = "WEB_MONTH_SHORT";
    public static String WEB_DAY_SHORT = "WEB_DAY_SHORT";
    public static String WEB_HOUR_SHORT = "WEB_HOUR_SHORT";
    public static String WEB_MINUTE_SHORT = "WEB_MINUTE_SHORT";
    public static String WEB_SECOND_SHORT = "WEB_SECOND_SHORT";
    public static String WEB_MSECOND_SHORT = "WEB_MSECOND_SHORT";
    
    /**
     * Seven AGO keys are followed by seven UNTIL keys. Singular and plural have their own keys
     * here, for example WEB_DATE_MINUTEAGO and WEB_DATE_MINUTESAGO, whereas the RINFO_ set has no
     * separate one-minute key.
     */
    public static String WEB_DATE_LESSTHANMINUTEAGO = "WEB_DATE_LESSTHANMINUTEAGO";
    public static String WEB_DATE_MINUTEAGO = "WEB_DATE_MINUTEAGO";
    public static String WEB_DATE_MINUTESAGO = "WEB_DATE_MINUTESAGO";
    public static String WEB_DATE_HOURAGO = "WEB_DATE_HOURAGO";
    public static String WEB_DATE_HOURSAGO = "WEB_DATE_HOURSAGO";
    /**
     * WEB_DATE_DAYAGO is not a prefix of WEB_DATE_DAYSAGO, because the S comes before AGO.
     * startsWith tests therefore keep singular and plural apart in this set.
     */
    public static String WEB_DATE_DAYAGO = "WEB_DATE_DAYAGO";
    public static String WEB_DATE_DAYSAGO = "WEB_DATE_DAYSAGO";
    public static String WEB_DATE_LESSTHANMINUTEUNTIL = "WEB_DATE_LESSTHANMINUTEUNTIL";
    public static String WEB_DATE_MINUTEUNTIL = "WEB_DATE_MINUTEUNTIL";
    public static String WEB_DATE_MINUTESUNTIL = "WEB_DATE_MINUTESUNTIL";
    public static String WEB_DATE_HOURUNTIL = "WEB_DATE_HOURUNTIL";
    public static String WEB_DATE_HOURSUNTIL = "WEB_DATE_HOURSUNTIL";
    public static String WEB_DATE_DAYUNTIL = "WEB_DATE_DAYUNTIL";
    public static String WEB_DATE_DAYSUNTIL = "WEB_DATE_DAYSUNTIL";


    /**
     * WEB_PROMPT_AM and WEB_PROMPT_PM are the only two-letter tails under WEB_PROMPT_.
     */
    public static String WEB_PROMPT_AM = "WEB_PROMPT_AM";
    public static String WEB_PROMPT_PM = "WEB_PROMPT_PM";
    
    /**
     * WEB_CONNECTING and WEB_CONNECT are declared in that order, and WEB_CONNECT is a prefix of
     * WEB_CONNECTING. Only equals() separates them.
     */
    public static String WEB_CONNECTING = "WEB_CONNECTING";
    public static String WEB_CONNECT = "WEB_CONNECT";
    public static String WEB_ENTER_KEYWORDS = "WEB_ENTER_KEYWORDS";    
    
    /**
     * WEB_REFRESHING is not a prefix of WEB_REFRESHREPORT, since the letters diverge after
     * REFRESH, but both contain REFRESH.
     */
    public static String WEB_REFRESHING = "WEB_REFRESHING";
	public static String WEB_PLEASESELECTDRILLTARGETS = "WEB_PLEASESELECTDRILLTARGETS";
	
	/**
	 * EUI_NO_RENDERS, EUI_NO_WELCOME and EUI_NO_FAVOURITES form the EUI_ group. They are
	 * independent of the INBOX_ and WEB_ empty-state keys that end alike.
	 */
	public static String EUI_NO_RENDERS = "EUI_NO_RENDERS";
	public static String EUI_NO_WELCOME = "EUI_NO_WELCOME";
	public static String EUI_NO_FAVOURITES = "EUI_NO_FAVOURITES";
	
	// iOS
	public static String IOS_001 = "IOS_001";
    /**
     * The IOS_ keys are numbered 001 to 012 and carry no meaning in their text. The extra spaces
     * in some declarations are ignored by the compiler; for example, the value for IOS_004 is
     * exactly "IOS_004".
     */
    public static String IOS_002 = "IOS_002";
    public static String IOS_003 = "IOS_003";
    public static String  IOS_004  = "IOS_004";
    public static String IOS_005 = "IOS_005";
    public static String  IOS_006  = "IOS_006";
    public static String  IOS_007  = "IOS_007";
    public static String IOS_008  = "IOS_008";
    public static String IOS_009  = "IOS_009";
    public static String IOS_010  = "IOS_010";
    public static String  IOS_011  = "IOS_011";
    public static String  IOS_012  = "IOS_012";
	
	
	// Report Package Builder    
    public static String RPB_001 = "RPB_001";
    /**
     * The RPB_ keys are numbered from 001 to 007 with zero padding. Their text is all this class
     * records about them.
     */
    public static String RPB_002 = "RPB_002";
    public static String RPB_003 = "RPB_003";
    public static String RPB_004 = "RPB_004";
    public static String RPB_005 = "RPB_005";
    public static String RPB_006 = "RPB_006";
    public static String RPB_007 = "RPB_007";

    // Android
    public static String ADR_001 = "ADR_001";
    /**
     * The ADR_ keys are numbered from 001 to 007. They use the same three-digit padding as RPB_
     * and IOS_, so sorting their text gives numeric order.
     */
    public static String ADR_002 = "ADR_002";
    public static String ADR_003 = "ADR_003";
    public static String ADR_004 = "ADR_004";
    public static String ADR_005 = "ADR_005";
    public static String ADR_006 = "ADR_006";
    public static String ADR_007 = "ADR_007";
    
    /**
     * ABOUT is a prefix of every ABOUT_ key, so a startsWith("ABOUT") test matches ABOUT_TITLE and
     * the rest. The bare key needs equals().
     */
    public static String ABOUT = "ABOUT";
    /**
     * Every GEN_ key has three digits, which makes text order match numeric order: "GEN_010" sorts
     * before "GEN_100". Without padding, "GEN_10" would sort before "GEN_9". Zero padding is part
     * of the key, so GEN_9 and GEN_009 would be two different keys.
     */
    public static String GEN_001 = "GEN_001";
    public static String GEN_002 = "GEN_002";
    public static String GEN_003 = "GEN_003";
    public static String GEN_004 = "GEN_004";
    public static String GEN_005 = "GEN_005";
    public static String GEN_009 = "GEN_009";
    public static String GEN_010 = "GEN_010";
    public static String GEN_011 = "GEN_011";
    public static String GEN_012 = "GEN_012";
    public static String GEN_013 = "GEN_013";
    public static String GEN_014 = "GEN_014";
    public static String GEN_015 = "GEN_015";
    public static String GEN_016 = "GEN_016";
    public static String GEN_017 = "GEN_017";
    public static String GEN_018 = "GEN_018";
    public static String GEN_019 = "GEN_019";
    public static String GEN_020 = "GEN_020";
    public static String GEN_021 = "GEN_021";
    public static String GEN_022 = "GEN_022";
    public static String GEN_023 = "GEN_023";
    public static String GEN_024 = "GEN_024";
    public static String GEN_025 = "GEN_025";
    public static String GEN_026 = "GEN_026";
    public static String GEN_027 = "GEN_027";
    public static String GEN_028 = "GEN_028";
    public static String GEN_029 = "GEN_029";
    public static String GEN_030 = "GEN_030";
    public static String GEN_031 = "GEN_031";
    public static String GEN_032 = "GEN_032";
    public static String GEN_033 = "GEN_033";
    public static String GEN_034 = "GEN_034";
    public static String GEN_035 = "GEN_035";
    public static String GEN_036 = "GEN_036";
    public static String GEN_037 = "GEN_037";
    public static String GEN_038 = "GEN_038";
    public static String GEN_039 = "GEN_039";
    public static String GEN_040 = "GEN_040";
    public static String GEN_041 = "GEN_041";
    public static String GEN_042 = "GEN_042";
    public static String GEN_043 = "GEN_043";
    public static String GEN_044 = "GEN_044";
    public static String GEN_045 = "GEN_045";
    public static String GEN_046 = "GEN_046";
    public static String GEN_047 = "GEN_047";
    public static String GEN_048 = "GEN_048";
    public static String GEN_049 = "GEN_049";
    public static String GEN_050 = "GEN_050";
    public static String GEN_051 = "GEN_051";
    public static String GEN_052 = "GEN_052";
    public static String GEN_053 = "GEN_053";
    public static String GEN_054 = "GEN_054";
    public static String GEN_055 = "GEN_055";
    public static String GEN_056 = "GEN_056";
    public static String GEN_057 = "GEN_057";
    public static String GEN_058 = "GEN_058";
    public static String GEN_059 = "GEN_059";
    public static String GEN_060 = "GEN_060";
    public static String GEN_062 = "GEN_062";
    public static String GEN_063 = "GEN_063";
    public static String GEN_064 = "GEN_064";
    public static String GEN_065 = "GEN_065";
    public static String GEN_066 = "GEN_066";
    public static String GEN_067 = "GEN_067";
    public static String GEN_068 = "GEN_068";
    public static String GEN_069 = "GEN_069";
    public static String GEN_070 = "GEN_070";
    public static String GEN_071 = "GEN_071";
    public static String GEN_072 = "GEN_072";
    public static String GEN_073 = "GEN_073";
    public static String GEN_074 = "GEN_074";
    public static String GEN_075 = "GEN_075";
    public static String GEN_076 = "GEN_076";
    public static String GEN_077 = "GEN_077";
    public static String GEN_078 = "GEN_078";
    public static String GEN_079 = "GEN_079";
    public static String GEN_080 = "GEN_080";
    public static String GEN_081 = "GEN_081";
    public static String GEN_082 = "GEN_082";
    public static String GEN_083 = "GEN_083";
    public static String GEN_084 = "GEN_084";
    public static String GEN_085 = "GEN_085";
    public static String GEN_086 = "GEN_086";
    public static String GEN_087 = "GEN_087";
    public static String GEN_088 = "GEN_088";
    public static String GEN_089 = "GEN_089";
    public static String GEN_090 = "GEN_090";
    public static String GEN_091 = "GEN_091";
    public static String GEN_092 = "GEN_092";
    public static String GEN_093 = "GEN_093";
    public static String GEN_094 = "GEN_094";
    public static String GEN_095 = "GEN_095";
    public static String GEN_096 = "GEN_096";
    public static String GEN_097 = "GEN_097";
    public static String GEN_098 = "GEN_098";
    public static String GEN_099 = "GEN_099";
    public static String GEN_100 = "GEN_100";
    public static String GEN_101 = "GEN_101";
    public static String GEN_102 = "GEN_102";
    public static String GEN_103 = "GEN_103";
    public static String GEN_104 = "GEN_104";
    public static String GEN_105 = "GEN_105";
    public static String GEN_106 = "GEN_106";
    public static String GEN_107 = "GEN_107";
    public static String GEN_108 = "GEN_108";
    public static String GEN_109 = "GEN_109";
    public static String GEN_110 = "GEN_110";
    public static String GEN_112 = "GEN_112";
    public static String GEN_114 = "GEN_114";
    public static String GEN_115 = "GEN_115";
    public static String GEN_116 = "GEN_116";
    public static String GEN_117 = "GEN_117";
    public static String GEN_118 = "GEN_118";
    public static String GEN_121 = "GEN_121";
    public static String GEN_122 = "GEN_122";
    public static String GEN_123 = "GEN_123";
    public static String GEN_124 = "GEN_124";
    public static String GEN_125 = "GEN_125";
    public static String GEN_126 = "GEN_126";
    
    public static String GEN_131 = "GEN_131";
    public static String GEN_132 = "GEN_132";
    public static String GEN_135 = "GEN_135";
    public static String GEN_136 = "GEN_136";
    public static String GEN_137 = "GEN_137";
    public static String GEN_138 = "GEN_138";
    public static String GEN_139 = "GEN_139";
    public static String GEN_140 = "GEN_140";
    public static String GEN_141 = "GEN_141";
    public static String GEN_142 = "GEN_142";
    public static String GEN_143 = "GEN_143";
    public static String GEN_144 = "GEN_144";
    public static String GEN_145 = "GEN_145";
    
  //Setting Tab
    public static String SETTING_VERSION = "SETTING_VERSION";
    /**
     * SETTING_VERSION and SETTING_BUILD parallel WEB_ABOUT_VERSION and WEB_ABOUT_BUILD.
     * SETTING_NOTICES and SETTING_LEGAL follow, and none of them shares a value with the WEB_
     * pair.
     */
    public static String SETTING_BUILD = "SETTING_BUILD";
    public static String SETTING_NOTICES = "SETTING_NOTICES";
    public static String SETTING_LEGAL = "SETTING_LEGAL";
    
    /**
     * IDS_PROP_LEGAL_IOS is the one key with the IDS_PROP_ prefix. It ends with a platform tag
     * like the MULTI_ITEMS_ keys below.
     */
    public static String IDS_PROP_LEGAL_IOS = "IDS_PROP_LEGAL_IOS";
    
    //Settings 3rd level
    public static String SETTING_SUPPORT_SETTINGS = "SETTING_SUPPORT_SETTINGS";
    /**
     * SETTING_SUPPORT_SETTINGS contains SETTINGS at the end as well as SETTING_ at the start. A
     * contains("SETTINGS") search picks it up along with A11Y_SPACE_AUTH_SETTINGS_LABEL and
     * others.
     */
    public static String SETTING_LEVEL_DESCRIPTION = "SETTING_LEVEL_DESCRIPTION";
    public static String SETTING_LOG_DIR_NAME = "SETTING_LOG_DIR_NAME";
    public static String SETTING_LOGGING = "SETTING_LOGGING";
    /**
     * SETTING_DETAIL_LEVEL is followed by five level keys ending _LEVEL: ERROR, WARNING, INFO,
     * DEBUG and NETWORK. NETWORK has no GEEKOPTIONS_ counterpart, and INFO is spelled INFORMATION
     * there.
     */
    public static String SETTING_DETAIL_LEVEL = "SETTING_DETAIL_LEVEL";
    public static String SETTING_ERROR_LEVEL = "SETTING_ERROR_LEVEL";
    public static String SETTING_WARNING_LEVEL = "SETTING_WARNING_LEVEL";
    public static String SETTING_INFO_LEVEL = "SETTING_INFO_LEVEL";
    public static String SETTING_DEBUG_LEVEL = "SETTING_DEBUG_LEVEL";
    public static String SETTING_NETWORK_LEVEL = "SETTING_NETWORK_LEVEL";
    
    /**
     * SETTING_HIGH_CONTRAST is a prefix of SETTING_HIGH_CONTRAST_DESCR. The description suffix
     * here is _DESCR, while SETTING_SERVER_NOTIFICATIONS_DESC and others below use _DESC.
     */
    public static String SETTING_ACCESSIBILITY = "SETTING_ACCESSIBILITY";
    public static String SETTING_HIGH_CONTRAST = "SETTING_HIGH_CONTRAST";
    public static String SETTING_HIGH_CONTRAST_DESCR = "SETTING_HIGH_CONTRAST_DESCR";
    
    /**
     * SETTING_KEY_COMMANDS and GENERAL close the settings block. GENERAL has no prefix, so no
     * prefix filter reaches it.
     */
    public static String SETTING_KEY_COMMANDS = "SETTING_KEY_COMMANDS";
    
    public static String GENERAL = "GENERAL";

	//Splash Screen Copyright 
	public static String SPLASH_COPYRIGHT = "SPLASH_COPYRIGHT";

	//Cmids for showing logging state on Settingsview
	public static String SETTING_GOOD_LOG_TITLE = "SETTING_GOOD_LOG_TITLE";
	/**
	 * The title, footer and state keys for the logging display share one prefix and differ only in
	 * the last word. Code that shows all three must name each key, since none is derived from
	 * another.
	 */
	public static String SETTING_GOOD_LOG_FOOTER = "SETTING_GOOD_LOG_FOOTER" ;
	public static String SETTING_GOOD_LOG_STATE = "SETTING_GOOD_LOG_STATE" ;

	//Settings MobileIron CMIDs
	public static String SETTING_MOBILEIRON = "SETTING_MOBILEIRON";
	/**
	 * The _DESCR key follows its setting key in the same style as SETTING_HIGH_CONTRAST_DESCR.
	 * Adding _DESCR to the setting key gives its description key.
	 */
	public static String SETTING_MOBILEIRON_DESCR = "SETTING_MOBILEIRON_DESCR";

	//IDs for MobileIron
	public static String DOWNLOAD_REPORTS_AUTO = "DOWNLOAD_REPORTS_AUTO";
	/**
	 * DISPLAY_SAMPLES, ENABLE_PASSTHROUGH_AUTH and the security-code keys are named without a
	 * group prefix. TURN_SECURITY_CODE_ON and TURN_SECURITY_CODE_OFF differ only in the last word.
	 */
	public static String DISPLAY_SAMPLES = "DISPLAY_SAMPLES";
	public static String ENABLE_PASSTHROUGH_AUTH = "ENABLE_PASSTHROUGH_AUTH";
	public static String TURN_SECURITY_CODE_ON = "TURN_SECURITY_CODE_ON";
	public static String TURN_SECURITY_CODE_OFF = "TURN_SECURITY_CODE_OFF";
	public static String CHANGE_SECURITY_CODE = "CHANGE_SECURITY_CODE";

	//Misc. strings used both by Android mobileIron and Pulse
	public static String ENABLE_LOGGING = "ENABLE_LOGGING";
	/**
	 * The log keys come with TOAST_ success and error pairs for CLEAN and EXPORT. Values repeat
	 * field names letter for letter, including SUCCEESS, so any table keyed on them must use the
	 * same spelling.
	 */
	public static String CLEAR_ALL_LOGS = "CLEAR_ALL_LOGS";
	public static String TOAST_CLEAN_LOGS_SUCCEESS_MSG = "TOAST_CLEAN_LOGS_SUCCEESS_MSG";
	public static String TOAST_CLEAN_LOGS_ERROR_MSG = "TOAST_CLEAN_LOGS_ERROR_MSG";
	public static String EXPORT_LOGS = "EXPORT_LOGS";
	public static String TOAST_EXPORT_LOGS_SUCCEESS_MSG = "TOAST_EXPORT_LOGS_SUCCEESS_MSG";
	public static String TOAST_EXPORT_LOGS_ERROR_MSG = "TOAST_EXPORT_LOGS_ERROR_MSG";
	public static String SELECT_OUTPUT_LOCATION = "SELECT_OUTPUT_LOCATION";
	/**
	 * CONFIRM_DELETION_TITLE and CONFIRM_DELETION_MESSAGE form a pair whose halves differ by their
	 * endings. The DELETE_CONNECTION_ pair below follows the same TITLE/MESSAGE pattern.
	 */
	public static String CONFIRM_DELETION_TITLE = "CONFIRM_DELETION_TITLE";
	public static String CONFIRM_DELETION_MESSAGE = "CONFIRM_DELETION_MESSAGE";

	//Title
    public static String WELCOME_USERNAME = "WELCOME_USERNAME";
    
    /**
     * BUTTON_OK starts a run of BUTTON_ keys that continues in a separate block further down.
     * ERROR stands alone without a prefix and is contained in many keys, so a contains("ERROR")
     * search returns far more than this field.
     */
    public static String BUTTON_OK = "BUTTON_OK";
    public static String ERROR = "ERROR";
    /**
     * The error keys come as title and message pairs, but the message half is not named
     * consistently. Removing _TITLE from INTERNAL_ERROR_TITLE gives INTERNAL_ERROR, yet the
     * message key is INTERNAL_ERROR_MSG. NETWORK_ERROR_TITLE pairs with NETWORK_ERROR_GENERIC_MSG,
     * and REPORT_RUN_ERROR_TITLE sits beside GENERIC_ERROR_MSG.
     */
    public static String SERVER_ERROR_TITLE = "SERVER_ERROR_TITLE";
    public static String SERVER_ERROR = "SERVER_ERROR";
    
    public static String REPORT_RUN_ERROR_TITLE = "REPORT_RUN_ERROR_TITLE";
    public static String GENERIC_ERROR_MSG = "GENERIC_ERROR_MSG";
    
    /**
     * USERNAME and PASSWORD are bare keys. LOGON_USERNAME, LOGON_PASSWORD, PROMPTS_PASSWORD and
     * WEB_PROMPT_PASSWORD are distinct, and a contains("PASSWORD") search returns all of them plus
     * the URL_PASSWORD_ and CLIENTCERT_PASSWORD_ keys.
     */
    public static String USERNAME = "USERNAME";
    public static String PASSWORD = "PASSWORD";
    
    public static String NETWORK_ERROR_TITLE = "NETWORK_ERROR_TITLE";
    public static String NETWORK_ERROR_GENERIC_MSG = "NETWORK_ERROR_GENERIC_MSG";
    
    /**
     * OUT_OF_MEMORY_ERROR_TITLE and OUT_OF_MEMORY_ERROR_GENERIC_MSG follow the same shape as the
     * network pair above, with GENERIC_MSG for the message.
     */
    public static String OUT_OF_MEMORY_ERROR_TITLE = "OUT_OF_MEMORY_ERROR_TITLE";
    public static String OUT_OF_MEMORY_ERROR_GENERIC_MSG = "OUT_OF_MEMORY_ERROR_GENERIC_MSG";
    
    public static String INTERNAL_ERROR_TITLE = "INTERNAL_ERROR_TITLE";
    public static String INTERNAL_ERROR_MSG = "INTERNAL_ERROR_MSG";
    
    /**
     * CONNECT_TO_..._SERVER_FAILED is a single key with no title partner. The CONNECT_SERVER_ keys
     * further down omit TO, so a prefix filter on CONNECT_SERVER_ does not return it.
     */
    public static String CONNECT_TO_NORBEVIA_SERVER_FAILED = "CONNECT_TO_NORBEVIA_SERVER_FAILED";
    
    /**
     * RENDER_NOT_FOUND and HTTP_ERROR_CODE_RETURNED hold key text only. No status codes or numbers
     * are stored in this class.
     */
    public static String RENDER_NOT_FOUND = "RENDER_NOT_FOUND";
    public static String HTTP_ERROR_CODE_RETURNED = "HTTP_ERROR_CODE_RETURNED";
    
    //iOS msgs
    public static String IOS_NO_CAPABILITIES_TITLE = "IOS_NO_CAPABILITIES_TITLE";
    /**
     * REFRESH_NEEDED_FOR_PAGES_TITLE pairs by position with REFRESH_FOR_PAGES_TEXT. Removing
     * _TITLE from the first gives REFRESH_NEEDED_FOR_PAGES, which is not the second key, so the
     * pair cannot be derived. REFRESH_IN_PROGRESS_ uses TITLE and MSG instead.
     */
    public static String REFRESH_NEEDED_FOR_PAGES_TITLE = "REFRESH_NEEDED_FOR_PAGES_TITLE";
    public static String REFRESH_FOR_PAGES_TEXT = "REFRESH_FOR_PAGES_TEXT";
    public static String REFRESH_IN_PROGRESS_TITLE= "REFRESH_IN_PROGRESS_TITLE";
    public static String REFRESH_IN_PROGRESS_MSG= "REFRESH_IN_PROGRESS_MSG";
    
    //EULA
    public static String EULA_TITLE = "EULA_TITLE";
    /**
     * EULA_BUTTON_POSITIVE and EULA_BUTTON_NEGATIVE name the two answers. The LA_ block below has
     * its own LA_AGREE and LA_DISAGREE keys, which are independent of these.
     */
    public static String EULA_BUTTON_POSITIVE = "EULA_BUTTON_POSITIVE";
    public static String EULA_BUTTON_NEGATIVE = "EULA_BUTTON_NEGATIVE";
    
    // button call outs       
    public static String BUTTON_VGA = "BUTTON_VGA";
    /**
     * This block of BUTTON_ keys runs VGA, CLOSE, DONE, REPLACE, CANCEL, CLEAR, BACK and DISCARD.
     * BUTTON_CANCEL and BUTTON_BACK repeat tails found under MENU_, WEB_ and PROMPTS_, but each is
     * separate text.
     */
    public static String BUTTON_CLOSE = "BUTTON_CLOSE";
    public static String BUTTON_DONE = "BUTTON_DONE";
    public static String BUTTON_REPLACE = "BUTTON_REPLACE";
    public static String BUTTON_CANCEL = "BUTTON_CANCEL";
    public static String BUTTON_CLEAR = "BUTTON_CLEAR";
    public static String BUTTON_BACK = "BUTTON_BACK";
    public static String BUTTON_DISCARD = "BUTTON_DISCARD";
    
    // Generic Text
    public static String LOADING_TEXT = "LOADING_TEXT";
    /**
     * LOADING_TEXT, RUNNING_TEXT and CHECKING_PROMPTS_TEXT use _TEXT as a suffix, while
     * WEB_LOADING, A11Y_LOADING and BROWSE_LOADING use prefixes. Five different loading keys
     * therefore exist in this class.
     */
    public static String RUNNING_TEXT = "RUNNING_TEXT";
    public static String CHECKING_PROMPTS_TEXT = "CHECKING_PROMPTS_TEXT";
    public static String VGA_PROMPT = "VGA_PROMPT";
    
    //Drawing
    public static String DRAW_TOOLBAR_TEXT = "DRAW_TOOLBAR_TEXT";
    
    //alerts    
    public static String ALERT_TITLE_REPORT_COLLISION = "ALERT_TITLE_REPORT_COLLISION";
    /**
     * The report-collision pair uses ALERT_TITLE_ and ALERT_MSG_ as prefixes, so title and message
     * differ near the front of the key rather than at the end.
     */
    public static String ALERT_MSG_REPORT_COLLISION_OVERWRITE_QUESTION = "ALERT_MSG_REPORT_COLLISION_OVERWRITE_QUESTION";
    
    public static String ALERT_MSG_LOCAL_REPORT_NOT_FOUND = "ALERT_MSG_LOCAL_REPORT_NOT_FOUND";    
    public static String ALERT_MSG_LOCAL_REPORT_NOT_FOUND_TITAN = "ALERT_MSG_LOCAL_REPORT_NOT_FOUND_TITAN";    
    
    /**
     * ALERT_TITLE_ACTION_UNAVAILABLE and ALERT_MSG_ACTION_UNAVAILABLE parallel
     * ACTION_UNAVAILABLE_ERROR_TITLE and ACTION_UNAVAILABLE_ERROR_MSG further down. These are four
     * different keys.
     */
    public static String ALERT_TITLE_ACTION_UNAVAILABLE = "ALERT_TITLE_ACTION_UNAVAILABLE";
    public static String ALERT_MSG_ACTION_UNAVAILABLE = "ALERT_MSG_ACTION_UNAVAILABLE";
    public static String ALERT_MSG_ACTION_REPORT_OPEN_AFTER_DOWNLOAD = "ALERT_MSG_ACTION_REPORT_OPEN_AFTER_DOWNLOAD";
    
    //Navigation Tabs
    public static String TAB_HOME = "TAB_HOME";
    /**
     * The TAB_ keys name HOME, RECENT, FAVORITES, BROWSE, SAVED, SEARCH and SAMPLES. TAB_FAVORITES
     * uses the FAVORITE spelling, unlike the FAVOURITE keys under MENU_, INBOX_ and WEB_.
     */
    public static String TAB_RECENT = "TAB_RECENT";
    public static String TAB_FAVORITES = "TAB_FAVORITES";
    public static String TAB_BROWSE = "TAB_BROWSE";
    public static String TAB_SAVED = "TAB_SAVED";
    public static String TAB_SEARCH = "TAB_SEARCH";
    public static String TAB_SAMPLES = "TAB_SAMPLES";
      
    //Inbox
    public static String INBOX_ACTION_EMAIL = "INBOX_ACTION_EMAIL";
    /**
     * INBOX_ACTION_EMAIL and INBOX_ACTION_DRAW parallel REPORT_ACTION_EMAIL and
     * REPORT_ACTION_DRAW. Each prefix gives its own key.
     */
    public static String INBOX_ACTION_DRAW = "INBOX_ACTION_DRAW";
        
    //Report Menu
    public static String REPORT_ACTION_DRILL_UP = "REPORT_ACTION_DRILL_UP";
    /**
     * The REPORT_ACTION_ keys include FAVORITE_ADD/FAVORITE_REMOVE and HOME/HOME_REMOVE.
     * REPORT_ACTION_HOME is a prefix of REPORT_ACTION_HOME_REMOVE, and REPORT_ACTION_EMAIL of
     * REPORT_ACTION_EMAIL_USING, so these need exact matching.
     */
    public static String REPORT_ACTION_EMAIL = "REPORT_ACTION_EMAIL";
    public static String REPORT_ACTION_PRINT = "REPORT_ACTION_PRINT";
    public static String REPORT_ACTION_FAVORITE_ADD = "REPORT_ACTION_FAVORITE_ADD";
    public static String REPORT_ACTION_FAVORITE_REMOVE = "REPORT_ACTION_FAVORITE_REMOVE";
    public static String REPORT_ACTION_HOME = "REPORT_ACTION_HOME";
    public static String REPORT_ACTION_HOME_REMOVE = "REPORT_ACTION_HOME_REMOVE";
    public static String REPORT_ACTION_RERUN = "REPORT_ACTION_RERUN";
    public static String REPORT_ACTION_DRAW = "REPORT_ACTION_DRAW";
    public static String REPORT_ACTION_EMAIL_USING = "REPORT_ACTION_EMAIL_USING";
    public static String REPORT_ACTION_SHARE_USING = "REPORT_ACTION_SHARE_USING";
    /**
     * The missing space before the equals sign does not alter the value, which is
     * REPORT_ACTION_DEBUG_EXPORT.
     */
    public static String REPORT_ACTION_DEBUG_EXPORT= "REPORT_ACTION_DEBUG_EXPORT";
    
    
    
    //Drill Throughs
    public static String DRILLTHROUGH = "DRILLTHROUGH";
    /**
     * DRILLTHROUGH is a prefix of DRILLTHROUGHS. UP and DOWN are the shortest keys here, and
     * substring searches for them overreach: UP also occurs in DRILL_UP_1,
     * SETTING_SUPPORT_SETTINGS and GROUP_BROWSE_LABEL, and DOWN in DRILL_DOWN_1 and
     * MENU_DRILL_DOWN.
     */
    public static String DRILLTHROUGHS = "DRILLTHROUGHS";
    public static String UP = "UP";
    public static String DOWN = "DOWN";

    //Group labels
    public static String GROUP_LABEL_CONTEXT = "GROUP_LABEL_CONTEXT";
    
    //Toast messages
    public static String SEARCHING_CELL = "SEARCHING_CELL";    
    
    /**
     * This key differs from CLEAR_SEARCH_HISTORY, declared further down, by the _QUESTION_TITLE
     * tail. The shorter key is a prefix of this one.
     */
    public static String CLEAR_SEARCH_HISTORY_QUESTION_TITLE = "CLEAR_SEARCH_HISTORY_QUESTION_TITLE";
    
    //Share
    public static String SHARE_ERR_TITLE = "SHARE_ERR_TITLE";
    
    /**
     * EMAIL_ERR_TITLE and EMAIL_ERR_TXT use TXT as the message ending, so they match neither the
     * _MSG nor the _TEXT keys elsewhere. SHARE_ERR_TITLE has no message key of its own.
     */
    public static String EMAIL_ERR_TITLE = "EMAIL_ERR_TITLE";
    
    public static String EMAIL_ERR_TXT = "EMAIL_ERR_TXT";    
    
    public static String EMAIL_MAAS360_ERR_MESSAGE = "EMAIL_MAAS360_ERR_MESSAGE";

	/**
	 * The three EMAIL_..._LINK keys hold key names only; no link text or address is stored in this
	 * class.
	 */
	public static String EMAIL_PORTAL_LINK = "EMAIL_PORTAL_LINK";

	public static String EMAIL_IOS_LINK = "EMAIL_IOS_LINK";

	public static String EMAIL_ANDROID_LINK = "EMAIL_ANDROID_LINK";

	
    /**
     * DRILL_SERVER_MISMATCH_TITLE pairs with DRILL_SERVER_MISMATCH. In this pair, removing _TITLE
     * does give the message key, unlike the INTERNAL_ERROR pair.
     */
    public static String DRILL_SERVER_MISMATCH_TITLE = "DRILL_SERVER_MISMATCH_TITLE";
    public static String DRILL_SERVER_MISMATCH = "DRILL_SERVER_MISMATCH";
    
    /**
     * The ACTION_TAKEN_ keys name DRILL_UP_DOWN_THROUGH and NEXT_PAGE. DRILL_TARGET_UNAVAILABLE
     * stands before them with no partner.
     */
    public static String DRILL_TARGET_UNAVAILABLE = "DRILL_TARGET_UNAVAILABLE";
    public static String ACTION_TAKEN_DRILL_UP_DOWN_THROUGH = "ACTION_TAKEN_DRILL_UP_DOWN_THROUGH";
    public static String ACTION_TAKEN_NEXT_PAGE = "ACTION_TAKEN_NEXT_PAGE";
    public static String ACTION_UNAVAILABLE_ERROR_TITLE = "ACTION_UNAVAILABLE_ERROR_TITLE";
    public static String ACTION_UNAVAILABLE_ERROR_MSG = "ACTION_UNAVAILABLE_ERROR_MSG";
    
    //Login related
	public static String REAUTHENTICATE_DESCRIPTION = "REAUTHENTICATE_DESCRIPTION";
    /**
     * REAUTHENTICATE_NOT_REQUIRED and REAUTHENTICATE_NOW share REAUTHENTICATE_ with
     * REAUTHENTICATE_DESCRIPTION. AUTHENTICATE and AUTHENTICATE_TITLE are contained in all three.
     */
    public static String REAUTHENTICATE_NOT_REQUIRED = "REAUTHENTICATE_NOT_REQUIRED";
    public static String REAUTHENTICATE_NOW = "REAUTHENTICATE_NOW";
    
    /**
     * CONNECT is a prefix of every CONNECT_ key, including CONNECT_ANONYMOUS and
     * CONNECTION_NAME_TO_USER further down. The bare key must be compared with equals().
     */
    public static String CONNECT = "CONNECT";
    public static String CONNECT_SERVER_FORGOT_URL_MSG = "CONNECT_SERVER_FORGOT_URL_MSG";
    public static String CONNECT_SERVER_ENTER_URL = "CONNECT_SERVER_ENTER_URL";
    public static String CONNECT_SERVER_UNREACHABLE = "CONNECT_SERVER_UNREACHABLE";
    public static String CONNECT_SERVER_INCOMPATIBLE = "CONNECT_SERVER_INCOMPATIBLE";
    
    /**
     * MY_REPORTS is the only key starting with MY_. WEB_MYMOBILE_TITLE contains MY without the
     * underscore.
     */
    public static String MY_REPORTS = "MY_REPORTS";
    
    //About Dialog
    public static String AD_1_1 = "AD_1_1";
  	/**
  	 * The AD_ keys are numbered major_minor, with AD_1_9_A following AD_1_9. AD_1_9_A sorts after
  	 * AD_1_9 because it starts with the same text and is longer. AD_DEMO_SERIES and AD_AND break
  	 * the numbering pattern.
  	 */
  	public static String AD_1_2 = "AD_1_2";
  	public static String AD_1_3 = "AD_1_3";
  	public static String AD_1_4 = "AD_1_4";
  	public static String AD_1_5 = "AD_1_5";
  	public static String AD_1_6 = "AD_1_6";
  	public static String AD_1_7 = "AD_1_7";
  	public static String AD_1_8 = "AD_1_8";
  	public static String AD_1_9 = "AD_1_9";
  	public static String AD_1_9_A = "AD_1_9_A";
  	public static String AD_2_1 = "AD_2_1";
  	public static String AD_2_2 = "AD_2_2";
  	public static String AD_2_3 = "AD_2_3";
  	public static String AD_2_4 = "AD_2_4";
  	public static String AD_2_5 = "AD_2_5";
  	public static String AD_2_6 = "AD_2_6";
  	public static String AD_2_7 = "AD_2_7";
  	public static String AD_3_1 = "AD_3_1";
  	public static String AD_3_2 = "AD_3_2";
  	public static String AD_4_1 = "AD_4_1";
  	public static String AD_4_2 = "AD_4_2";
  	public static String AD_5_1 = "AD_5_1";
  	public static String AD_5_2 = "AD_5_2";
  	public static String AD_6_1 = "AD_6_1";
  	public static String AD_6_2 = "AD_6_2";
  	public static String AD_DEMO_SERIES = "AD_DEMO_SERIES";
  	public static String AD_AND = "AD_AND";
  	
  	/**
  	 * AD_HOW_TO_VIDEOS is separate from the numbered AD_ keys. The AD_A11Y_ keys that follow share
  	 * the AD_ prefix too, so a filter on AD_ returns all three kinds.
  	 */
  	public static String AD_HOW_TO_VIDEOS = "AD_HOW_TO_VIDEOS";

	//accessibility
    public static String AD_A11Y_NEXT = "AD_A11Y_NEXT";
    /**
     * AD_A11Y_NEXT and AD_A11Y_PREV start with AD_, not A11Y_. A prefix filter on A11Y_ does not
     * return them.
     */
    public static String AD_A11Y_PREV = "AD_A11Y_PREV";
    
    //LEGAL AGREEMENT
    public static String LA_TITLE = "LA_TITLE";
    /**
     * The LA_ keys pair AGREE with DISAGREE, and IN_CASE_DISAGREE_MESSAGE follows. LA_AGREE is
     * contained in LA_DISAGREE and LA_AGREEMENT, so a contains() test on it returns three keys.
     */
    public static String LA_AGREEMENT = "LA_AGREEMENT";
    public static String LA_BY_CLICKING_THIS_STATEMENT_MESSAGE =  "LA_BY_CLICKING_THIS_STATEMENT_MESSAGE";
    public static String LA_AGREE = "LA_AGREE";
    public static String LA_DISAGREE = "LA_DISAGREE";
    public static String LA_IN_CASE_DISAGREE_MESSAGE = "LA_IN_CASE_DISAGREE_MESSAGE";
    
  //InBox Fragment Report Row
    public static String RP_SOURCE_PATH = "RP_SOURCE_PATH";
    /**
     * RP_SOURCE_PATH and RP_DATE_CREATED hold key text only. No date value or format is stored in
     * this class.
     */
    public static String RP_DATE_CREATED = "RP_DATE_CREATED";
    
    //Tablet
    public static String BUTTON_VIEW = "BUTTON_VIEW";
    /**
     * BUTTON_VIEW and BUTTON_SAVED_OUTPUT use the BUTTON_ prefix, while TITLE_SAVED_OUTPUTS uses
     * TITLE_ as a prefix and adds a plural S. The two SAVED_OUTPUT keys cannot be swapped by
     * changing one word.
     */
    public static String BUTTON_SAVED_OUTPUT = "BUTTON_SAVED_OUTPUT";
    public static String TITLE_SAVED_OUTPUTS = "TITLE_SAVED_OUTPUTS"; 
    
    /**
     * TITLE_UNABLE_OPEN_REPORT is followed by three option keys with no common prefix:
     * INSTALL_APP, OPEN_LOCAL_VERSION and RETRIEVE_UPDATED_VERSION.
     */
    public static String TITLE_UNABLE_OPEN_REPORT = "TITLE_UNABLE_OPEN_REPORT";
    public static String INSTALL_APP = "INSTALL_APP";
    public static String OPEN_LOCAL_VERSION = "OPEN_LOCAL_VERSION";
    public static String RETRIEVE_UPDATED_VERSION = "RETRIEVE_UPDATED_VERSION";
    
    //MAAS Import & Browser
    public static String MAAS360_FILE_EXPORT_DISABLED = "MAAS360_FILE_EXPORT_DISABLED";
    public static String MOBILEIRON_EXTERNAL_VIEWER_DISABLED = "MOBILEIRON_EXTERNAL_VIEWER_DISABLED";
    public static String MOBILEIRON_WHITELIST_INVALID = "MOBILEIRON_WHITELIST_INVALID";
    public static String MOBILEIRON_RETIRED = "MOBILEIRON_RETIRED";
    /**
     * The MSG_ keys here each describe an incompatibility or missing permission. Each holds only
     * its own name as text.
     */
    public static String MSG_DEFAULT_INCOMPATIBLE = "MSG_DEFAULT_INCOMPATIBLE";
    public static String MSG_IPAD_SUPPORTED_IN_10_1 = "MSG_IPAD_SUPPORTED_IN_10_1";
    public static String MSG_NO_READ_PERMISSION = "MSG_NO_READ_PERMISSION";
    public static String MSG_INCOMPATIBLE_MHT = "MSG_INCOMPATIBLE_MHT";
    
    /**
     * The import keys use TITLE_ and MSG_ prefixes in pairs, for example TITLE_CANNOT_IMPORT with
     * MSG_CANNOT_IMPORT. Here, swapping the prefix does give the partner key. MSG_REPLACE_REPORT
     * is a prefix of MSG_REPLACE_REPORT_DEVICE.
     */
    public static String TITLE_IMPORT_REPORT = "TITLE_IMPORT_REPORT";
    public static String MSG_REPLACE_REPORT = "MSG_REPLACE_REPORT";
    public static String MSG_REPLACE_REPORT_DEVICE = "MSG_REPLACE_REPORT_DEVICE";
    public static String TITLE_PROCESSING_CONFLICT = "TITLE_PROCESSING_CONFLICT";
    public static String MSG_PROCESSING_CONFLICT = "MSG_PROCESSING_CONFLICT";
    public static String TITLE_CANNOT_IMPORT = "TITLE_CANNOT_IMPORT";
    public static String MSG_CANNOT_IMPORT = "MSG_CANNOT_IMPORT";
    public static String TITLE_PERMISSION_NEEDED = "TITLE_PERMISSION_NEEDED";
    public static String MSG_PERMISSION_NEEDED = "MSG_PERMISSION_NEEDED";
    
    /**
     * MSG_CANCEL_IMPORT is answered by NO_CANCEL_IMPORT and YES_CANCEL_IMPORT, which put the
     * answer first. PERMISSION_GRANTED and PERMISSION_DENIED follow with no title or message key.
     */
    public static String TITLE_IMPORTED_CONTENT = "TITLE_IMPORTED_CONTENT";
    public static String TITLE_IMPORT_INPROGRESS = "TITLE_IMPORT_INPROGRESS";
    public static String MSG_CANCEL_IMPORT = "MSG_CANCEL_IMPORT";
    public static String NO_CANCEL_IMPORT = "NO_CANCEL_IMPORT";
    public static String YES_CANCEL_IMPORT = "YES_CANCEL_IMPORT";
    public static String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    public static String PERMISSION_DENIED = "PERMISSION_DENIED";
    
    /**
     * SETTING_SECURITY_CODE is separate from the SECURITY_CODE_ keys below. It starts with
     * SETTING_, so a prefix filter on SECURITY_CODE_ does not return it.
     */
    public static String SETTING_SECURITY_CODE = "SETTING_SECURITY_CODE";
    
    /**
     * Three values repeat the field names letter for letter, starting SECURTITY_. A prefix filter
     * on SECURITY_CODE_ therefore misses these three, and any table keyed on them must match their
     * spelling.
     */
    public static String SECURTITY_CODE_ENTER_BANNER = "SECURTITY_CODE_ENTER_BANNER";
    public static String SECURTITY_CODE_SET_BANNER = "SECURTITY_CODE_SET_BANNER";
    public static String SECURTITY_CODE_CHANGE_BANNER = "SECURTITY_CODE_CHANGE_BANNER";
    /**
     * SECURITY_CODE_ERROR_BANNER_PARTI is a prefix of SECURITY_CODE_ERROR_BANNER_PARTII. A
     * startsWith test for the first part matches both, so the parts must be compared with
     * equals().
     */
    public static String SECURITY_CODE_ERROR_BANNER_PARTI = "SECURITY_CODE_ERROR_BANNER_PARTI";
    public static String SECURITY_CODE_ERROR_BANNER_PARTII = "SECURITY_CODE_ERROR_BANNER_PARTII";
    public static String SECURITY_CODE_CHALLENGE_BANNER = "SECURITY_CODE_CHALLENGE_BANNER";
    public static String SECURITY_CODE_NEW_CONFIRM_BANNER = "SECURITY_CODE_NEW_CONFIRM_BANNER";
    /**
     * SECURITY_CODE_CHALLENGE is a prefix of SECURITY_CODE_CHALLENGE_BANNER, and
     * SECURITY_CODE_CHANGE differs from it only after CHA. Exact comparison keeps the three apart.
     */
    public static String SECURITY_CODE_CHALLENGE = "SECURITY_CODE_CHALLENGE";
    public static String SECURITY_CODE_ENTER_NEW = "SECURITY_CODE_ENTER_NEW";
    public static String SECURITY_CODE_CONFIRM = "SECURITY_CODE_CONFIRM";
    public static String SECURITY_CODE_ABORT_TITLE = "SECURITY_CODE_ABORT_TITLE";
    public static String SECURITY_CODE_ABORT_DETAIL = "SECURITY_CODE_ABORT_DETAIL";
    public static String SECURITY_CODE_YES = "SECURITY_CODE_YES";
    public static String SECURITY_CODE_NO = "SECURITY_CODE_NO";
    public static String SECURITY_CODE_INVALID = "SECURITY_CODE_INVALID";
    public static String SECURITY_CODE_SET = "SECURITY_CODE_SET";
    public static String SECURITY_CODE_ATTEMPTS = "SECURITY_CODE_ATTEMPTS";
    public static String SECURITY_CODE_CHANGE = "SECURITY_CODE_CHANGE";
    
    /**
     * SECURITY_CODE_MAX is a prefix of SECURITY_CODE_MAX_TITLE. SECURITY_CODE_ATTEMPTS and
     * URL_PASSWORD_ATTEMPTS share a tail but no prefix.
     */
    public static String SECURITY_CODE_NO_MATCH = "SECURITY_CODE_NO_MATCH";
    public static String SECURITY_CODE_MAX_TITLE = "SECURITY_CODE_MAX_TITLE";
    public static String SECURITY_CODE_MAX = "SECURITY_CODE_MAX";    
    public static String SECURITY_CODE_CONTINUE_TO_SAMPLES = "SECURITY_CODE_CONTINUE_TO_SAMPLES";
    
    /**
     * AUTHENTICATE is a prefix of AUTHENTICATE_TITLE, and a substring of the REAUTHENTICATE_ keys.
     * CONNECT_ANONYMOUS parallels MENU_LOG_ON_ANONYMOUS by tail only.
     */
    public static String AUTHENTICATE ="AUTHENTICATE";
    public static String CONNECT_ANONYMOUS = "CONNECT_ANONYMOUS";

    // Simple authentication
    public static String SETTING_SIMPLE_AUTH = "SETTING_SIMPLE_AUTH";
    /**
     * SETTING_SIMPLE_AUTH_DESC uses _DESC, not _DESCR. Adding _DESC to SETTING_SIMPLE_AUTH gives
     * this key. The SIMPLE_AUTH_ keys below drop the SETTING_ prefix.
     */
    public static String SETTING_SIMPLE_AUTH_DESC = "SETTING_SIMPLE_AUTH_DESC";
    public static String SIMPLE_AUTH_LABEL = "SIMPLE_AUTH_LABEL";
    public static String SIMPLE_AUTH_INVALID_CREDS = "SIMPLE_AUTH_INVALID_CREDS";
    public static String SIMPLE_AUTH_TITLE = "SIMPLE_AUTH_TITLE";
    public static String SIMPLE_AUTH_BACK = "SIMPLE_AUTH_BACK";
    public static String SIMPLE_AUTH_GO = "SIMPLE_AUTH_GO";
    public static String SIMPLE_AUTH_SELECT = "SIMPLE_AUTH_SELECT";
    public static String SIMPLE_AUTH_COPYRIGHT = "SIMPLE_AUTH_COPYRIGHT";
    public static String SIMPLE_AUTH_COPYRIGHT_SHORT = "SIMPLE_AUTH_COPYRIGHT_SHORT";
    /**
     * SIMPLE_AUTH_ERROR is contained in SIMPLE_AUTH_ERROR_TITLE and
     * SIMPLE_AUTH_ERROR_TRY_PASS_THRU. PASS_THRU here is spelled differently from PASSTHROUGH in
     * ENABLE_PASSTHROUGH_AUTH and LABEL_PASSTHROUGH.
     */
    public static String SIMPLE_AUTH_ERROR_TITLE = "SIMPLE_AUTH_ERROR_TITLE";
    public static String SIMPLE_AUTH_ERROR = "SIMPLE_AUTH_ERROR";
    public static String SIMPLE_AUTH_ERROR_TRY_PASS_THRU = "SIMPLE_AUTH_ERROR_TRY_PASS_THRU";

	//ios - possible duplicates
    public static String IOS_USER_CHANGED_TITLE = "IOS_USER_CHANGED_TITLE";
    /**
     * IOS_USER_CHANGED_TITLE and IOS_USER_CHANGED form a title/message pair in which removing
     * _TITLE gives the message key.
     */
    public static String IOS_USER_CHANGED = "IOS_USER_CHANGED";
    
    /**
     * REPORT_UNAVAILABLE_TITLE pairs with REPORT_UNAVAILABLE in the same way. REPORT_DOWNLOADING
     * follows with no title key.
     */
    public static String REPORT_UNAVAILABLE_TITLE= "REPORT_UNAVAILABLE_TITLE";
    public static String REPORT_UNAVAILABLE = "REPORT_UNAVAILABLE";
    public static String REPORT_DOWNLOADING = "REPORT_DOWNLOADING";
    
    /**
     * SERVER_UNREACHABLE and CONNECT_SERVER_UNREACHABLE are two different keys. A suffix test on
     * SERVER_UNREACHABLE matches both.
     */
    public static String SERVER_UNREACHABLE_TITLE = "SERVER_UNREACHABLE_TITLE";
    public static String SERVER_UNREACHABLE = "SERVER_UNREACHABLE";
    
    /**
     * The LEASE_EXPIRED_NO_NETWORK pair drops _TITLE cleanly. LEASE_WILL_EXPIRE, declared just
     * below, shares only LEASE_ with it.
     */
    public static String LEASE_EXPIRED_NO_NETWORK_TITLE=  "LEASE_EXPIRED_NO_NETWORK_TITLE";
    public static String LEASE_EXPIRED_NO_NETWORK= "LEASE_EXPIRED_NO_NETWORK";
    
    /**
     * CONTENT_UNAVAILABLE_TITLE has no key named CONTENT_UNAVAILABLE beside it, so the
     * strip-_TITLE rule that works for the pairs above finds nothing here.
     */
    public static String CONTENT_UNAVAILABLE_TITLE= "CONTENT_UNAVAILABLE_TITLE";
    public static String NORBEVIA_WORKSPACE_NO_NETWORK= "NORBEVIA_WORKSPACE_NO_NETWORK";
    public static String DID_FAIL_TO_OPEN_SPACE= "DID_FAIL_TO_OPEN_SPACE";
    public static String LEASE_WILL_EXPIRE= "LEASE_WILL_EXPIRE";
    public static String REPORT_NO_LONGER_AVAILABLE= "REPORT_NO_LONGER_AVAILABLE";
    /**
     * Three settings pair a key with a _DESC key: SERVER_NOTIFICATIONS, AUTO_DOWNLOAD and
     * MAINTAIN_APP_STATE. For these, adding _DESC gives the description key. SETTING_HIGH_CONTRAST
     * uses _DESCR instead, so one rule does not cover every setting.
     */
    public static String SETTING_SERVER_NOTIFICATIONS= "SETTING_SERVER_NOTIFICATIONS";
    public static String SETTING_SERVER_NOTIFICATIONS_DESC= "SETTING_SERVER_NOTIFICATIONS_DESC";
    public static String SETTING_AUTO_DOWNLOAD= "SETTING_AUTO_DOWNLOAD";
    public static String SETTING_AUTO_DOWNLOAD_DESC= "SETTING_AUTO_DOWNLOAD_DESC";
    public static String SETTING_MAINTAIN_APP_STATE= "SETTING_MAINTAIN_APP_STATE";
    public static String SETTING_MAINTAIN_APP_STATE_DESC= "SETTING_MAINTAIN_APP_STATE_DESC";
    
    //Toolbar buttons
    public static String CONTINUE_BROWSING="CONTINUE_BROWSING";
	/**
	 * CONTINUE_BROWSING and CONTINUE_SEARCHING are the only CONTINUE_ keys besides
	 * SECURITY_CODE_CONTINUE_TO_SAMPLES, which does not start with CONTINUE_.
	 */
	public static String CONTINUE_SEARCHING="CONTINUE_SEARCHING";
    
	//iOS Pulse
	public static String RUN_IN_BACKGROUND = "RUN_IN_BACKGROUND";				
	/**
	 * The run and download state keys are RUN_IN_BACKGROUND, PREPARE_TO_RUN, RUNNING,
	 * RUNNING_NEXT_PAGE, DOWNLOADING and PAUSED. RUNNING is a prefix of RUNNING_NEXT_PAGE, and
	 * DOWNLOADING of none.
	 */
	public static String PREPARE_TO_RUN = "PREPARE_TO_RUN";
	public static String RUNNING = "RUNNING"; 
	public static String RUNNING_NEXT_PAGE = "RUNNING_NEXT_PAGE";
	public static String DOWNLOADING = "DOWNLOADING";
	public static String PAUSED = "PAUSED";
	public static String RECENT_SEARCHES = "RECENT_SEARCHES";
	public static String CLEAR_SEARCH_HISTORY = "CLEAR_SEARCH_HISTORY";	
	
	
	/**
	 * WALLPAPER and INBOX_NAME are standalone keys. WALLPAPER is contained in every
	 * A11Y_WALLPAPER_ key and in A11Y_SPACE_WALLPAPER_SETTINGS_LABEL.
	 */
	public static String WALLPAPER = "WALLPAPER";
	public static String INBOX_NAME = "INBOX_NAME";

	
	/**
	 * LABEL_NAME_ALL_CAPS shares the LABEL_ prefix with the mobile-config labels declared far
	 * below, so a prefix filter on LABEL_ returns it with them.
	 */
	public static String LABEL_NAME_ALL_CAPS = "LABEL_NAME_ALL_CAPS";

	
	// splash screen hint messages
	
	public static String HINT_TEXT_1_1 = "HINT_TEXT_1_1";
    /**
     * The HINT_TEXT_ keys are numbered group_item: group 1 has two items, group 2 has four and
     * group 3 has one. The numbering is key text only.
     */
    public static String HINT_TEXT_1_2 = "HINT_TEXT_1_2";
    public static String HINT_TEXT_2_1 = "HINT_TEXT_2_1";
    public static String HINT_TEXT_2_2 = "HINT_TEXT_2_2";
    public static String HINT_TEXT_2_3 = "HINT_TEXT_2_3";
    public static String HINT_TEXT_2_4 = "HINT_TEXT_2_4";
    public static String HINT_TEXT_3_1 = "HINT_TEXT_3_1";
    
    
    //Log out and connection delete
    public static String LOG_OUT_CONFIRMATION_TITLE = "LOG_OUT_CONFIRMATION_TITLE";
    /**
     * LOG_OUT_CONFIRMATION_TITLE and LOG_OUT_CONFIRMATION form a strip-_TITLE pair. LOG_OUT
     * differs in spelling from MENU_LOG_OFF and WEB_LOGOFF.
     */
    public static String LOG_OUT_CONFIRMATION = "LOG_OUT_CONFIRMATION";
    
	/**
	 * DELETE_CONNECTION_TITLE pairs with DELETE_CONNECTION_MESSAGE, not with a bare
	 * DELETE_CONNECTION key. Removing _TITLE does not find the message here.
	 */
	public static String DELETE_CONNECTION_TITLE = "DELETE_CONNECTION_TITLE";
	public static String DELETE_CONNECTION_MESSAGE = "DELETE_CONNECTION_MESSAGE";
	
	/**
	 * CONFIRMATION and DELETE are bare keys. SELECT_ALL, SELECT_NONE and SELECT_ITEMS share
	 * SELECT_, and SELECT_ALL is also contained in PROMPTS_SELECT_ALL, WEB_PROMPT_SELECT_ALL and
	 * SKIN_SELECT_ALL_CHECKBOX_LABEL.
	 */
	public static String CONFIRMATION = "CONFIRMATION";
	public static String DELETE = "DELETE";
	public static String SELECT_ALL = "SELECT_ALL";
	public static String SELECT_NONE = "SELECT_NONE";
	public static String SELECT_ITEMS = "SELECT_ITEMS";
	
	/**
	 * Selection counts use a ONE_ITEM_ key plus MULTI_ITEMS_ keys split by a platform tag at the
	 * end. Two MULTI_ITEMS_SELECTED_ keys exist (IOS and ANDROID), but only one
	 * MULTI_ITEMS_REMOVED_ key (ANDROID).
	 */
	public static String ONE_ITEM_SELECTED = "ONE_ITEM_SELECTED";
	public static String MULTI_ITEMS_SELECTED_IOS = "MULTI_ITEMS_SELECTED_IOS";
	public static String MULTI_ITEMS_SELECTED_ANDROID = "MULTI_ITEMS_SELECTED_ANDROID";
	
	public static String ONE_ITEM_REMOVED = "ONE_ITEM_REMOVED";
	public static String MULTI_ITEMS_REMOVED_ANDROID = "MULTI_ITEMS_REMOVED_ANDROID";
	
	
	//URL or Password Modal Fragment
	public static String URL_PASSWORD_TITLE = "URL_PASSWORD_TITLE";
	/**
	 * The URL_PASSWORD_ keys run TITLE, HELP, ERROR, TEXTFIELD_HINT and ATTEMPTS.
	 * URL_CONFIGURATION_HELP and URL_FAIL_TITLE sit among them without the PASSWORD part.
	 */
	public static String URL_PASSWORD_HELP = "URL_PASSWORD_HELP";
	public static String URL_PASSWORD_ERROR = "URL_PASSWORD_ERROR";
	public static String URL_PASSWORD_TEXTFIELD_HINT = "URL_PASSWORD_TEXTFIELD_HINT";
	public static String URL_CONFIGURATION_HELP = "URL_CONFIGURATION_HELP";
	public static String URL_FAIL_TITLE = "URL_FAIL_TITLE";
	public static String URL_PASSWORD_ATTEMPTS = "URL_PASSWORD_ATTEMPTS";
	
	
	
	//Below CMIDs are for MAAS UAFF Fragments
	public static String COMPANY_NAME = "COMPANY_NAME";
	/**
	 * The connection keys NO_SPACE_CONFIGURED, NO_CONNECTION_TITLE, SELECT_CONNECTION and
	 * CONNECTION_NAME_TO_USER share no common prefix, so no single prefix filter collects them.
	 */
	public static String NO_SPACE_CONFIGURED = "NO_SPACE_CONFIGURED";
	public static String NO_CONNECTION_TITLE = "NO_CONNECTION_TITLE";
	public static String SELECT_CONNECTION = "SELECT_CONNECTION";
	public static String CONNECTION_NAME_TO_USER = "CONNECTION_NAME_TO_USER";
	public static String MAAS360_INSTALL_ERROR = "MAAS360_INSTALL_ERROR";
	
	
	//ADD NEW APP CONFIG
	public static String NEW_APP_CONFIGURATION = "NEW_APP_CONFIGURATION"; 
	
	
	//UNSIGNED SSL DIALOG
	public static String UNSIGNED_SSL_TITLE = "UNSIGNED_SSL_TITLE";
	/**
	 * The UNSIGNED_SSL_ keys are TITLE, MESSAGE and PROCEED. They hold only their names as text
	 * and carry no certificate data.
	 */
	public static String UNSIGNED_SSL_MESSAGE = "UNSIGNED_SSL_MESSAGE";
	public static String UNSIGNED_SSL_PROCEED = "UNSIGNED_SSL_PROCEED";
	
	
	/**
	 * APP_REQUIRES_UPGRADE_TITLE pairs with APP_REQUIRES_UPGRADE_MESSAGE. BUTTON_LATER and
	 * BUTTON_UPGRADE join the BUTTON_ keys declared in other blocks.
	 */
	public static String APP_REQUIRES_UPGRADE_TITLE = "APP_REQUIRES_UPGRADE_TITLE";
	public static String APP_REQUIRES_UPGRADE_MESSAGE = "APP_REQUIRES_UPGRADE_MESSAGE";
	public static String BUTTON_LATER = "BUTTON_LATER";
    public static String BUTTON_UPGRADE = "BUTTON_UPGRADE";
    
  //RenderPageSelector
    public static String REPORT_ACTION_PAGE_SELECTOR = "REPORT_ACTION_PAGE_SELECTOR";  
    
    //GUI
    public static String GD_REPORT_FORMAT_UNAVAILABLE ="GD_REPORT_FORMAT_UNAVAILABLE";
    
   //browser compatibility
    public static String ALERT_BROWSER_COMPATIBLE_TITLE = "ALERT_BROWSER_COMPATIBLE_TITLE";
    /**
     * ALERT_BROWSER_COMPATIBLE_ pairs TITLE and MESSAGE. BUTTON_MORE is a prefix of
     * BUTTON_MORE_URL, and both hold their names only.
     */
    public static String ALERT_BROWSER_COMPATIBLE_MESSAGE = "ALERT_BROWSER_COMPATIBLE_MESSAGE";
    public static String BUTTON_MORE = "BUTTON_MORE";
    public static String BUTTON_MORE_URL = "BUTTON_MORE_URL";
    
    /**
     * A11Y_HINT_SPACE_NAME and A11Y_HINT_CONNS_ADD put HINT second, while
     * A11Y_CONNECTIONS_SAMPLES_HINT puts it last. A filter on A11Y_HINT_ returns the first two
     * only.
     */
    public static String A11Y_HINT_SPACE_NAME = "A11Y_HINT_SPACE_NAME";
    public static String A11Y_HINT_CONNS_ADD = "A11Y_HINT_CONNS_ADD";
	public static String A11Y_CONNECTIONS_SAMPLES_HINT = "A11Y_CONNECTIONS_SAMPLES_HINT";
	
	
	//Accessible Cell labels
    public static String A11Y_RENDER_GRID_CELL_TITLE_LABEL = "A11Y_RENDER_GRID_CELL_TITLE_LABEL";
    /**
     * The A11Y_RENDER_GRID_CELL_ keys end in TITLE_LABEL, SUBTITLE_LABEL, PATH_LABEL, OPEN_HINT,
     * DOWNLOAD_HINT and UNAVAILABLE_ERROR. TITLE_LABEL is contained in SUBTITLE_LABEL, so suffix
     * tests need the full ending.
     */
    public static String A11Y_RENDER_GRID_CELL_SUBTITLE_LABEL = "A11Y_RENDER_GRID_CELL_SUBTITLE_LABEL";
    public static String A11Y_RENDER_GRID_CELL_PATH_LABEL = "A11Y_RENDER_GRID_CELL_PATH_LABEL";
    public static String A11Y_RENDER_GRID_CELL_OPEN_HINT = "A11Y_RENDER_GRID_CELL_OPEN_HINT";
    public static String A11Y_RENDER_GRID_CELL_DOWNLOAD_HINT = "A11Y_RENDER_GRID_CELL_DOWNLOAD_HINT";
    public static String A11Y_RENDER_GRID_CELL_UNAVAILABLE_ERROR = "A11Y_RENDER_GRID_CELL_UNAVAILABLE_ERROR";
   
    //Accessibility hints
	public static String A11Y_SPACE_CLOSE_LABEL = "A11Y_SPACE_CLOSE_LABEL";
	/**
	 * The A11Y_SPACE_ labels here are CLOSE, BROWSE, AUTH_SETTINGS and WALLPAPER_SETTINGS, each
	 * ending _LABEL. More A11Y_SPACE_ keys follow with other endings.
	 */
	public static String A11Y_SPACE_BROWSE_LABEL = "A11Y_SPACE_BROWSE_LABEL";
	public static String A11Y_SPACE_AUTH_SETTINGS_LABEL = "A11Y_SPACE_AUTH_SETTINGS_LABEL";
	public static String A11Y_SPACE_WALLPAPER_SETTINGS_LABEL = "A11Y_SPACE_WALLPAPER_SETTINGS_LABEL";
	
	/**
	 * A11Y_SPACE_TITLE_LABEL and A11Y_SPACE_TITLE_HINT differ only in the last word. The EDITMODE
	 * keys end in DONE_HINT and DELETE.
	 */
	public static String A11Y_SPACE_REFRESH_CONTENT_ANNOUNCEMENT = "A11Y_SPACE_REFRESH_CONTENT_ANNOUNCEMENT";
	public static String A11Y_SPACE_TITLE_LABEL = "A11Y_SPACE_TITLE_LABEL";	
	public static String A11Y_SPACE_TITLE_HINT = "A11Y_SPACE_TITLE_HINT";
	public static String A11Y_SPACE_EDITMODE_DONE_HINT = "A11Y_SPACE_EDITMODE_DONE_HINT";
	public static String A11Y_SPACE_EDITMODE_DELETE = "A11Y_SPACE_EDITMODE_DELETE";
	//1st param is space name, second is count
	public static String A11Y_SPACE_REPORTS_ADDED = "A11Y_SPACE_REPORTS_ADDED";	
	/**
	 * This key shares every word but the last with A11Y_SPACE_REPORTS_ADDED just above. Each is a
	 * separate key, and the note above the ADDED key is attached only to that declaration.
	 */
	public static String A11Y_SPACE_REPORTS_REMOVED = "A11Y_SPACE_REPORTS_REMOVED";
	
	//personal space accessible labels
	public static String A11Y_SHORTCUT_HINT = "A11Y_SHORTCUT_HINT";
	/**
	 * A11Y_SHORTCUT_HINT and A11Y_SHORTCUT_NOMOD_HINT differ by NOMOD_ in the middle, so neither
	 * is a prefix of the other. The short A11Y_ keys ADD, DELETE and BACK follow.
	 */
	public static String A11Y_SHORTCUT_NOMOD_HINT = "A11Y_SHORTCUT_NOMOD_HINT";
	public static String A11Y_ADD = "A11Y_ADD";
	public static String A11Y_DELETE = "A11Y_DELETE";
	public static String A11Y_BACK = "A11Y_BACK";
	public static String A11Y_ADD_CONN_HINT = "A11Y_ADD_CONN_HINT";
	
	//Search results cell labels
	public static String A11Y_SEARCH_RESULT_FOLDER_SUBTITLE_LABEL = "A11Y_SEARCH_RESULT_FOLDER_SUBTITLE_LABEL";
	/**
	 * The two search-result keys differ only in FOLDER versus REPORT, and both end SUBTITLE_LABEL
	 * like the render-grid subtitle key.
	 */
	public static String A11Y_SEARCH_RESULT_REPORT_SUBTITLE_LABEL = "A11Y_SEARCH_RESULT_REPORT_SUBTITLE_LABEL";
	
	//Browse
	public static String A11Y_BROWSE_SCROLL_PAGE_ANNOUNCEMENT = "A11Y_BROWSE_SCROLL_PAGE_ANNOUNCEMENT";
	/**
	 * The A11Y_BROWSE_ keys end in SCROLL_PAGE_ANNOUNCEMENT, FOLDER_LABEL and REFRESH. Only the
	 * first uses the ANNOUNCEMENT ending shared with some A11Y_SPACE_ and A11Y_WALLPAPER_ keys.
	 */
	public static String A11Y_BROWSE_FOLDER_LABEL = "A11Y_BROWSE_FOLDER_LABEL";
	public static String A11Y_BROWSE_REFRESH = "A11Y_BROWSE_REFRESH";
	
	//Saved Outputs
	public static String A11Y_BURST_VALUE_LABEL = "A11Y_BURST_VALUE_LABEL";
	/**
	 * The saved-output keys add four format keys, PDF, CSV, XLS and HTML, to the two local-copy
	 * keys. A11Y_SAVED_OUTPUT_LOCAL_COPY_AVAILABLE is contained in neither UNAVAILABLE key,
	 * because UN comes before AVAILABLE.
	 */
	public static String A11Y_SAVED_OUTPUT_LOCAL_COPY_AVAILABLE = "A11Y_SAVED_OUTPUT_LOCAL_COPY_AVAILABLE";
	public static String A11Y_SAVED_OUTPUT_LOCAL_COPY_UNAVAILABLE = "A11Y_SAVED_OUTPUT_LOCAL_COPY_UNAVAILABLE";
	public static String A11Y_SAVED_OUTPUT_PDF = "A11Y_SAVED_OUTPUT_PDF";
	public static String A11Y_SAVED_OUTPUT_CSV = "A11Y_SAVED_OUTPUT_CSV";
	public static String A11Y_SAVED_OUTPUT_XLS = "A11Y_SAVED_OUTPUT_XLS";
	public static String A11Y_SAVED_OUTPUT_HTML = "A11Y_SAVED_OUTPUT_HTML";
	
	//Wallpaper settings
	public static String A11Y_WALLPAPER_BLACK_LABEL = "A11Y_WALLPAPER_BLACK_LABEL";
	/**
	 * The colour and picture labels each end _LABEL after one word.
	 * A11Y_WALLPAPER_SELECT_PHOTO_LABEL and A11Y_WALLPAPER_SETTINGS_OPENED_ANNOUNCEMENT break that
	 * one-word pattern, so code stripping prefix and suffix to get a wallpaper name gets
	 * SELECT_PHOTO or nothing for them.
	 */
	public static String A11Y_WALLPAPER_RED_LABEL = "A11Y_WALLPAPER_RED_LABEL";
	public static String A11Y_WALLPAPER_YELLOW_LABEL = "A11Y_WALLPAPER_YELLOW_LABEL";
	public static String A11Y_WALLPAPER_GREEN_LABEL = "A11Y_WALLPAPER_GREEN_LABEL";
	public static String A11Y_WALLPAPER_BLUE_LABEL = "A11Y_WALLPAPER_BLUE_LABEL";
	public static String A11Y_WALLPAPER_PURPLE_LABEL = "A11Y_WALLPAPER_PURPLE_LABEL";
	public static String A11Y_WALLPAPER_STEEL_LABEL = "A11Y_WALLPAPER_STEEL_LABEL";
	public static String A11Y_WALLPAPER_METAL_LABEL = "A11Y_WALLPAPER_METAL_LABEL";
	public static String A11Y_WALLPAPER_GLASS_LABEL = "A11Y_WALLPAPER_GLASS_LABEL";
	public static String A11Y_WALLPAPER_DROPS_LABEL = "A11Y_WALLPAPER_DROPS_LABEL";
	public static String A11Y_WALLPAPER_REFLECTION_LABEL = "A11Y_WALLPAPER_REFLECTION_LABEL";
	public static String A11Y_WALLPAPER_DAISIES_LABEL = "A11Y_WALLPAPER_DAISIES_LABEL";
	public static String A11Y_WALLPAPER_GRASS_LABEL = "A11Y_WALLPAPER_GRASS_LABEL";
	public static String A11Y_WALLPAPER_JELLYBEANS_LABEL = "A11Y_WALLPAPER_JELLYBEANS_LABEL";
	public static String A11Y_WALLPAPER_WOOD_LABEL = "A11Y_WALLPAPER_WOOD_LABEL";
	public static String A11Y_WALLPAPER_SELECT_PHOTO_LABEL = "A11Y_WALLPAPER_SELECT_PHOTO_LABEL";
	public static String A11Y_WALLPAPER_SETTINGS_OPENED_ANNOUNCEMENT = "A11Y_WALLPAPER_SETTINGS_OPENED_ANNOUNCEMENT";
	
	//Authentication settings
	public static String A11Y_USER_AUTHENTICATION_SETTINGS_OPENED_ANNOUNCEMENT = "A11Y_USER_AUTHENTICATION_SETTINGS_OPENED_ANNOUNCEMENT";

	
	//miscellaneous - logos, download notices, action performed/unavailable info
	public static String A11Y_IBM_LOGO  = "A11Y_IBM_LOGO";
	
	/**
	 * The download announcement keys run START, PAUSE, FINISH and FAILED. Three use a verb stem
	 * and FAILED uses a past form.
	 */
	public static String A11Y_SPACE_START_DOWNLOAD_REPORT = "A11Y_SPACE_START_DOWNLOAD_REPORT";
	public static String A11Y_SPACE_PAUSE_DOWNLOAD_REPORT = "A11Y_SPACE_PAUSE_DOWNLOAD_REPORT";
	public static String A11Y_SPACE_FINISH_DOWNLOAD_REPORT = "A11Y_SPACE_FINISH_DOWNLOAD_REPORT";
	public static String A11Y_SPACE_FAILED_DOWNLOAD_REPORT = "A11Y_SPACE_FAILED_DOWNLOAD_REPORT";

	//drawing
	public static String A11Y_DRAW_BOX = "A11Y_DRAW_BOX";
	/**
	 * The drawing keys pair INCR and DECR for WIDTH and HEIGHT, and A11Y_DONE follows.
	 * A11Y_DRAW_TOOLBAR_TEXT parallels DRAW_TOOLBAR_TEXT by adding the A11Y_ prefix.
	 */
	public static String A11Y_INCR_WIDTH = "A11Y_INCR_WIDTH";
	public static String A11Y_DECR_WIDTH = "A11Y_DECR_WIDTH";
	public static String A11Y_INCR_HEIGHT = "A11Y_INCR_HEIGHT";
	public static String A11Y_DECR_HEIGHT = "A11Y_DECR_HEIGHT";
	public static String A11Y_DONE = "A11Y_DONE";
	public static String A11Y_DRAW_TOOLBAR_TEXT = "A11Y_DRAW_TOOLBAR_TEXT";
	
	//iOS - Aria labels
	public static String A11Y_DL_PAGES = "A11Y_DL_PAGES";
	/**
	 * A11Y_DL_PAGES has HINT and _CW variants. A11Y_DL_PAGES is a prefix of all three, so exact
	 * matching is needed. A11Y_DRAW is likewise a prefix of A11Y_DRAW_HINT, A11Y_DRAW_SPACE_HINT
	 * and A11Y_DRAW_BOX.
	 */
	public static String A11Y_DL_PAGES_HINT = "A11Y_DL_PAGES_HINT";
	public static String A11Y_DL_PAGES_CW = "A11Y_DL_PAGES_CW";
	public static String A11Y_DL_PAGES_HINT_CW = "A11Y_DL_PAGES_HINT_CW";
	public static String A11Y_DRAW = "A11Y_DRAW";
	public static String A11Y_DRAW_HINT = "A11Y_DRAW_HINT";
	public static String A11Y_DRAW_SPACE_HINT = "A11Y_DRAW_SPACE_HINT";
	public static String A11Y_REPORT_CLOSE = "A11Y_REPORT_CLOSE";
	public static String A11Y_LOADING = "A11Y_LOADING";
	public static String A11Y_CONNECTING = "A11Y_CONNECTING";
	/**
	 * A11Y_PAGE_NUMBER and A11Y_TAB_NUMBER each have a _HINT partner. A11Y_PAGES_NUMBER, declared
	 * below, differs from A11Y_PAGE_NUMBER by one S.
	 */
	public static String A11Y_PAGE_NUMBER = "A11Y_PAGE_NUMBER";
	public static String A11Y_PAGE_NUMBER_HINT = "A11Y_PAGE_NUMBER_HINT";
	public static String A11Y_TAB_NUMBER = "A11Y_TAB_NUMBER";
	public static String A11Y_TAB_NUMBER_HINT = "A11Y_TAB_NUMBER_HINT";
	
	
	public static String A11Y_PAGES_NUMBER = "A11Y_PAGES_NUMBER";
	/**
	 * A11Y_DOWNLOAD_ALL is a prefix of A11Y_DOWNLOAD_ALL_HINT but not of A11Y_DOWNLOADING, since
	 * the letters diverge after DOWNLOAD.
	 */
	public static String A11Y_DOWNLOAD_ALL = "A11Y_DOWNLOAD_ALL";
	public static String A11Y_DOWNLOAD_ALL_HINT = "A11Y_DOWNLOAD_ALL_HINT";
	//iOS - Aria labels
	public static String A11Y_DOWNLOADING = "A11Y_DOWNLOADING"; //1st param is page #, 2nd is Error, Paused, etc.
	/**
	 * A11Y_REPORT_ACTIONS_LABEL and A11Y_REPORT_ACTIONS_HINT follow the label/hint pairing, and
	 * A11Y_CHANGE_TAB stands alone.
	 */
	public static String A11Y_REPORT_ACTIONS_LABEL = "A11Y_REPORT_ACTIONS_LABEL";
	public static String A11Y_REPORT_ACTIONS_HINT = "A11Y_REPORT_ACTIONS_HINT";	
	public static String A11Y_CHANGE_TAB = "A11Y_CHANGE_TAB";
	
	
	//Client Cert Password Dialog
	public static String CLIENTCERT_PASSWORD_TITLE = "CLIENTCERT_PASSWORD_TITLE";
	/**
	 * The CLIENTCERT_ keys cover the password prompt (TITLE, HELP, TEXTFIELD_HINT) and four
	 * failure keys. They hold only their names and no certificate or password data.
	 */
	public static String CLIENTCERT_PASSWORD_HELP = "CLIENTCERT_PASSWORD_HELP";
	public static String CLIENTCERT_PASSWORD_TEXTFIELD_HINT = "CLIENTCERT_PASSWORD_TEXTFIELD_HINT";
	public static String CLIENTCERT_IDENTITY_FAIL = "CLIENTCERT_IDENTITY_FAIL";
	public static String CLIENTCERT_AUTH_FAIL = "CLIENTCERT_AUTH_FAIL";
	public static String CLIENTCERT_LOAD_FAIL = "CLIENTCERT_LOAD_FAIL";
	public static String CLIENTCERT_BAD_INPUTSTREAM = "CLIENTCERT_BAD_INPUTSTREAM";
	

	//CMIDs for mobile config
	public static String MISSING_URL = "MISSING_URL";
	/**
	 * Config field keys come in MISSING_/INVALID_ pairs for PASSTHROUGH, AUTODWN, SRVRNOTE,
	 * DISPSAMP and MAINTAIN_APP_STATE. Swapping the prefix gives the partner key. URL breaks the
	 * pattern: MISSING_URL pairs with URL_TOOBIG, and no INVALID_URL key exists here.
	 */
	public static String URL_TOOBIG = "URL_TOOBIG";
	
	public static String MISSING_PASSTHROUGH = "MISSING_PASSTHROUGH";
	public static String INVALID_PASSTHROUGH = "INVALID_PASSTHROUGH";
	
	
	public static String MISSING_AUTODWN = "MISSING_AUTODWN";
	public static String INVALID_AUTODWN = "INVALID_AUTODWN";
	public static String MISSING_SRVRNOTE = "MISSING_SRVRNOTE";
	public static String INVALID_SRVRNOTE = "INVALID_SRVRNOTE";
	public static String MISSING_DISPSAMP = "MISSING_DISPSAMP";
	public static String INVALID_DISPSAMP = "INVALID_DISPSAMP";
	/**
	 * The PWD_ keys name HASSPACE, LENGTH, COMPLEXITY and EMPTY. No password rule, length or
	 * character set is stored in this class; only the key text is.
	 */
	public static String PWD_HASSPACE = "PWD_HASSPACE";
	public static String PWD_LENGTH = "PWD_LENGTH";
	public static String PWD_COMPLEXITY = "PWD_COMPLEXITY";
	public static String PWD_EMPTY = "PWD_EMPTY";
	
	/**
	 * CAMFACTORY_FAIL, HMAC_FAIL and CALC_HMAC_FAIL are failure keys used as they stand. HMAC_FAIL
	 * is contained in CALC_HMAC_FAIL, so a suffix test returns both.
	 */
	public static String CAMFACTORY_FAIL = "CAMFACTORY_FAIL";
	public static String HMAC_FAIL = "HMAC_FAIL";
	public static String CALC_HMAC_FAIL = "CALC_HMAC_FAIL";
	
	/**
	 * These two keys complete the MISSING_/INVALID_ pairs with MAINTAIN_APP_STATE. The missing
	 * space before the equals sign has no effect on the values.
	 */
	public static String MISSING_MAINTAIN_APP_STATE= "MISSING_MAINTAIN_APP_STATE";
	public static String INVALID_MAINTAIN_APP_STATE= "INVALID_MAINTAIN_APP_STATE";
	
	/**
	 * The LABEL_ names spell fields out differently from the MISSING_ keys: LABEL_AUTODOWNLOAD
	 * against MISSING_AUTODWN, LABEL_SRVR_NOTIF against MISSING_SRVRNOTE. A field tag cannot be
	 * moved between the two sets unchanged.
	 */
	public static String MOBILE_CONFIG_TITLE = "MOBILE_CONFIG_TITLE";
	public static String LABEL_SRVR_URL = "LABEL_SRVR_URL";
	public static String LABEL_PASSTHROUGH = "LABEL_PASSTHROUGH";
	public static String LABEL_AUTODOWNLOAD = "LABEL_AUTODOWNLOAD";
	public static String LABEL_SRVR_NOTIF = "LABEL_SRVR_NOTIF";
	public static String LABEL_DISP_SAMPLE = "LABEL_DISP_SAMPLE";
	public static String LABEL_CONFIG_PWD = "LABEL_CONFIG_PWD";
	
	/**
	 * LABEL_ON and LABEL_OFF are both two or three letters after the prefix. LABEL_LEFTTAB and
	 * LABEL_TOPTAB join words with no underscore, unlike LABEL_CERTIFICATE_PINNING.
	 */
	public static String LABEL_CALC_BUTTON = "LABEL_CALC_BUTTON";	
	public static String LABEL_ON = "LABEL_ON";
	public static String LABEL_OFF = "LABEL_OFF";
	public static String LABEL_LEFTTAB = "LABEL_LEFTTAB";
	public static String LABEL_TOPTAB = "LABEL_TOPTAB";
	public static String LABEL_CERTIFICATE_PINNING = "LABEL_CERTIFICATE_PINNING";
	
	/**
	 * LABEL_MAINTAIN_APP_STATE and its _DESC partner mirror SETTING_MAINTAIN_APP_STATE and
	 * SETTING_MAINTAIN_APP_STATE_DESC. Same wording with a different prefix gives four keys.
	 */
	public static String LABEL_MAINTAIN_APP_STATE= "LABEL_MAINTAIN_APP_STATE";
	public static String LABEL_MAINTAIN_APP_STATE_DESC= "LABEL_MAINTAIN_APP_STATE_DESC";
	
	/**
	 * CERTIFICATE_PINNING_HELP, PASSWORD_HELP and URL_RESULT_HELP1 end in HELP; the last adds a 1
	 * with no underscore. PASSWORD_HELP is also contained in URL_PASSWORD_HELP and
	 * CLIENTCERT_PASSWORD_HELP.
	 */
	public static String CERTIFICATE_PINNING_HELP = "CERTIFICATE_PINNING_HELP";
	public static String PASSWORD_HELP = "PASSWORD_HELP";
	public static String URL_RESULT_HELP1 = "URL_RESULT_HELP1";
	
	//Part II of iOS
	public static String URL_PBKDF_FAIL= "URL_PBKDF_FAIL";
	/**
	 * These failure keys are named after setup steps (salt, HMAC create, HMAC init, token) and end
	 * in _FAIL. HMAC_CREATE_FAIL and HMAC_INIT_FAIL share HMAC_ with HMAC_FAIL, so a prefix filter
	 * returns all of them.
	 */
	public static String SALT_GENERATE_FAIL= "SALT_GENERATE_FAIL";
	public static String HMAC_CREATE_FAIL= "HMAC_CREATE_FAIL";
	public static String HMAC_INIT_FAIL= "HMAC_INIT_FAIL";
	public static String HMAC_TOKEN_FAIL = "HMAC_TOKEN_FAIL";
	/**
	 * URL_MALFORMED, URL_EXAMPLE_URL and URL_DISP_TARGET share URL_ with the URL_PASSWORD_ keys.
	 * INVALID_CERT_HASH pairs with no MISSING_ key.
	 */
	public static String URL_MALFORMED = "URL_MALFORMED";	
	public static String URL_EXAMPLE_URL = "URL_EXAMPLE_URL";
	public static String URL_DISP_TARGET = "URL_DISP_TARGET";
	public static String INVALID_CERT_HASH = "INVALID_CERT_HASH";
	
	
	 //Aria Labels for password
	public static String ARIA_LABEL_URL_IOS_CONFIG_OUTPUT_SUCCESS = "ARIA_LABEL_URL_IOS_CONFIG_OUTPUT_SUCCESS";
	/**
	 * The ARIA_LABEL_URL_ keys cross two platform tags with SUCCESS and ERROR, giving four keys,
	 * plus one shared ARIA_LABEL_URL_CONFIG_OUTPUT_HINT with no platform tag.
	 */
	public static String ARIA_LABEL_URL_ANDROID_CONFIG_OUTPUT_SUCCESS = "ARIA_LABEL_URL_ANDROID_CONFIG_OUTPUT_SUCCESS";
	public static String ARIA_LABEL_URL_IOS_CONFIG_OUTPUT_ERROR = "ARIA_LABEL_URL_IOS_CONFIG_OUTPUT_ERROR";
	public static String ARIA_LABEL_URL_ANDROID_CONFIG_OUTPUT_ERROR = "ARIA_LABEL_URL_ANDROID_CONFIG_OUTPUT_ERROR";
	public static String ARIA_LABEL_URL_CONFIG_OUTPUT_HINT = "ARIA_LABEL_URL_CONFIG_OUTPUT_HINT";
	
	//SKINS
	public static String SKIN_FRAGMENT_TITLE = "SKIN_FRAGMENT_TITLE";
	/**
	 * The skin keys use both SKIN_ and SKINS_, as in SKINS_NOT_A_GROUP. GROUP_BROWSE_LABEL and
	 * BROWSE_GROUP_BUTTON have no skin prefix, so a filter on SKIN_ misses all three.
	 */
	public static String SKIN_UPLOAD_TITLE = "SKIN_UPLOAD_TITLE";
	public static String GROUP_BROWSE_LABEL = "GROUP_BROWSE_LABEL";
	public static String BROWSE_GROUP_BUTTON = "BROWSE_GROUP_BUTTON";
	public static String SKIN_SUBMIT = "SKIN_SUBMIT";
	public static String SKINS_NOT_A_GROUP = "SKINS_NOT_A_GROUP";
	public static String SKIN_FAILURE = "SKIN_FAILURE";
	public static String SKIN_GROUP_AND_ZIP_REQUIRED = "SKIN_GROUP_AND_ZIP_REQUIRED";
	public static String SKIN_NAME_AND_GROUP_REQUIRED = "SKIN_NAME_AND_GROUP_REQUIRED";
	public static String SKIN_CONFIRM_DELETE = "SKIN_CONFIRM_DELETE";
	public static String SKIN_CHOOSE_TO_DELETE = "SKIN_CHOOSE_TO_DELETE";
	public static String SKIN_NAME = "SKIN_NAME";
	/**
	 * ADMIN_SKIN_NAME contains SKIN_NAME, so a suffix test on SKIN_NAME returns both.
	 * ADMIN_SKIN_GROUP and ADMIN_SKIN_ACTION complete the ADMIN_ set.
	 */
	public static String ADMIN_SKIN_NAME = "ADMIN_SKIN_NAME";
	public static String ADMIN_SKIN_GROUP = "ADMIN_SKIN_GROUP";
	public static String ADMIN_SKIN_ACTION = "ADMIN_SKIN_ACTION";
	/**
	 * SKIN_EDIT_TITLE and SKIN_ADD_TITLE pair with SKIN_ADD_TEXT and SKIN_REMOVE_TEXT.
	 * SKIN_EDIT_UPLOAD_TITLE differs from SKIN_EDIT_TITLE by UPLOAD_ in the middle, so the shorter
	 * key is not its prefix.
	 */
	public static String SKIN_EDIT_TITLE = "SKIN_EDIT_TITLE";
	public static String SKIN_ADD_TITLE = "SKIN_ADD_TITLE";
	public static String SKIN_ADD_TEXT = "SKIN_ADD_TEXT";
	public static String SKIN_REMOVE_TEXT = "SKIN_REMOVE_TEXT";
	public static String SKIN_PROPERTIES = "SKIN_PROPERTIES";
	public static String SKIN_SELECT = "SKIN_SELECT";
	public static String SKIN_SELECT_ALL_CHECKBOX_LABEL = "SKIN_SELECT_ALL_CHECKBOX_LABEL";
	public static String SKIN_EDIT_UPLOAD_TITLE = "SKIN_EDIT_UPLOAD_TITLE";

	//Server Configuration CMIDs
	
	public static String SRV_CONF_FRAGMENT_TITLE = "SRV_CONF_FRAGMENT_TITLE";
	/**
	 * The SRV_CONF_ page keys come first, then grid, property-column and group keys.
	 * SRV_CONF_PROPERTY_ prefixes both the column titles and every per-property key below, so that
	 * prefix alone does not separate them.
	 */
	public static String SRV_CONF_PAGE_CAPTION_BAR_TITLE = "SRV_CONF_PAGE_CAPTION_BAR_TITLE";
	public static String SRV_CONF_PAGE_DESCRIPTION = "SRV_CONF_PAGE_DESCRIPTION";
	public static String SRV_CONF_BUTTON_SAVE_CONFIGURATION = "SRV_CONF_BUTTON_SAVE_CONFIGURATION";
	public static String SRV_CONF_GRID_NO_DATA_MESSAGE = "SRV_CONF_GRID_NO_DATA_MESSAGE";
	public static String SRV_CONF_GRID_LOADING_MESSAGE = "SRV_CONF_GRID_LOADING_MESSAGE";
	public static String SRV_CONF_PROPERTY_TITLE= "SRV_CONF_PROPERTY_TITLE";
	public static String SRV_CONF_PROPERTY_VALUE= "SRV_CONF_PROPERTY_VALUE";
	public static String SRV_CONF_PROPERTY_GROUP_POLICY= "SRV_CONF_PROPERTY_GROUP_POLICY";
	public static String SRV_CONF_PROPERTY_GROUP_SECURITY= "SRV_CONF_PROPERTY_GROUP_SECURITY";
	public static String SRV_CONF_PROPERTY_GROUP_NOTIFICATION= "SRV_CONF_PROPERTY_GROUP_NOTIFICATION";
	public static String SRV_CONF_PROPERTY_GROUP_LOCATION_INTELLIGENCE= "SRV_CONF_PROPERTY_GROUP_LOCATION_INTELLIGENCE";
	/**
	 * Property keys name their units in the text, for example _HOURS, _DAYS, _SECONDS, _BYTES and
	 * _MEGABYTES. No number, limit or default for any property is stored in this class.
	 */
	public static String SRV_CONF_PROPERTY_APN_CHECK_FREQUENCY_HOURS= "SRV_CONF_PROPERTY_APN_CHECK_FREQUENCY_HOURS";
	public static String SRV_CONF_PROPERTY_APN_EXPIRED_THRESHOLD_DAYS= "SRV_CONF_PROPERTY_APN_EXPIRED_THRESHOLD_DAYS";
	public static String SRV_CONF_PROPERTY_APN_FEEDBACK_INTERVAL_HOURS= "SRV_CONF_PROPERTY_APN_FEEDBACK_INTERVAL_HOURS";
	public static String SRV_CONF_PROPERTY_APN_LEVEL= "SRV_CONF_PROPERTY_APN_LEVEL";
	public static String SRV_CONF_PROPERTY_APN_NOTIFICATION_EMAIL= "SRV_CONF_PROPERTY_APN_NOTIFICATION_EMAIL";
	public static String SRV_CONF_PROPERTY_CACHE_IOS_STORAGE_ENCRYPTION= "SRV_CONF_PROPERTY_CACHE_IOS_STORAGE_ENCRYPTION";	
	public static String SRV_CONF_PROPERTY_CLIENT_ENABLE_SCREEN_CAPTURE= "SRV_CONF_PROPERTY_CLIENT_ENABLE_SCREEN_CAPTURE";	
	public static String SRV_CONF_PROPERTY_EMAIL_SUBJECT_LINE= "SRV_CONF_PROPERTY_EMAIL_SUBJECT_LINE";	
	public static String SRV_CONF_PROPERTY_CREDENTIAL_CACHE_DURATION_HOURS= "SRV_CONF_PROPERTY_CREDENTIAL_CACHE_DURATION_HOURS";	
	public static String SRV_CONF_PROPERTY_DRILL_TARGET_AGE_DIFFERENCE_RERUN_THRESHOLD_HOURS= "SRV_CONF_PROPERTY_DRILL_TARGET_AGE_DIFFERENCE_RERUN_THRESHOLD_HOURS";		
	public static String SRV_CONF_PROPERTY_ENABLE_HTML5_PROMPT_CONTROLS= "SRV_CONF_PROPERTY_ENABLE_HTML5_PROMPT_CONTROLS";		
	public static String SRV_CONF_PROPERTY_JSR179_COST_ALLOWED= "SRV_CONF_PROPERTY_JSR179_COST_ALLOWED";
	public static String SRV_CONF_PROPERTY_JSR179_HORIZONTAL_ACCURACY= "SRV_CONF_PROPERTY_JSR179_HORIZONTAL_ACCURACY";	
	public static String SRV_CONF_PROPERTY_JSR179_POWER_CONSUMPTION= "SRV_CONF_PROPERTY_JSR179_POWER_CONSUMPTION";		
	public static String SRV_CONF_PROPERTY_JSR179_VERTICAL_ACCURACY= "SRV_CONF_PROPERTY_JSR179_VERTICAL_ACCURACY";		
	public static String SRV_CONF_PROPERTY_LEASE_DURATION_HOURS= "SRV_CONF_PROPERTY_LEASE_DURATION_HOURS";		
	public static String SRV_CONF_PROPERTY_LOCATION_ENABLE_HOTGPS= "SRV_CONF_PROPERTY_LOCATION_ENABLE_HOTGPS";		
	public static String SRV_CONF_PROPERTY_PORTAL_CONSUMER_ROOT= "SRV_CONF_PROPERTY_PORTAL_CONSUMER_ROOT";	
	public static String SRV_CONF_PROPERTY_REPORTS_BLACKBERRY_MAX_MESSAGE_SIZE_BYTES= "SRV_CONF_PROPERTY_REPORTS_BLACKBERRY_MAX_MESSAGE_SIZE_BYTES";		
	public static String SRV_CONF_PROPERTY_MOBILE_CLIENT_MAX_REPORT_OUTPUT_SIZE_MEGABYTES= "SRV_CONF_PROPERTY_MOBILE_CLIENT_MAX_REPORT_OUTPUT_SIZE_MEGABYTES";	
	public static String SRV_CONF_PROPERTY_REPORTS_FIRST_PAGE_THUMBNAIL_ONLY= "SRV_CONF_PROPERTY_REPORTS_FIRST_PAGE_THUMBNAIL_ONLY";		
	public static String SRV_CONF_PROPERTY_REPORTS_MAX_AGE_DAYS= "SRV_CONF_PROPERTY_REPORTS_MAX_AGE_DAYS";		
	public static String SRV_CONF_PROPERTY_REPORTS_MAX_PAGES= "SRV_CONF_PROPERTY_REPORTS_MAX_PAGES";		
	public static String SRV_CONF_PROPERTY_SCHEDULER_CLIENT_TOLERANCE_HOURS= "SRV_CONF_PROPERTY_SCHEDULER_CLIENT_TOLERANCE_HOURS";		
	public static String SRV_CONF_PROPERTY_SECURITY_CODE_MAX_LOGIN_ATTEMPTS= "SRV_CONF_PROPERTY_SECURITY_CODE_MAX_LOGIN_ATTEMPTS";	
	public static String SRV_CONF_PROPERTY_SECURITY_CODE_SESSION_TIMEOUT_SECONDS= "SRV_CONF_PROPERTY_SECURITY_CODE_SESSION_TIMEOUT_SECONDS";	
	public static String SRV_CONF_PROPERTY_THUMBNAIL_TYPE= "SRV_CONF_PROPERTY_THUMBNAIL_TYPE";
	public static String SRV_CONF_PROPERTY_SKINS_TYPE= "SRV_CONF_PROPERTY_SKINS_TYPE";
	//CAF
	
	public static String SRV_CONF_CAF_VALIDATION_ERROR = "SRV_CONF_CAF_VALIDATION_ERROR";
	/**
	 * The CAF validation keys cover missing parameters, type checks, string length, numeric
	 * bounds, enums, patterns and URLs. SRV_CONF_CAF_VALIDATION_ERROR is a prefix of none of the
	 * others, since each adds a different word after VALIDATION_.
	 */
	public static String SRV_CONF_CAF_VALIDATION_PARAMETER_NOT_FOUND = "SRV_CONF_CAF_VALIDATION_PARAMETER_NOT_FOUND";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_BOOLEAN  = "SRV_CONF_CAF_VALIDATION_TYPE_BOOLEAN";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_STRING_MIN_LEN = "SRV_CONF_CAF_VALIDATION_TYPE_STRING_MIN_LEN";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_STRING_MAX_LEN = "SRV_CONF_CAF_VALIDATION_TYPE_STRING_MAX_LEN";
	public static String SRV_CONF_CAF_VALIDATION_NUMERIC_MIN = "SRV_CONF_CAF_VALIDATION_NUMERIC_MIN";
	public static String SRV_CONF_CAF_VALIDATION_NUMERIC_MAX = "SRV_CONF_CAF_VALIDATION_NUMERIC_MAX";
	public static String SRV_CONF_CAF_VALIDATION_NUMERIC_NAN = "SRV_CONF_CAF_VALIDATION_NUMERIC_NAN";
	public static String SRV_CONF_CAF_VALIDATION_INTEGRAL = "SRV_CONF_CAF_VALIDATION_INTEGRAL";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_INT = "SRV_CONF_CAF_VALIDATION_TYPE_INT";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_LONG = "SRV_CONF_CAF_VALIDATION_TYPE_LONG";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_UNSIGNED_INT = "SRV_CONF_CAF_VALIDATION_TYPE_UNSIGNED_INT";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_FLOAT = "SRV_CONF_CAF_VALIDATION_TYPE_FLOAT";
	public static String SRV_CONF_CAF_VALIDATION_TYPE_DOUBLE = "SRV_CONF_CAF_VALIDATION_TYPE_DOUBLE";
	public static String SRV_CONF_CAF_VALIDATION_ENUM_EMPTY = "SRV_CONF_CAF_VALIDATION_ENUM_EMPTY";
	public static String SRV_CONF_CAF_VALIDATION_ENUM_NOT_FOUND = "SRV_CONF_CAF_VALIDATION_ENUM_NOT_FOUND";
	public static String SRV_CONF_CAF_VALIDATION_PATTERN = "SRV_CONF_CAF_VALIDATION_PATTERN";
	public static String SRV_CONF_CAF_VALIDATION_INVALID_URL = "SRV_CONF_CAF_VALIDATION_INVALID_URL";
	
	
	/**
	 * SRV_CONF_FRAGMENT_SAVED_RESPONSE shares SRV_CONF_FRAGMENT_ with SRV_CONF_FRAGMENT_TITLE. A
	 * filter on that prefix returns both.
	 */
	public static String SRV_CONF_FRAGMENT_SAVED_RESPONSE = "SRV_CONF_FRAGMENT_SAVED_RESPONSE";
	/**
	 * The value repeats the field name letter for letter and starts SRC_CONF_, not SRV_CONF_. A
	 * prefix filter on SRV_CONF_ therefore leaves this key out, and any table keyed on it must use
	 * the SRC_ text.
	 */
	public static String SRC_CONF_FRAGMENT_SAVED_DIALOG_TITLE = "SRC_CONF_FRAGMENT_SAVED_DIALOG_TITLE";
}
