/*
 * Constants and static logging helpers shared by the mobile VM code. Several groups are bit flags
 * meant to be OR-ed into one mask: fonts, node styles and commands. The others are plain
 * enumerations, most of which use -1 or 0 as a null value. Logging goes through two optional
 * static ILGLogger slots. log, wouldLog and dispose each check both slots and skip any that is
 * null, so callers never need to check whether logging is set up. getBlobFormatFromFormat maps a
 * format name to a numeric blob format code.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.logging.ILGLogger;

/**
 * static class with helper methods and constants
 */
public class VM {
    public final static int VERSION = 0;

    // INT_SET_FOCUS
    // Numbers following op
    public final static int FOCUS_NULL = 0;
    /**
     * Focus modes that follow the focus opcode; FOCUS_NULL (0) means no row or column focus.
     */
    public final static int FOCUS_ROW = 1;
    public final static int FOCUS_COLUMN = 2;

    // INT_FIND
    // Numbers following op
    public final static int KEY_NULL = 0;
    /**
     * Key codes fall into three bands with gaps between them. Navigation and marking use 1 to 9,
     * paging, escape, enter and zoom use 100 to 105, and the two goto keys use 200 and 201.
     */
    public final static int KEY_LEFT = 1;
    public final static int KEY_RIGHT = 2;
    public final static int KEY_NEXT = 3;
    public final static int KEY_PREV = 4;
    public final static int KEY_HOME = 5;
    public final static int KEY_END = 6;
    public final static int KEY_UP = 7;
    public final static int KEY_DOWN = 8;
    public final static int KEY_TOGGLE_MARK = 9;
    public final static int KEY_ESCAPE = 100;
    public final static int KEY_PAGE_PREV = 101;
    public final static int KEY_PAGE_NEXT = 102;
    public final static int KEY_ENTER = 103;
    public final static int KEY_ZOOM_IN = 104;
    public final static int KEY_ZOOM_OUT = 105;
    public final static int KEY_ZOOM_GOTO = 200;
    public final static int KEY_PAGE_GOTO = 201;

    // INT_MOUSE
    // Numbers following op
    public final static int MOUSE_DOWN = 1;
    public final static int MOUSE_MOVE = 2;
    public final static int MOUSE_UP = 3;
    
    // INT_FONT
    // Numbers following op
    public final static int FONT_NORMAL = 0;
    /**
     * Font values are single bits so they combine with OR, for example FONT_BOLD | FONT_ITALIC =
     * 5; FONT_NORMAL (0) sets no bit.
     */
    public final static int FONT_BOLD = 1;
    public final static int FONT_UNDERLINE = 2;
    public final static int FONT_ITALIC = 4;
    public final static int FONT_TOOLTIP = 8;
    
    // INT_TEXT_ALIGN
    // Numbers following op
    public final static int TEXTALIGN_UNSET = -1;
    /**
     * TEXTALIGN_UNSET is -1 so that an unset alignment is not confused with left alignment, which
     * is 0; the vertical values below follow the same pattern.
     */
    public final static int TEXTALIGN_LEFT = 0;
    public final static int TEXTALIGN_RIGHT = 1;
    public final static int TEXTALIGN_CENTER = 2;
    
    // INT_TEXT_VALIGN
    // Numbers following op
    public final static int TEXTVALIGN_UNSET = -1;
    public final static int TEXTVALIGN_TOP = 0;
    public final static int TEXTVALIGN_MIDDLE = 1;
    public final static int TEXTVALIGN_BOTTOM = 2;
    
    // INT_IMAGE
    // Numbers following op
    public final static int IMAGE_NULL = 0;
    public final static int IMAGE_PNG = 1;
    public final static int IMAGE_JPEG = 2;
    public final static int IMAGE_HTML = 3;
    
    // NODESTYLE
    // Numbers following op
    public final static int NODESTYLE_SELECT_OBJECT = 1;
    /**
     * Each node style is a distinct power of two up to 0x40 (64), so one int can carry several
     * styles and each is tested with a bitwise AND.
     */
    public final static int NODESTYLE_SELECT_PAGE = 2;
    public final static int NODESTYLE_TABLE_LAYOUT = 4;
    public final static int NODESTYLE_DRILL_THROUGH = 8;
    public final static int NODESTYLE_MAILTO = 0x10;
    public final static int NODESTYLE_DRILL_UP = 0x20;
    public final static int NODESTYLE_DRILL_DOWN = 0x40;

    // Command info
    // Numbers following op
    public final static long COMMAND_FOCUS_OBJECT = 1;
    /**
     * Command flags are distinct powers of two from 1 up to 2^30 (1073741824), and no constant
     * uses 8. A set of available commands fits in one mask; for example, COMMAND_FOCUS_OBJECT |
     * COMMAND_PAGE = 257.
     */
    public final static long COMMAND_FOCUS_ROW = 2;
    public final static long COMMAND_FOCUS_COLUMN = 4;
    public final static long COMMAND_TABLE_ROW_PREV = 16;
    public final static long COMMAND_TABLE_ROW_NEXT = 32;
    public final static long COMMAND_TABLE_COL_PREV = 64;
    public final static long COMMAND_TABLE_COL_NEXT = 128;
    public final static long COMMAND_PAGE = 256;
    public final static long COMMAND_PAGE_NEXT = 512;
    public final static long COMMAND_PAGE_PREV = 1024;
    public final static long COMMAND_ZOOM_IN = 2048;
    public final static long COMMAND_ZOOM_OUT = 4096;
    public final static long COMMAND_ZOOM = 8192;
    public final static long COMMAND_FIND = 16384;
    public final static long COMMAND_FINDNEXT = 32768;
    public final static long COMMAND_MARK_CELL = 65536;
    public final static long COMMAND_UNMARK_CELL = 131072;
    public final static long COMMAND_DRILL_THROUGH = 262144;
    public final static long COMMAND_FONT_BIGGER = 524288;
    public final static long COMMAND_FONT_SMALLER = 1048576;
    public final static long COMMAND_SWITCH_TO_COL_FOCUS = 2097152;
    public final static long COMMAND_SWITCH_TO_ROW_FOCUS = 4194304;
    public final static long COMMAND_CLOSE = 8388608;
    public final static long COMMAND_BACK = 16777216;
    public final static long COMMAND_CALL = 33554432;
    public final static long COMMAND_LOOK_UP = 67108864;
    public final static long COMMAND_FOCUS_SUBOBJECT = 134217728;
    public final static long COMMAND_MAILTO = 268435456;
    public final static long COMMAND_DRILL_UP = 536870912;
    public final static long COMMAND_DRILL_DOWN = 1073741824;

    // text flow value for multilingual
    public final static int FLOW_LEFT_TO_RIGHT = 0;
    public final static int FLOW_RIGHT_TO_LEFT = 1;

    // Opcodes INT_*
    public final static int INT_NULL = -1;
    public final static int INT_END = 0;     // end of program. All function bodies end with this 
    public final static int INT_NOP = 1;     // for alignment
    public final static int INT_CALL = 2;
    public final static int INT_RETURN = 3;
    public final static int INT_META = 4;
    /**
     * Content opcodes start at 64; no opcode constant is defined for the values 5 to 63.
     */
    public final static int INT_BODY_BEGIN = 64;
    public final static int INT_BODY_END = 65;
    public final static int INT_FOOTER_BEGIN = 66;
    public final static int INT_FOOTER_END = 67;
    public final static int INT_NEXT_LINE = 68;
    public final static int INT_HEADER_BEGIN = 69;
    public final static int INT_HEADER_END = 70;
    public final static int INT_PAGE_BEGIN = 71;
    public final static int INT_PAGE_END = 72;
    public final static int INT_TABLE_BEGIN = 73;
    public final static int INT_TABLE_CELL = 80;
    public final static int INT_TABLE_END = 81;
    public final static int INT_TABLE_FREEZE = 82;
    public final static int INT_TABLE_ROW = 83;
    public final static int INT_TEXT = 84;
    public final static int INT_FONT = 85;
    public final static int INT_TEXT_COLOR = 86;
    public final static int INT_BACK_COLOR = 87;
    public final static int INT_TEXT_ALIGN = 88;
    public final static int INT_IMAGE = 89;
    public final static int INT_GROUP_BEGIN = 90;
    public final static int INT_GROUP_END = 91;
    public final static int INT_SET_STYLE = 92;
    public final static int INT_CLEAR_STYLE = 93;
    public final static int INT_BORDER_COLOR = 94;
    public final static int INT_FLOW = 95;
    public final static int INT_CHART_BEGIN = 96;
    public final static int INT_CHART_END = 97;
    public final static int INT_SPOT_BEGIN = 98;
    public final static int INT_SPOT_END = 99;
    public final static int INT_LABEL = 100;
    public final static int INT_DRILL_INDEX = 101;
    public final static int INT_DRILL_PARAMETER = 102;
    public final static int INT_DRILL_BEGIN = 103;
    public final static int INT_DRILL_END = 104;
    public final static int INT_DRILL_CMPATH = 105;
    public final static int INT_DRILL_NAMETYPE = 106;
    public final static int INT_DRILL_SEARCHPATH = 107;
    public final static int INT_DRILL_CONTEXT_BEGIN = 108;
    public final static int INT_DRILL_CONTEXT_END = 109;
    public final static int INT_DRILL_LABEL = 110;
    public final static int INT_DRILL_PARAMETER_MUN = 111;
    
    public final static int INT_BLOCK_BEGIN = 112;
    public final static int INT_BLOCK_END = 113;
    public final static int INT_BORDER_DISPLAY = 114;
    public final static int INT_MAILTO_BEGIN = 115;
    public final static int INT_MAILTO_END = 116;
    public final static int INT_MAILTO_TO = 117;
    public final static int INT_MAILTO_CC = 118;
    public final static int INT_MAILTO_BCC = 119;
    public final static int INT_MAILTO_SUBJECT_BODY = 120;
    // Drill Up Down Context
    public final static int INT_DRILL_UPDOWN_CONTEXT = 121;
    public final static int INT_DRILL_WIDGET = 122;
    
    public final static int INT_SPOT_INDEX = 123;
    public final static int INT_SPOT_LEFT = 124;
    public final static int INT_SPOT_UP = 125;
    public final static int INT_SPOT_RIGHT = 126;
    public final static int INT_SPOT_DOWN = 127;
    public final static int INT_BORDER_HORIZONTAL_COLOR = 128;
    public final static int INT_BORDER_VERTICAL_COLOR = 129;
    
    
    /**
     * INT_SIZE is one more than the largest opcode (129), so a table of INT_SIZE entries indexed
     * by opcode covers 0 to 129. INT_LAST has the same value, and INT_NULL (-1) falls outside such
     * a table.
     */
    public final static int INT_SIZE = 130;

    public final static int INT_LAST = INT_SIZE;

    // INT_META_*
    public final static int P1_META_VERSION = 1;
    /**
     * Meta keys use 1 to 9 and 16 to 21; no key is defined for 10 to 15.
     */
    public final static int P1_META_TITLE = 2;
    public final static int P1_META_TIMESTAMP = 3;
    public final static int P1_META_PAGECOUNT = 4;
    public final static int P1_META_SOURCEPATH = 5;
    public final static int P1_META_GATEWAYURL = 6;
    public final static int P1_META_CMPATH = 7;
    public final static int P1_META_STATUS = 8;
    public final static int P1_META_DRILLPARAMS = 9;
    public final static int P1_META_SOURCECODE = 16;    // string in Hex that is the opaque source code
    public final static int P1_META_STOREID = 17;       // string in Hex that is the ScreenDef storeID
    public final static int P1_META_THUMBNAIL_SMALL = 18;   // encoded image
    public final static int P1_META_DASHBOARD    = 19;
    public final static int P1_META_DESCRIPTION = 20;
    public final static int P1_META_BURSTVALUE = 21;
    
    /**
     * The PMODE, TABLE and EXEC groups each use -1 as their null value and number their real
     * values from 0 upward without gaps.
     */
    public final static int PMODE_NULL = -1;
    public final static int PMODE_LITERAL = 0;
    public final static int PMODE_REGISTER = 1;
    public final static int PMODE_TABLE = 2;
    public final static int PMODE_STACK = 3;

    public final static int TABLE_NULL = -1;
    public final static int TABLE_CODE = 0;
    public final static int TABLE_STRING = 1;
    public final static int TABLE_IMAGE = 2;

    public final static int EXEC_NULL = -1;
    public final static int EXEC_BUILD = 0;
    public final static int EXEC_SIZE = 1;
    public final static int EXEC_LAYOUT = 2;
    public final static int EXEC_PAINT = 3;
    public final static int EXEC_FIND = 4;
    public final static int EXEC_TEXT = 5;
    public final static int EXEC_DRILL_CONTEXT = 6;
    public final static int EXEC_DRILL_TARGET_INFO = 7;
    public final static int EXEC_MAILTO_CONTEXT = 8;
    public final static int EXEC_DRILL_UPDOWN_CONTEXT = 9;
    public final static int EXEC_SPOT = 10;
    public final static int EXEC_ZOOM_PAINT = 11;

    /**
     * Border sides are numbered 0 to 3, going clockwise from the top, so they can index an array
     * of four per-side values.
     */
    public final static int TOP_BORDER = 0;
    public final static int RIGHT_BORDER = 1;
    public final static int BOTTOM_BORDER = 2;
    public final static int LEFT_BORDER = 3;
    
    /**
     * UNSET_BORDER is 0, so every slot of a newly allocated byte array already holds the unset
     * state.
     */
    public final static byte UNSET_BORDER = 0;
    public final static byte SHOW_BORDER = 1;
    public final static byte SUPPRESS_BORDER = 2;
    
    public final static int UNSET_COLOR = 300;
    /**
     * This string is computed once, when VM is initialized, by passing UNSET_COLOR to
     * CMStringHelper.formatColor, so loading VM also loads CMStringHelper.
     */
    public final static String UNSET_COLOR_RGB = CMStringHelper.formatColor(UNSET_COLOR);
    
    // RTTI for IImage
    public final static int RTTI_NULL = -1;
    /**
     * RTTI tags are not declared in numeric order, but each value from 1 to 11 is used once;
     * RTTI_NULL (-1) means no tag.
     */
    public final static int RTTI_SWT_IMAGE = 1;
    public final static int RTTI_RIM_BITMAP_IMAGE = 2;
    public final static int RTTI_RIM_ENCODED_IMAGE = 6;
    public final static int RTTI_RIM_COMPOSITE_IMAGE = 7;
    public final static int RTTI_RIM_TILED_IMAGE = 3;
    public final static int RTTI_OPTIONS = 4;
    public final static int RTTI_AWT_IMAGE= 5;
    public final static int RTTI_INBOX = 8;
	public final static int RTTI_ME_BITMAP_IMAGE = 9;
	public final static int RTTI_ME_COMPOSITE_IMAGE = 10;
	public final static int RTTI_ME_TILED_IMAGE = 11;
	
    // Logging severity
    public final static int SEVERITY_DEBUG = 0;
    public final static int SEVERITY_INFORMATION = 1;
    public final static int SEVERITY_WARNING = 2;
    public final static int SEVERITY_ERROR = 3;
    
    // Log viewer
    public static int LOGTREEFORMAT_REGULAR = 0;
    public static int LOGTREEFORMAT_CSV = 1;

    public static int MAX_BYTES_PER_RECORD = 8192;
    
    /**
     * Both logger slots start as null and stay optional; every log call is passed to each slot
     * that has been set.
     */
    static public ILGLogger logger = null;
    static public ILGLogger logger2 = null;

    // Logger
    static public void log(Class clazz, int severity, String message) {
        // Delegates with a null Throwable.
        log(clazz, severity, message, null);
    }
    
    static public void log(Class clazz, int severity, Throwable t) {
        // Delegates with a null message, which the four-argument log replaces with "(no message)".
        log(clazz, severity, null, t);
    }
    
    @SuppressWarnings("all")
    static public void log(Class clazz, int severity, String message, Throwable t) {
        // The message is defaulted before the class check so that the wrapped text below always
        // contains a message.
        if (message == null) {
            message = "(no message)"; //$NON-NLS-1$
        }
        
        // A null class is logged under VM itself at error level, whatever severity was asked for.
        // For example, log(null, SEVERITY_DEBUG, null) sends VM.class, SEVERITY_ERROR and "null
        // class while logging '(no message)'".
        if (clazz == null) {
            clazz = VM.class;
            severity = SEVERITY_ERROR;
            message = "null class while logging '" + message + "'"; //$NON-NLS-1$
        }
        if (VM.logger != null) {
            VM.logger.log(clazz, severity, message, t);
        }
        if (VM.logger2 != null) {
            VM.logger2.log(clazz, severity, message, t);
        }
    }
    
    @SuppressWarnings("all")
    static public boolean wouldLog(Class clazz, int severity) {
        // A null class returns false here, even though log would still record it, at error level.
        if (clazz == null) {
            return false;
        }
        // && binds tighter than ||, so this is true when either configured logger would accept the
        // class and severity.
        return logger != null && logger.wouldLog(clazz, severity) || 
               logger2 != null && logger2.wouldLog(clazz, severity);
    }

    /**
     * Disposes each configured logger; the fields keep their references afterwards.
     */
    static public void dispose() {
        if (VM.logger != null) {
            VM.logger.dispose();
        }        
        if (VM.logger2 != null) {
            VM.logger2.dispose();
        }        
    }
    
    public static int getBlobFormatFromFormat(String format) {
		// format must not be null, because equals is called on it. Matching is exact and
		// case-sensitive: "dbz" gives 3, "jpeg" gives 5 and "svg" gives 10.
		if( format.equals("svg") ) { //$NON-NLS-1$
			return 10;
		}
		else if( format.equals("html") || format.equals("html") ) { //$NON-NLS-1$ //$NON-NLS-2$
			return 4;
		}
		else if( format.equals("db")|| format.equals("dbz") ) { //$NON-NLS-1$ //$NON-NLS-2$
			return 3;
		}
		else if( format.equals("png") || format.equals("jpeg") ) { //$NON-NLS-1$ //$NON-NLS-2$
			return 5;
		}
		
		// Any other name, such as "jpg" or "PNG", gives -1.
		return -1;
	}
}
