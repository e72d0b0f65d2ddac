/*
 * Turns SAX callbacks into integer events for a stack of filter state machines, optionally echoing
 * the parsed XML to an output stream and building a generic element tree for an IDocument. Each
 * element name is looked up in a static table: open tags yield the base token and close tags the
 * base plus one. The token goes to the current FilterFSM, followed by any one event that machine
 * injected. The machines steer the handler back through its public methods to swap machines,
 * switch echo, skip tags, buffer text and add tree elements. endDocument flushes the writer and
 * requires each pushFsm to have been matched by popFsm.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.generator.GenericElementStack;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.generator.NullElement;
import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.vm.VM;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Machines and subclasses share the protected state below. The handler keeps one current machine
 * in m_fsm and one current element in m_currentElement, and each has a stack holding the ones it
 * replaced, so restoring is always a pop.
 */
public class LdxHandler extends DefaultHandler {
	/**
	 * Passed to VM.log as the source of every message this handler logs.
	 */
	private static Class	CLASS					= LdxHandler.class;

	/**
	 * Tag delimiters for callers that build markup; the handler's own write methods use the same
	 * characters as literals.
	 */
	public final static String OPEN_TAG = "<";
	public final static String CLOSE_TAG = ">";
	public final static String OPEN_ETAG = "</";
	/**
	 * Namespace declaration added to recorded styleGroup start tags. The leading space lets it
	 * follow the element name directly, before the closing bracket.
	 */
	public final static String NS = " xmlns=\"http://developer.norbevia.com/schemas/rds/contentmodel/1\"";

	/**
	 * Both sentinels equal the -1 that lookupToken returns for an unknown name, which startElement
	 * and endElement test before dispatching.
	 */
	public static final int NULL_TOKEN = -1;
	public static final int TOKEN_NOTFOUND = -1;
	/**
	 * Each element kind has an open token and a close token one higher, because lookupToken forms
	 * close tokens by adding 1 to the stored open value. A new pair must keep that spacing, and a
	 * value shared by two constants makes them one event, as with the tree aliases further down.
	 * No table entry maps to the aaa pair, so the parser never yields it.
	 */
	public static final int TOKEN_aaa_O = 1000;
	public static final int TOKEN_aaa_C = 1001;
	public static final int TOKEN_ID_O = 1010;
	public static final int TOKEN_ID_C = 1011;
	public static final int TOKEN_LST_O = 1020;
	public static final int TOKEN_LST_C = 1021;
	public static final int TOKEN_CTAB_O = 1030;
	public static final int TOKEN_CTAB_C = 1031;
	public static final int TOKEN_ROW_O = 1040;
	public static final int TOKEN_ROW_C = 1041;
	public static final int TOKEN_COLUMN_O = 1050;
	public static final int TOKEN_COLUMN_C = 1051;
	public static final int TOKEN_MEASURE_O = 1060;
	public static final int TOKEN_MEASURE_C = 1061;
	public static final int TOKEN_TABLE_O = 1070;
	public static final int TOKEN_TABLE_C = 1071;
	public static final int TOKEN_VAL_O = 1080;
	public static final int TOKEN_VAL_C = 1081;
	public static final int TOKEN_NDIM_O = 1090;
	public static final int TOKEN_NDIM_C = 1091;
	public static final int TOKEN_NAME_O = 1100;
	public static final int TOKEN_NAME_C = 1101;
	public static final int TOKEN_START_O = 1200;
	public static final int TOKEN_START_C = 1201;
	public static final int TOKEN_CELL_O = 1300;
	public static final int TOKEN_CELL_C = 1301;
	public static final int TOKEN_CORNER_O = 1400;
	public static final int TOKEN_CORNER_C = 1401;
	public static final int TOKEN_CSPAN_O = 1500;
	public static final int TOKEN_CSPAN_C = 1501;
	public static final int TOKEN_RSPAN_O = 1600;
	public static final int TOKEN_RSPAN_C = 1601;
	public static final int TOKEN_COLTITLE_O = 1700;
	public static final int TOKEN_COLTITLE_C = 1701;
	public static final int TOKEN_GROUP_O = 1800;
	public static final int TOKEN_GROUP_C = 1801;
	public static final int TOKEN_GRP_O = 1900;
	public static final int TOKEN_GRP_C = 1901;
	public static final int TOKEN_FOOTER_O = 2000;
	public static final int TOKEN_FOOTER_C = 2001;
	public static final int TOKEN_HEADER_O = 2100;
	public static final int TOKEN_HEADER_C = 2101;
	public static final int TOKEN_REF_O = 2200;
	public static final int TOKEN_REF_C = 2201;
	public static final int TOKEN_ITEM_O = 2300;
	public static final int TOKEN_ITEM_C = 2301;
	public static final int TOKEN_STYLE_O = 2400;
	public static final int TOKEN_STYLE_C = 2401;
	public static final int TOKEN_TXT_O = 2500;
	public static final int TOKEN_TXT_C = 2501;
	public static final int TOKEN_IMG_O = 2600;
	public static final int TOKEN_IMG_C = 2601;
	public static final int TOKEN_CHT_O = 2700;
	public static final int TOKEN_CHT_C = 2701;
	public static final int TOKEN_CHART_DETAILS_O = 2704;
	public static final int TOKEN_CHART_DETAILS_C = 2705;
	public static final int TOKEN_PAGE_O = 2800;
	public static final int TOKEN_PAGE_C = 2801;
	public static final int TOKEN_PAGES_O = 2802;
	public static final int TOKEN_PAGES_C = 2803;
	public static final int TOKEN_BODY_O = 2900;
	public static final int TOKEN_BODY_C = 2901;
	public static final int TOKEN_STYLEGROUP_O = 3000;
	public static final int TOKEN_STYLEGROUP_C = 3001;
	public static final int TOKEN_VERSBASE_O = 3100;
	public static final int TOKEN_VERSBASE_C = 3101;
	public static final int TOKEN_URL_O = 3200;
	public static final int TOKEN_URL_C = 3201;
	public static final int TOKEN_DOCUMENT_O = 3300;
	public static final int TOKEN_DOCUMENT_C = 3301;
	public static final int TOKEN_FILTERRESULTSET_O = 3400;
	public static final int TOKEN_FILTERRESULTSET_C = 3401;
	public static final int TOKEN_FILTERRESULT_O = 3402;
	public static final int TOKEN_FILTERRESULT_C = 3403;
	public static final int TOKEN_LOCATIONREFERENCE_O = 3500;
	public static final int TOKEN_LOCATIONREFERENCE_C = 3501;
	public static final int TOKEN_DI_O = 3600;
	public static final int TOKEN_DI_C = 3601;
	public static final int TOKEN_DV_O = 3700;
	public static final int TOKEN_DV_C = 3701;
	public static final int TOKEN_FMTVAL_O = 3800;
	public static final int TOKEN_FMTVAL_C = 3801;
	public static final int TOKEN_HTML_O = 3900;
	public static final int TOKEN_HTML_C = 3901;
	/**
	 * This pair starts on an odd value but still keeps the close token exactly one above the open
	 * token.
	 */
	public static final int TOKEN_BMRK_O = 4001;
	public static final int TOKEN_BMRK_C = 4002;
	public static final int TOKEN_RPT_O = 5000;
	public static final int TOKEN_RPT_C = 5001;
	public static final int TOKEN_RPTTBL_O = 5003;
	public static final int TOKEN_RPTTBL_C = 5004;
	public static final int TOKEN_TOC_O = 6000;
	public static final int TOKEN_TOC_C = 6001;
	public static final int TOKEN_TOC_BMRK_O = 6002;
	public static final int TOKEN_TOC_BMRK_C = 6003;
	public static final int TOKEN_TOC_ENTRY_O = 6006;
	public static final int TOKEN_TOC_ENTRY_C = 6007;
	public static final int TOKEN_RTXT_O = 7000;
	public static final int TOKEN_RTXT_C = 7001;
	public static final int TOKEN_RTXT_SPAN_O = 7002;
	public static final int TOKEN_RTXT_SPAN_C = 7003;
	public static final int TOKEN_RTXT_DIV_O = 7004;
	public static final int TOKEN_RTXT_DIV_C = 7005;
	public static final int TOKEN_RTLST_ORDER_O = 7006;
	public static final int TOKEN_RTLST_ORDER_C = 7007;
	public static final int TOKEN_RTLST_ITEM_O = 7008;
	public static final int TOKEN_RTLST_ITEM_C = 7009;
	public static final int TOKEN_RTLST_O = 7010;
	public static final int TOKEN_RTLST_C = 7011;
	public static final int TOKEN_CTX_O = 8000;
	public static final int TOKEN_CTX_C = 8001;
	public static final int TOKEN_PAGEGROUP_O = 9000;
	public static final int TOKEN_PAGEGROUP_C = 9001;
	public static final int TOKEN_DRILLS_O = 10000;
	public static final int TOKEN_DRILLS_C = 10001;
	public static final int TOKEN_DEPTH_O = 11000;
	public static final int TOKEN_DEPTH_C = 11001;
	public static final int TOKEN_HLINK_O = 12000;
	public static final int TOKEN_HLINK_C = 12001;
	public static final int TOKEN_LCR_O = 13000;
	public static final int TOKEN_LCR_C = 13001;
	public static final int TOKEN_CANDRILLUP_O = 15000;
	public static final int TOKEN_CANDRILLUP_C = 15001;
	public static final int TOKEN_CANDRILLDN_O = 15002;
	public static final int TOKEN_CANDRILLDN_C = 15003;
	public static final int TOKEN_ITEMS_O = 16300;
	public static final int TOKEN_ITEMS_C = 16301;
	public static final int TOKEN_SIZE_O = 16500;
	public static final int TOKEN_SIZE_C = 16501;
	public static final int TOKEN_INDENT_O = 16600;
	public static final int TOKEN_INDENT_C = 16601;
	public static final int TOKEN_TARGET_O = 16700;
	public static final int TOKEN_TARGET_C = 16701;
	public static final int TOKEN_HRLAYOUT_O = 16800;
	public static final int TOKEN_HRLAYOUT_C = 16801;
	public static final int TOKEN_HRSIZE_O = 16900;
	public static final int TOKEN_HRSIZE_C = 16901;
	public static final int TOKEN_VRSIZE_O = 17000;
	public static final int TOKEN_VRSIZE_C = 17001;
	public static final int TOKEN_CONTENTS_O = 17100;
	public static final int TOKEN_CONTENTS_C = 17101;
	public static final int TOKEN_ANNURL_O = 17200;
	public static final int TOKEN_ANNURL_C = 17201;
	public static final int TOKEN_REPORTPATH_O = 17300;
	public static final int TOKEN_REPORTPATH_C = 17301;
	public static final int TOKEN_VALIGN_O = 17400;
	public static final int TOKEN_VALIGN_C = 17401;
	public static final int TOKEN_DRILLACTION_O = 17500;
	public static final int TOKEN_DRILLACTION_C = 17501;
	public static final int TOKEN_DIRECTION_O = 17600;
	public static final int TOKEN_DIRECTION_C = 17601;
	public static final int TOKEN_ISCMMMAP_O = 17700;
	public static final int TOKEN_ISCMMMAP_C = 17701;
	public static final int TOKEN_WIDGET_O = 17800;
	public static final int TOKEN_WIDGET_C = 17801;
	public static final int TOKEN_WIDGETURI_O = 17900;
	public static final int TOKEN_WIDGETURI_C = 17901;
	public static final int TOKEN_STOREID_O = 18000;
	public static final int TOKEN_STOREID_C = 18001;
	public static final int TOKEN_FONT_O = 100000;
	public static final int TOKEN_FONT_C = 100001;
	public static final int TOKEN_FAMILY_O = 100002;
	public static final int TOKEN_FAMILY_C = 100003;
	public static final int TOKEN_UNITS_O = 100006;
	public static final int TOKEN_UNITS_C = 100007;
	public static final int TOKEN_FONTSTYLE_O = 100008;
	public static final int TOKEN_FONTSTYLE_C = 100009;
	public static final int TOKEN_BOLD_O = 100010;
	public static final int TOKEN_BOLD_C = 100011;
	public static final int TOKEN_UNDERLINE_O = 100012;
	public static final int TOKEN_UNDERLINE_C = 100013;
	public static final int TOKEN_BOXSTYLE_O = 100014;
	public static final int TOKEN_BOXSTYLE_C = 100015;
	public static final int TOKEN_BORDER_O = 100016;
	public static final int TOKEN_BORDER_C = 100017;
	public static final int TOKEN_TOP_O = 100018;
	public static final int TOKEN_TOP_C = 100019;
	public static final int TOKEN_WIDTH_O = 100020;
	public static final int TOKEN_WIDTH_C = 100021;
	public static final int TOKEN_HEIGHT_O = 100022;
	public static final int TOKEN_HEIGHT_C = 100023;
	public static final int TOKEN_LEFT_O = 100024;
	public static final int TOKEN_LEFT_C = 100025;
	public static final int TOKEN_RIGHT_O = 100026;
	public static final int TOKEN_RIGHT_C = 100027;
	public static final int TOKEN_BOTTOM_O = 100028;
	public static final int TOKEN_BOTTOM_C = 100029;
	public static final int TOKEN_FGCOLOR_O = 100030;
	public static final int TOKEN_FGCOLOR_C = 100031;
	public static final int TOKEN_RED_O = 100032;
	public static final int TOKEN_RED_C = 100033;
	public static final int TOKEN_GREEN_O = 100034;
	public static final int TOKEN_GREEN_C = 100035;
	public static final int TOKEN_BLUE_O = 100036;
	public static final int TOKEN_BLUE_C = 100037;
	public static final int TOKEN_HALIGN_O = 100038;
	public static final int TOKEN_HALIGN_C = 100039;
	public static final int TOKEN_BGCOLOR_O = 100042;
	public static final int TOKEN_BGCOLOR_C = 100043;
	public static final int TOKEN_TEXTSTYLE_O = 100044;
	public static final int TOKEN_TEXTSTYLE_C = 100045;
	public static final int TOKEN_STRICTLINEBREAKING_O = 100046;
	public static final int TOKEN_STRICTLINEBREAKING_C = 100047;
	public static final int TOKEN_WRAPPING_O = 100048;
	public static final int TOKEN_WRAPPING_C = 100049;
	public static final int TOKEN_LOC_O = 100050;
	public static final int TOKEN_LOC_C = 100051;
	public static final int TOKEN_REGIONS_O = 110000;
	public static final int TOKEN_REGIONS_C = 110001;
	public static final int TOKEN_AREA_O = 110002;
	public static final int TOKEN_AREA_C = 110003;
	public static final int TOKEN_TYPE_O = 110004;
	public static final int TOKEN_TYPE_C = 110005;
	public static final int TOKEN_LABEL_O = 110006;
	public static final int TOKEN_LABEL_C = 110007;
	public static final int TOKEN_COORD_O = 110008;
	public static final int TOKEN_COORD_C = 110009;
	public static final int TOKEN_X_O = 110010;
	public static final int TOKEN_X_C = 110011;
	public static final int TOKEN_Y_O = 110012;
	public static final int TOKEN_Y_C = 110013;
	public static final int TOKEN_DRILLREF_O = 110016;
	public static final int TOKEN_DRILLREF_C = 110017;
	public static final int TOKEN_DRILL_O = 110018;
	public static final int TOKEN_DRILL_C = 110019;
	public static final int TOKEN_TARGETPATH_O = 110020;
	public static final int TOKEN_TARGETPATH_C = 110021;
	public static final int TOKEN_MODELPATHS_O = 110022;
	public static final int TOKEN_MODELPATHS_C = 110023;
	public static final int TOKEN_OBJECTPATH_O = 110024;
	public static final int TOKEN_OBJECTPATH_C = 110025;
	public static final int TOKEN_PARM_O = 110026;
	public static final int TOKEN_PARM_C = 110027;
	public static final int TOKEN_VALUE_O = 110028;
	public static final int TOKEN_VALUE_C = 110029;
	public static final int TOKEN_DRILLDEFINITIONS_O = 110030;
	public static final int TOKEN_DRILLDEFINITIONS_C = 110031;
	public static final int TOKEN_PARAMETERS_O = 110032;
	public static final int TOKEN_PARAMETERS_C = 110033;
	public static final int TOKEN_PARAMETER_O = 110034;
	public static final int TOKEN_PARAMETER_C = 110035;
	public static final int TOKEN_RDSERROR_O = 110036;
	public static final int TOKEN_RDSERROR_C = 110037;
	public static final int TOKEN_RDSMESSAGE_O = 110038;
	public static final int TOKEN_RDSMESSAGE_C = 110039;
	public static final int TOKEN_ERROR_O = 110040;
	public static final int TOKEN_ERROR_C = 110041;
	public static final int TOKEN_MESSAGE_O = 110042;
	public static final int TOKEN_MESSAGE_C = 110043;
	public static final int TOKEN_LINESTYLE_O = 110044;
	public static final int TOKEN_LINESTYLE_C = 110045;
	public static final int TOKEN_ITALICS_O = 110048;
	public static final int TOKEN_ITALICS_C = 110049;
	public static final int TOKEN_RDSTRACE_O = 110050;
	public static final int TOKEN_RDSTRACE_C = 110051;
	public static final int TOKEN_TBL_O = 120000;
	public static final int TOKEN_TBL_C = 120001;
	public static final int TOKEN_TROW_O = 120002;
	public static final int TOKEN_TROW_C = 120003;
	public static final int TOKEN_TCELL_O = 120004;
	public static final int TOKEN_TCELL_C = 120005;
	public static final int TOKEN_BLK_O = 120006;
	public static final int TOKEN_BLK_C = 120007;
	public static final int TOKEN_SNGL_O = 120008;
	public static final int TOKEN_SNGL_C = 120009;
	public static final int TOKEN_POSID_O = 130000;
	public static final int TOKEN_POSID_C = 130001;
	public static final int TOKEN_RDSCMID_O = 130002;
	public static final int TOKEN_RDSCMID_C = 130003;
	public static final int TOKEN_RDSCMSTYLE_O = 130004;
	public static final int TOKEN_RDSCMSTYLE_C = 130005;
	public static final int TOKEN_LTABLE_O = 130006;
	public static final int TOKEN_LTABLE_C = 130007;
	public static final int TOKEN_LCONTAINER_O = 130008;
	public static final int TOKEN_LCONTAINER_C = 130009;
	public static final int TOKEN_LREFERENCE_O = 130010;
	public static final int TOKEN_LREFERENCE_C = 130011;
	public static final int TOKEN_RDSCMSTYLEGROUP_O = 130012;
	public static final int TOKEN_RDSCMSTYLEGROUP_C = 130013;
	public static final int TOKEN_RDSCMNAME_O = 130014;
	public static final int TOKEN_RDSCMNAME_C = 130015;
	public static final int TOKEN_RDSCMHALIGN_O = 130016;
	public static final int TOKEN_RDSCMHALIGN_C = 130017;
	public static final int TOKEN_RDSCMVALIGN_O = 130018;
	public static final int TOKEN_RDSCMVALIGN_C = 130019;
	public static final int TOKEN_RDSCMHEIGHT_O = 130020;
	public static final int TOKEN_RDSCMHEIGHT_C = 130021;
	public static final int TOKEN_RDSCMWIDTH_O = 130022;
	public static final int TOKEN_RDSCMWIDTH_C = 130023;
	public static final int TOKEN_RDSCMVAL_O = 130024;
	public static final int TOKEN_RDSCMVAL_C = 130025;
	public static final int TOKEN_RDSCMUNITS_O = 130026;
	public static final int TOKEN_RDSCMUNITS_C = 130027;
	public static final int TOKEN_SECONDARYOPERATIONS_O = 130028;
	public static final int TOKEN_SECONDARYOPERATIONS_C = 130029;
	public static final int TOKEN_ALPHA_O = 130030;
	public static final int TOKEN_ALPHA_C = 130031;
	public static final int TOKEN_HIDDEN_O = 130032;
	public static final int TOKEN_HIDDEN_C = 130033;
	public static final int TOKEN_DISPLAY_O = 130034;
	public static final int TOKEN_DISPLAY_C = 130035;
	public static final int TOKEN_COLOR_O = 130036;
	public static final int TOKEN_COLOR_C = 130037;
	public static final int TOKEN_MUN_O = 130038;
	public static final int TOKEN_MUN_C = 130039;
	public static final int TOKEN_CGSDATA_O = 130040;
	public static final int TOKEN_CGSDATA_C = 130041;
	public static final int TOKEN_CGSDATAINFO_O = 130042;
	public static final int TOKEN_CGSDATAINFO_C = 130043;
	public static final int TOKEN_CGSCOLINFO_O = 130044;
	public static final int TOKEN_CGSCOLINFO_C = 130045;
	public static final int TOKEN_EXTENSION_O = 130050;
	public static final int TOKEN_EXTENSION_C = 130051;

	/**
	 * Prompt tokens. The table below maps each prompt element name to a single token regardless of
	 * where the element appears in the document.
	 */
	public static final int TOKEN_P_PNAME_O = 140001;// prompt
	public static final int TOKEN_P_PNAME_C = 140002;
	public static final int TOKEN_P_ID_O = 140003;
	public static final int TOKEN_P_ID_C = 140004;
	public static final int TOKEN_P_MULTI_O = 140005;
	public static final int TOKEN_P_MULTI_C = 140006;
	public static final int TOKEN_P_RANGE_O = 140007;
	public static final int TOKEN_P_RANGE_C = 140008;
	public static final int TOKEN_P_NOADORN_O = 140009;
	public static final int TOKEN_P_NOADORN_C = 140010;
	/**
	 * From this constant on the prompt tokens use a seven-digit range.
	 */
	public static final int TOKEN_P_USE_O = 1400011;
	public static final int TOKEN_P_USE_C = 1400012;
	public static final int TOKEN_P_DISP_O = 1400013;
	public static final int TOKEN_P_DISP_C = 1400014;
	public static final int TOKEN_P_SVAL_O = 1400015;
	public static final int TOKEN_P_SVAL_C = 1400016;
	public static final int TOKEN_P_MIN_O = 1400017;
	public static final int TOKEN_P_MIN_C = 1400018;
	public static final int TOKEN_P_MAX_O = 1400019;
	public static final int TOKEN_P_MAX_C = 1400020;
	public static final int TOKEN_P_RVAL_O = 1400021;
	public static final int TOKEN_P_RVAL_C = 1400022;
	public static final int TOKEN_P_REQ_O = 1400023;
	public static final int TOKEN_P_REQ_C = 1400024;
	public static final int TOKEN_P_CNAME_O = 1400025;
	public static final int TOKEN_P_CNAME_C = 1400026;
	public static final int TOKEN_P_SELCHOICES_O = 1400027;
	public static final int TOKEN_P_SELCHOICES_C = 1400028;
	public static final int TOKEN_P_NULL_USE_O = 1400029;
	public static final int TOKEN_P_NULL_USE_C = 1400030;
	public static final int TOKEN_P_NULL_DISP_O = 1400031;
	public static final int TOKEN_P_NULL_DISP_C = 1400032;
	public static final int TOKEN_P_BTN_O = 141001;// button
	public static final int TOKEN_P_BTN_C = 141002;
	public static final int TOKEN_P_BTN_BTYPE_O = 141003;
	public static final int TOKEN_P_BTN_BTYPE_C = 141004;
	public static final int TOKEN_P_TXTBOX_O = 142001;// txtbox
	public static final int TOKEN_P_TXTBOX_C = 142002;
	public static final int TOKEN_P_TXTBOX_NUM_O = 142003;
	public static final int TOKEN_P_TXTBOX_NUM_C = 142004;
	public static final int TOKEN_P_TXTBOX_MLINE_O = 142005;
	public static final int TOKEN_P_TXTBOX_MLINE_C = 142006;
	public static final int TOKEN_P_TXTBOX_HTXT_O = 142007;
	public static final int TOKEN_P_TXTBOX_HTXT_C = 142008;
	public static final int TOKEN_P_TXTBOX_THSEP_O = 142009;
	public static final int TOKEN_P_TXTBOX_THSEP_C = 142010;
	public static final int TOKEN_P_VALUE_O = 143001; // value
	public static final int TOKEN_P_VALUE_C = 143002;
	public static final int TOKEN_P_VALUE_SELECTUI_O = 143003;
	public static final int TOKEN_P_VALUE_SELECTUI_C = 143004;
	public static final int TOKEN_P_VALUE_AUTO_O = 143007;
	public static final int TOKEN_P_VALUE_AUTO_C = 143008;
	public static final int TOKEN_P_VALUE_CASCADEON_O = 143009;
	public static final int TOKEN_P_VALUE_CASCADEON_C = 143010;
	public static final int TOKEN_P_VALUE_PREPOPULATE_O = 143011;
	public static final int TOKEN_P_VALUE_PREPOPULATE_C = 143012;
	public static final int TOKEN_P_VALUE_ROWS_O = 143013;
	public static final int TOKEN_P_VALUE_ROWS_C = 143014;
	public static final int TOKEN_P_VALUE_DISABLED_O = 143015;
	public static final int TOKEN_P_VALUE_DISABLED_C = 143016;
	public static final int TOKEN_P_VALUE_AUTOCASCADE_O = 143017;
	public static final int TOKEN_P_VALUE_AUTOCASCADE_C = 143018;
	public static final int TOKEN_P_VALUE_SELOPTIONS_O = 143019;
	public static final int TOKEN_P_VALUE_SELOPTIONS_C = 143020;
	public static final int TOKEN_P_DATE_O = 144001; // date
	public static final int TOKEN_P_DATE_C = 144002;
	public static final int TOKEN_P_DATE_DATEUI_O = 144003;
	public static final int TOKEN_P_DATE_DATEUI_C = 144004;
	public static final int TOKEN_P_DATE_CLNDR_O = 144005;
	public static final int TOKEN_P_DATE_CLNDR_C = 144006;
	public static final int TOKEN_P_DATE_FDATE_O = 144007;
	public static final int TOKEN_P_DATE_FDATE_C = 144008;
	public static final int TOKEN_P_DATE_LDATE_O = 144009;
	public static final int TOKEN_P_DATE_LDATE_C = 144010;
	public static final int TOKEN_P_TIME_O = 145001; // time
	public static final int TOKEN_P_TIME_C = 145002;
	public static final int TOKEN_P_TIME_TIMEUI_O = 145003;
	public static final int TOKEN_P_TIME_TIMEUI_C = 145004;
	public static final int TOKEN_P_TIME_CMODE_O = 145005;
	public static final int TOKEN_P_TIME_CMODE_C = 145006;
	public static final int TOKEN_P_TIME_SECNDS_O = 145007;
	public static final int TOKEN_P_TIME_SECNDS_C = 145008;
	public static final int TOKEN_P_TIME_MILISECS_O = 145009;
	public static final int TOKEN_P_TIME_MILISECS_C = 145010;
	public static final int TOKEN_P_DTIME_O = 146001; // dtime
	public static final int TOKEN_P_DTIME_C = 146002;
	public static final int TOKEN_P_INTRVL_O = 147001; // interval
	public static final int TOKEN_P_INTRVL_C = 147002;
	public static final int TOKEN_P_DSRC_O = 148001; // data source
	public static final int TOKEN_P_DSRC_C = 148002;
	public static final int TOKEN_P_DSRC_SRCNAME_O = 148003;
	public static final int TOKEN_P_DSRC_SRCNAME_C = 148004;
	public static final int TOKEN_P_DSRC_CONN_O = 148005;
	public static final int TOKEN_P_DSRC_CONN_C = 148006;
	public static final int TOKEN_P_DSRC_PATH_O = 148007;
	public static final int TOKEN_P_DSRC_PATH_C = 148008;
	public static final int TOKEN_P_DSRC_SELECTED_O = 148009;
	public static final int TOKEN_P_DSRC_SELECTED_C = 148010;
	public static final int TOKEN_P_DSRC_SIGNON_O = 148011;
	public static final int TOKEN_P_DSRC_SIGNON_C = 148012;
	public static final int TOKEN_P_DSRC_FAULTCODE_O = 148013;
	public static final int TOKEN_P_DSRC_FAULTCODE_C = 148014;
	public static final int TOKEN_P_DSRC_FAULTSTRING_O = 148015;
	public static final int TOKEN_P_DSRC_FAULTSTRING_C = 148016;
	public static final int TOKEN_P_SRCH_O = 149001; // search
	public static final int TOKEN_P_SRCH_C = 149002;
	public static final int TOKEN_P_SRCH_MTCHANY_O = 149003;
	public static final int TOKEN_P_SRCH_MTCHANY_C = 149004;
	public static final int TOKEN_P_SRCH_NORESULTS_O = 149005;
	public static final int TOKEN_P_SRCH_NORESULTS_C = 149006;
	public static final int TOKEN_P_SRCH_MTCHALL_O = 149007;
	public static final int TOKEN_P_SRCH_MTCHALL_C = 149008;
	public static final int TOKEN_P_SRCH_SRCHVAL_O = 149009;
	public static final int TOKEN_P_SRCH_SRCHVAL_C = 149010;
	public static final int TOKEN_P_SRCH_NOCASE_O = 149011;
	public static final int TOKEN_P_SRCH_NOCASE_C = 149012;
	public static final int TOKEN_P_SRCH_PREPOP_O = 149013;
	public static final int TOKEN_P_SRCH_PREPOP_C = 149014;
	public static final int TOKEN_P_SRCH_SHOWOPT_O = 149015;
	public static final int TOKEN_P_SRCH_SHOWOPT_C = 149016;
	public static final int TOKEN_P_TREE_O = 150001; // tree
	public static final int TOKEN_P_TREE_C = 150002;
	public static final int TOKEN_P_TREE_UI_O = 150003;
	public static final int TOKEN_P_TREE_UI_C = 150004;
	/**
	 * These three tree constants reuse the value prompt's and the search prompt's numbers. An
	 * element named cascadeon, prepopulate or disabled therefore produces one event that matches
	 * either constant in a machine's comparison.
	 */
	public static final int TOKEN_P_TREE_CASCADEON_O = 143009;
	public static final int TOKEN_P_TREE_CASCADEON_C = 143010;
	public static final int TOKEN_P_TREE_PREPOP_O = 149013;
	public static final int TOKEN_P_TREE_PREPOP_C = 149014;
	public static final int TOKEN_P_TREE_DISABLED_O = 143015;
	public static final int TOKEN_P_TREE_DISABLED_C = 143016;
	public static final int TOKEN_P_TREE_PREPOPLEVELS_O = 150011;
	public static final int TOKEN_P_TREE_PREPOPLEVELS_C = 150012;
	public static final int TOKEN_P_TREE_CANEXPAND_O = 150013;
	public static final int TOKEN_P_TREE_CANEXPAND_C = 150014;
	public static final int TOKEN_P_TREE_MOREDATA_O = 150015;
	public static final int TOKEN_P_TREE_MOREDATA_C = 150016;
	public static final int TOKEN_P_TREE_ANCESTORS_O = 150017;
	public static final int TOKEN_P_TREE_ANCESTORS_C = 150018;
	public static final int TOKEN_BUX_WIDGET_O = 160001;
	public static final int TOKEN_BUX_WIDGET_C = 160002;
	public static final int TOKEN_CAN_FINISH_O = 161001;
	public static final int TOKEN_CAN_FINISH_C = 161002;
	public static final int TOKEN_CAN_NEXT_O = 161003;
	public static final int TOKEN_CAN_NEXT_C = 161004;
	public static final int TOKEN_CAN_BACK_O = 161005;
	public static final int TOKEN_CAN_BACK_C = 161006;

	/**
	 * Discards every byte. The constructor installs it so that writes made before setOutStream
	 * succeed and produce nothing.
	 */
	protected class NullOutputStream extends OutputStream
	{
		public void write(byte b[]) throws IOException
		{
		}

		public void write(byte b[], int off, int len) throws IOException
		{
		}

		public void write(int b) throws IOException
		{
		}
	}

	/**
	 * Contract for a machine that receives tokens. This handler calls only processEvent, once for
	 * each dispatched token and once more for an injected one.
	 */
	public static interface FilterFSM {
		public void processEvent(int event);
		public void reset();
	}

	/**
	 * Starts with the discarding stream and both depth counters at -1, so the first push brings
	 * each to 0. The handler ID is fixed here, before any style name is generated. The element
	 * stack comes from the document, whose empty instance is the current element until addElement
	 * runs.
	 */
	public LdxHandler(IDocument document, boolean processPage, boolean testing) {
		setOutStream (new NullOutputStream());
		this.document = document;
		depthElement = -1;
		depthFsm = -1;
		m_processPage = processPage;
		m_testing = testing;
		m_handlerID = generateHandlerID();
		ignoreNextElements = false;
		firstPages = true;
		inPageGroup = false;

		m_elementStack = document.createGenericElementStack();
		m_currentElement = m_elementStack.emptyInstance();
	}

	/**
	 * Read-only map from element name to open token, filled once by the static block at the end.
	 * Keys are exact, case-sensitive names, some carrying a prefix such as rds: or rdsCM:.
	 */
	public static final Map<String, Integer> m_TokenMap;

	/**
	 * Wraps out with UTF-8 encoding; setOutStream replaces it together with out.
	 */
	protected BufferedWriter m_OutputWriter = null;
	/**
	 * Starts as the shared null machine, so events sent before any pushFsm or SetFsm go to it.
	 */
	protected FilterFSM m_fsm = NullFSM.getNullFsmRef();	// This is the FSM currently processing events
	/**
	 * Holds the machines displaced by pushFsm, newest on top; popFsm restores from it, and
	 * endDocument fails if anything remains.
	 */
	protected Stack m_fsmStack = new Stack();				// This is the stack of FSM instances
	/**
	 * startElement appends names before dispatch and endElement removes them before dispatch.
	 * These are the only methods that change the vector, and they move m_XpathCursor with it, so
	 * the cursor equals the number of names held.
	 */
	protected Vector m_XpathLoc = new Vector();				// This is the root Xpath location of the currently processing event.
	protected int m_XpathCursor = 0;						// This is used by routines that need to backtrack.  It keeps track of the current level in the m_XpathLoc stuff
	protected HashMap m_globalValues = new HashMap();		// Hashmap for the different FSMs to store globals in

	protected StringBuffer m_textnodeBuff = null;			// When you start the text buffer it will be copied into here..
	protected boolean m_bEcho = false;						// Tells us if we are writing our stuff
	protected boolean m_bEraseLastTag = false;
	protected int m_pendingEvent = -1;						// A single pending event, sent right after the current one
	protected boolean m_skipNext = false;					// Tells the next open tag not to be echoed
	protected OutputStream out;
	/**
	 * Read and written only through getRecordNode and setRecordNode, and cleared by
	 * RecordTextNodeOff.
	 */
	private String recordNode;

	/**
	 * Set while a later top-level pages section is being dropped. Until it clears, startElement
	 * and endElement only update the page-group and widget flags.
	 */
	private boolean ignoreNextElements;
	/**
	 * True until the first pages element outside a page group opens.
	 */
	private boolean firstPages;
	/**
	 * Set when any widget element opens, including one inside dropped content, and reset only by
	 * startDocument.
	 */
	private boolean hasWidget;
	/**
	 * True between pageGroup start and end tags. Pages elements inside a page group never start
	 * the dropping.
	 */
	private boolean inPageGroup;
	/**
	 * These three flags make characters add the handler suffix to echoed style names. They change
	 * only while echo is on, in the same branches that write the tags.
	 */
	private boolean inStyleElement;
	private boolean inStyleGroupElement;
	private boolean inStyleGroupNameElement;

	protected IDocument document;
	protected IGenericElement m_currentElement;
	protected GenericElementStack m_elementStack;
	protected StringBuffer m_recordingBuffer;
	/**
	 * Count of element pushes minus pops, starting at -1; depthFsm counts machine pushes the same
	 * way.
	 */
	protected int depthElement;
	protected int depthFsm;
	protected boolean m_processPage;
	/**
	 * Suffix for style names: the fixed word test in testing mode, otherwise four characters
	 * chosen at construction.
	 */
	private String m_handlerID;
	protected boolean m_testing;

	/**
	 * Swaps both the stream and its writer; text still buffered in the previous writer is not
	 * flushed here. UTF-8 is a charset every Java platform must support, so the catch is not
	 * expected to run.
	 */
	public void setOutStream (OutputStream out)
	{
		this.out = out;
		try
		{
			this.m_OutputWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Machines share values through this map by name; a later put under the same name replaces the
	 * earlier value.
	 */
	public void setGlobal (String name, Object value)
	{
		m_globalValues.put(name, value);
	}

	/**
	 * Returns null for a name that was never set.
	 */
	public Object getGlobal (String name)
	{
		return m_globalValues.get(name);
	}

	/**
	 * Holds one event that startElement or endElement sends right after the current one. A second
	 * call before then overwrites the first, so only the last injection is delivered.
	 */
	public void injectEvent (int event)
	{
		m_pendingEvent = event;
	}

	/**
	 * Replaces the current machine without saving it on the stack. A later popFsm therefore
	 * returns to whatever was pushed earlier, not to the machine replaced here.
	 */
	public void SetFsm (FilterFSM pFsm)
	{
		m_fsm = pFsm;
	}

	/**
	 * Number of open elements that are not being dropped. While an open event is dispatched the
	 * new element is already counted; while a close event is dispatched it no longer is.
	 */
	public int getXpathDepth()
	{
		return m_XpathCursor;
	}

	/**
	 * Joins the open element names from index start up to the cursor, each preceded by a slash.
	 * With names document, pages, page and start 1 the result is /pages/page, and a start at or
	 * past the depth gives an empty string.
	 */
	public String getXpathLoc (int start)
	{
		StringBuffer retval = new StringBuffer();
		for (int i = start; i< m_XpathCursor; i++)
		{
			retval.append("/");
			retval.append(m_XpathLoc.get(i));
		}
		return retval.toString();
	}

	/**
	 * Starts a fresh buffer and drops any text collected before; characters then appends raw,
	 * unescaped text until RecordTextNodeOff.
	 */
	public void RecordTextNodeOn ()
	{
		m_textnodeBuff = new StringBuffer();
	}

	/**
	 * Also clears recordNode, so getRecordNode returns null afterwards.
	 */
	public void RecordTextNodeOff()
	{
		m_textnodeBuff = null;
		recordNode = null;
	}

	public boolean getEchoMode()
	{
		return m_bEcho;
	}

	/**
	 * Takes effect at once for characters. For tags it counts at the test made after processEvent
	 * returns, so a change made while handling an event applies to that event's own tag.
	 */
	public void setEchoMode(boolean echo)
	{
		m_bEcho = echo;
	}


	/**
	 * startElement and endElement test this flag after dispatching the event. A machine that calls
	 * it while handling an open or close event therefore suppresses the echo of that same tag, and
	 * the flag is cleared once that tag is handled.
	 */
	public void skipNextElement()
	{
		m_skipNext = true;
	}

	public void skipLastElement()
	{
		m_bEraseLastTag = true;
	}

	/**
	 * A failed write is logged and swallowed, unlike in the SAX callbacks, which rethrow it as
	 * SAXException.
	 */
	public void write(String tag)
	{
		try {
			m_OutputWriter.write(tag);
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed writing to output writer", e);
		}
	}

	/**
	 * Writes the tag name as given, with no attributes and no escaping.
	 */
	public void writeOpen(String tag)
	{
		write("<");
		write(tag);
		write(">");
	}

	public void writeClose(String tag)
	{
		write("</");
		write(tag);
		write(">");
	}

	/**
	 * Only the text is escaped; the tag name is written verbatim. For tag v and text a<b the
	 * output is <v>a&lt;b</v>.
	 */
	public void writeElement (String tag, String text)
	{
		writeOpen(tag);
		write(escapeIfNeeded(text));
		writeClose(tag);
	}

	/**
	 * Flushes the writer so that echoed output reaches the stream before anything is written to
	 * the stream directly. Nothing is closed here; endDocument does that.
	 */
	public void flushOutput()
	{
		try {
			if (m_OutputWriter != null)
				m_OutputWriter.flush();
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed flushing output writer in 'flushOutput'", e);
		}
	}

	/**
	 * Closing the writer also closes a piped stream, which lets the reading end of the pipe see
	 * end of data. Other streams are only flushed and stay open for the caller.
	 */
	public void endDocument() throws SAXException {
		try {
			m_OutputWriter.flush();
			if(out instanceof PipedOutputStream)
				m_OutputWriter.close();
			// Runs after the flush, so output already produced reaches the stream even when the
			// document ends with a machine still pushed.
			if (m_fsmStack.size() > 0) throw new SAXException("STACK NOT EMPTY");
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed writing to output writer in 'endDocument'", e);
			throw new SAXException(e);
		}
	}

	/**
	 * Text is copied to up to three places: the text-node buffer, the echoed output, and the
	 * recording buffer. The echoed and recorded copies are escaped, but only the echoed copy gets
	 * the style-name suffix inside style and style-group name elements. The text-node buffer keeps
	 * the raw characters.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			// Holds raw text for getTextNode; when one text node arrives in several characters
			// calls, each call appends here.
			if(m_textnodeBuff != null)
				m_textnodeBuff.append(ch,start,length);

			if (m_bEcho)
			{
				String text;
				// The suffix is added after escaping. With processPage false and testing on, style
				// text s1 is echoed as s1-test.
				if(inStyleElement || inStyleGroupNameElement)
				{
					text = generateStyleName(escapeIfNeeded( ch, start, length ));
				}
				else
				{
					text = escapeIfNeeded( ch, start, length );
				}
				m_OutputWriter.write(text);
			}
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed writing to output writer in 'characters'", e);
			throw new SAXException(e);
		}
		// Runs outside the try, so a write failure above rethrows before this chunk is recorded.
		// This method does not test the pages-dropping flag, so text inside a dropped section is
		// still copied wherever buffers or echo are on.
		if(m_recordingBuffer != null)
			m_recordingBuffer.append(escapeIfNeeded(ch, start, length));
	}

	/**
	 * Builds a String from the chunk and applies the same test as the String form.
	 */
	public String escapeIfNeeded (char[] ch, int start, int length)
	{
		final String value = new String (ch,start,length);

		return escapeIfNeeded (value);
	}

	/**
	 * Returns the input itself when none of the five special characters occurs, and otherwise the
	 * escapeXML result; a&b becomes a&amp;b.
	 */
	public String escapeIfNeeded (String value)
	{
		boolean escape = false;

		// The chain stops at the first special character found, which is enough because escapeXML
		// replaces all five anyway.
		if ( value.indexOf(62) > -1 )			// >
		{
			escape = true;
		}
		else if ( value.indexOf(38) > -1 )		// &
		{
			escape = true;
		}
		else if ( value.indexOf(60) > -1 )		// <
		{
			escape = true;
		}
		else if ( value.indexOf(34) > -1 )		// "
		{
			escape = true;
		}
		else if ( value.indexOf(39) > -1 )		// '
		{
			escape = true;
		}

		if (escape == true)
			value = escapeXML(value);

		return value;
	}

	/**
	 * Resets only the page-dropping flags. The machine stack, path stack, buffers and echo state
	 * carry over from any earlier document parsed with this handler.
	 */
	public void startDocument() throws SAXException {
		try {
			ignoreNextElements = false;
			firstPages = true;
			inPageGroup = false;
			hasWidget = false;
		}
		catch( Exception e) {
			VM.log(CLASS, 3, "failed writing to output writer in 'startDocument'", e);
			throw new SAXException( e );
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Uses localName when the parser supplies one and otherwise qName. Prefixed table keys
		// such as rds:error can match only when the qualified name is used; a namespace-aware
		// parser's local name error maps to the plain error token.
		String name = (localName.length() == 0 ? qName : localName);

		// The page-group and widget flags are updated before the dropping test, so they change
		// even for elements inside dropped content.
		if ("pageGroup".equals(name))
		{
			inPageGroup = true;
		}

		if ("widget".equals(name))
			hasWidget = true;

		// Outside a page group the first pages element is kept, and any later one opened after a
		// widget was seen starts dropping. The test runs before the skip check, so that pages
		// start tag is dropped too. Example: the sequence pages, widget, pages is kept, kept,
		// dropped.
		if ("pages".equals(name) && !inPageGroup )
		{
			if (firstPages)
				firstPages = false;
			else if (hasWidget)
				ignoreNextElements = true;
		}

		if (!ignoreNextElements)
		{
			// Pushed before dispatch, so the machine sees this element in getXpathLoc and
			// getXpathDepth while handling its open event.
			m_XpathLoc.add(name);
			m_XpathCursor++;

			// Unknown names give -1 and dispatch nothing. The element is still pushed on the path
			// and may still be echoed or recorded.
			int eventToken = getToken(name, true);
			if (eventToken != -1)
			{
				// The pending event goes to whichever machine is current after this call, which
				// differs if the call pushed or popped one. The slot is cleared before sending, so
				// an event injected during that second call waits until the next tag's dispatch.
				m_fsm.processEvent ( eventToken );
				if (m_pendingEvent != -1)
				{
					int eventToSend = m_pendingEvent;
					m_pendingEvent = -1;
					m_fsm.processEvent (eventToSend);
				}
			}

			// Echo is tested after dispatch, so a machine that turns echo on at an open event gets
			// that start tag written. The document start tag is also written whenever processPage
			// is set, even with echo off or a skip pending.
			if (("document".equals(name) && getProcessPage()) || (m_bEcho && !m_skipNext))
			{
				try {
					m_OutputWriter.write("<");
					m_OutputWriter.write(name);
					int attrCount = attributes.getLength();

					// Attribute names follow the same rule as element names: local name when
					// present, otherwise the qualified name.
					if(attrCount > 0)
						for (int i = 0; i< attrCount; i++) {
							// Attribute values are decoded by the parser, so they go through
							// escapeIfNeeded before they are written.
							m_OutputWriter.write(" " + (attributes.getLocalName(i).length() == 0 ? attributes.getQName(i) : attributes.getLocalName(i)));
							m_OutputWriter.write("=\"" + escapeIfNeeded(attributes.getValue(i)) + "\"");
						}

					m_OutputWriter.write(">");

					// These flags are set only when the tag was written and cleared only when the
					// matching close tag is written, so they follow the echoed output rather than
					// the input.
					if(eventToken == TOKEN_STYLE_O)
					{
						inStyleElement = true;
					}
					else if (eventToken == TOKEN_STYLEGROUP_O)
					{
						inStyleGroupElement = true;
					}
					else if (eventToken == TOKEN_NAME_O && inStyleGroupElement)
					{
						inStyleGroupNameElement = true;
					}
				}
				catch (IOException e) {
					VM.log(CLASS, 3, "failed writing to output writer in 'startElement'", e);
					throw new SAXException(e);
				}
			}
			// Cleared after every start tag that is not dropped, whether or not it was written, so
			// a skip requested at an open event never reaches later tags.
			m_skipNext = false;
			// Recorded tags carry no attributes; a styleGroup start tag gets the NS declaration
			// instead.
			if(m_recordingBuffer != null)
			{
				m_recordingBuffer.append("<");
				m_recordingBuffer.append(name);
				if(localName.equals("styleGroup"))
				{
					m_recordingBuffer.append(LdxHandler.NS);
				}
				m_recordingBuffer.append(">");
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		String name;

		if (localName.length() == 0)
			name = qName;
		else
			name = localName;

		// Dropped elements are skipped here just as in startElement, so path pushes and pops stay
		// paired.
		if (!ignoreNextElements)
		{
			try {
				int eventToken = getToken(name, false);
				// The name is popped before dispatch, so getXpathDepth during the close event is
				// one less than at the matching open event. For document containing pages, PAGES_O
				// sees depth 2 and PAGES_C sees depth 1.
				m_XpathLoc.removeElementAt(--m_XpathCursor);
				if (eventToken != -1)
				{
					m_fsm.processEvent ( eventToken );

					if (m_pendingEvent != -1)
					{
						int eventToSend = m_pendingEvent;
						m_pendingEvent = -1;
						m_fsm.processEvent (eventToSend);
					}
				}

				// Tested after dispatch, so a machine that turns echo off at a close event
				// suppresses that end tag, and one that turns it on gets it written.
				if (m_bEcho && ! m_skipNext)
				{
					m_OutputWriter.write("</");
					m_OutputWriter.write(name);
					m_OutputWriter.write(">");
					if(eventToken == TOKEN_STYLE_C)
					{
						inStyleElement = false;
					}
					else if (eventToken == TOKEN_STYLEGROUP_C)
					{
						inStyleGroupElement = false;
					}
					else if (eventToken == TOKEN_NAME_C)
					{
						inStyleGroupNameElement = false;
					}
				}

				else if(m_skipNext)
				{
					m_skipNext = false;
				}

			} catch (IOException e) {
				VM.log(CLASS, 3, "failed writing to output writer in 'endElement'", e);
				throw new SAXException(e);
			}

			if(m_recordingBuffer != null)
			{
				m_recordingBuffer.append("</");
				m_recordingBuffer.append(name);
				m_recordingBuffer.append(">");
			}

		}

		// Runs after the skip check, so the end tag of the dropped pages element is itself
		// dropped. The first pages end tag seen while dropping ends the dropping.
		if ("pages".equals(name) && ignoreNextElements)
		{
			ignoreNextElements = false;
		}
		else
		if ("pageGroup".equals(name))
		{
			inPageGroup = false;
		}

	}

	/**
	 * Saves the current machine so popFsm can return to it; each push must be matched by a pop
	 * before endDocument.
	 */
	public void pushFsm (FilterFSM pFsm)
	{
		depthFsm++;
		m_fsmStack.push(m_fsm);
		m_fsm = pFsm;
	}


	/**
	 * Delegates through a cast, so the argument must implement FilterFSM or the call fails with
	 * ClassCastException.
	 */
	public void pushFsm(LdxElement pFsm)
	{
		pushFsm((FilterFSM)pFsm);
	}

	/**
	 * On an empty stack Stack.pop throws EmptyStackException. A null entry, saved when m_fsm was
	 * null at push time, becomes the null machine again.
	 */
	public void popFsm()
	{
		m_fsm =(FilterFSM) m_fsmStack.pop();

		if ( m_fsm == null )
		{
			m_fsm = NullFSM.getNullFsmRef();
		}

		depthFsm--;
	}

	/**
	 * Returns the machine that was current before the latest push, without removing it. With
	 * nothing pushed, get(-1) throws ArrayIndexOutOfBoundsException.
	 */
	public FilterFSM getParentFSM() {
    	return (FilterFSM)m_fsmStack.get(m_fsmStack.size()-1);
    }

	public boolean getProcessPage ()
	{
		return m_processPage;
	}

	/**
	 * In testing mode the suffix is the fixed word test, which keeps generated style names
	 * repeatable. Otherwise it is the first four characters of a random long written in base 36.
	 */
	private String generateHandlerID()
	{
		if(isTesting())
			return "test";

		Random r = new Random();
		String token = Long.toString(Math.abs(r.nextLong()), 36);
		return token.substring(0, 4);
	}

	/**
	 * Used for style and style-group names in echoed text. The name is unchanged when processPage
	 * is set and otherwise gets a hyphen and the handler ID, so s1 becomes s1-test in testing
	 * mode.
	 */
	public String generateStyleName ( String initName )
	{
		if (initName == null) return null;
		return m_processPage ? initName : initName + "-" + m_handlerID;
	}

	public boolean isTesting() {
		return m_testing;
	}

	public IDocument getDocument() {
		return document;
	}

	public void setCurrentElement(IGenericElement reportElement) {
		this.m_currentElement = reportElement;
	}

	public IGenericElement getCurrentElement() {
		return m_currentElement;
	}

	/**
	 * Creates the element against the current element but neither attaches it nor changes the
	 * current element; addElement does that.
	 */
	public IGenericElement createElement(int elementType) {
		return document.createElement(elementType, getCurrentElement());
	}

	public IGenericElement createElement(int elementType, IGenericElement parentElement) {
		return document.createElement(elementType, parentElement);
	}

	/**
	 * Creates a child of the current element, attaches it there and makes it current, pushing the
	 * old current element for popCurrentElement.
	 */
	public void createAndAddElement(int elementType) {
		IGenericElement element = document.createElement(elementType,
				getCurrentElement());
		addElement(element, getCurrentElement());
	}

	/**
	 * The new element is created against the current element but attached under parentElement. The
	 * current element is still what gets pushed and later restored.
	 */
	public void createAndAddElement(int elementType, IElement parentElement) {
		IGenericElement element = document.createElement(elementType,
				getCurrentElement());
		addElement(element, parentElement);
	}

	/**
	 * Attaches under parentElement and saves the current element on the stack.
	 */
	public void addElement(IGenericElement reportElement,
			IGenericElement parentElement) {
		addElement(reportElement, parentElement, getCurrentElement());
	}


	/**
	 * Keeps two parents apart: the element joins the children of treeParentElement, while
	 * stackParentElement is what popCurrentElement later restores. A null tree parent means the
	 * current element, read before it is replaced. depthElement counts these pushes.
	 */
	public void addElement(IGenericElement reportElement,
			IGenericElement treeParentElement, IGenericElement stackParentElement) {
		this.m_elementStack.push(stackParentElement);
		if (treeParentElement == null) treeParentElement = getCurrentElement();
		treeParentElement.addChild(reportElement);
		setCurrentElement(reportElement);

		depthElement++;
	}

	/**
	 * Restores the element saved by the matching addElement. A null entry becomes the shared
	 * NullElement, so the current element is not null right after this call.
	 */
	public void popCurrentElement() {
		setCurrentElement(this.m_elementStack.pop());
		if (getCurrentElement() == null)
			setCurrentElement(NullElement.instance());
		depthElement--;
	}

	/**
	 * Sets the current element to NullElement and the depth back to -1, its starting value.
	 */
	public void clearElements() {
		this.m_elementStack.empty();
		setCurrentElement(NullElement.instance());
		this.depthElement = -1;
	}

	/**
	 * Returns the element popCurrentElement would restore, or null when the stack is empty or the
	 * peek raises ClassCastException.
	 */
	public IGenericElement getParentElement() {
		try {
			return m_elementStack.peek();
		} catch (EmptyStackException e) {
			return null;
		} catch (ClassCastException e) {
			return null;
		}
	}

	/**
	 * Delegates to the current element, so the result depends on how far the tree building has
	 * gone.
	 */
	public Prompt getPrompt() {
		return m_currentElement.getPrompt();
	}

	/**
	 * Open tags give the table value and close tags that value plus one. Row gives 1040 open and
	 * 1041 close; a name not in the table gives -1 for both.
	 */
	public static int lookupToken(String node, boolean open)
	{
		int iToken = 0;

		if (open == false) iToken++;

		Integer val = m_TokenMap.get(node);

		if (val == null)
		{
			return -1;
		}

		iToken += val.intValue();

		return iToken;
	}

	/**
	 * startElement and endElement go through this instance method, so a subclass override changes
	 * which events the machines receive.
	 */
	public int getToken(String node, boolean open)
	{
		return lookupToken(node, open);
	}

	/**
	 * Fixed at false in this class.
	 */
	public boolean useInlineStyles()
	{
		return false;
	}

	/**
	 * Six spaces per level: depth 2 gives twelve spaces, and depth 0 or less gives an empty
	 * string.
	 */
	private String generateIndent(int depth) {
		StringBuffer indent = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			indent.append("      ");
		}
		return indent.toString();
	}

	/**
	 * Returns the name unchanged.
	 */
	public static String encodeName(String name) {
		return name;
	}

	/**
	 * Keeps the text after the last slash, or the whole string when there is none; a/b/c gives c.
	 * If that segment contains '[', the result is what follows the last '[' with the segment's
	 * final two characters removed.
	 */
	public String nameElement(String specRef) {
		String root = specRef.substring(specRef.lastIndexOf('/') + 1);
		int indexPortion = root.lastIndexOf('[');
		if (indexPortion > -1) {
			root = root.substring(indexPortion + 1, root.length() - 2);
		}
		return root;
	}

	/**
	 * Starts a new buffer and discards any earlier recording. startElement, endElement and
	 * characters append to it while it exists.
	 */
	public void startRecording() {
		m_recordingBuffer = new StringBuffer();
	}

	/**
	 * Discards the recorded text, so getRecordedText must be called first.
	 */
	public void stopRecording() {
		m_recordingBuffer = null;
	}

	/**
	 * Empty string when not recording.
	 */
	public String getRecordedText() {
		return m_recordingBuffer == null ? "" : m_recordingBuffer.toString();
	}

	/**
	 * Raw text collected since RecordTextNodeOn, or an empty string when collection is off.
	 */
	public String getTextNode()
	{
		return m_textnodeBuff == null ? "" : m_textnodeBuff.toString();
	}

	/**
	 * Escapes the five XML special characters. The ampersand must be replaced first; if it came
	 * later, the ampersands in the "&lt;" and other entities already inserted would be escaped
	 * again.
	 */
	public static String escapeXML(String sXML)
	{
		StringBuffer sBuffer = new StringBuffer(sXML);
		int iPos = 0;
		// Each loop finds the next occurrence at or after iPos, swaps it for its entity and moves
		// iPos one past the entity's first character, so the same character is never matched
		// twice. Example: a<b&c becomes a&lt;b&amp;c.
		while (sBuffer.toString().indexOf('&', iPos) != -1)
		{
			iPos = sBuffer.toString().indexOf('&', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&amp;");
			iPos++;
		}
		iPos = 0;
		while (sBuffer.toString().indexOf('<', iPos) != -1)
		{
			iPos = sBuffer.toString().indexOf('<', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&lt;");
			iPos++;
		}
		iPos = 0;
		// No inserted entity contains <, >, ' or ", so the later loops cannot match text added by
		// earlier ones.
		while (sBuffer.toString().indexOf('>', iPos) != -1) {
			iPos = sBuffer.toString().indexOf('>', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&gt;");
			iPos++;
		}
		iPos = 0;
		while (sBuffer.toString().indexOf('\'', iPos) != -1) {
			iPos = sBuffer.toString().indexOf('\'', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&apos;");
			iPos++;
		}
		iPos = 0;
		while (sBuffer.toString().indexOf('"', iPos) != -1) {
			iPos = sBuffer.toString().indexOf('"', iPos);
			sBuffer.deleteCharAt(iPos);
			sBuffer.insert(iPos, "&quot;");
			iPos++;
		}
		return sBuffer.toString();
	}

	/**
	 * The value is written as given, without escapeIfNeeded, so the caller must pass it already
	 * escaped. Write errors are logged and swallowed.
	 */
	public void writeAttribute(String name, String value) {
		try {
			m_OutputWriter.write(" ");
			m_OutputWriter.write(name);
			m_OutputWriter.write("=\"");
			m_OutputWriter.write(value);
			m_OutputWriter.write("\"");
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed writing to output writer in 'writeAttribute'", e);
		}
	}



	/**
	 * Builds the table once at class load and then wraps it read-only. Only open tokens are
	 * stored; lookupToken derives close tokens.
	 */
	static
	{
		HashMap buildNTokens = new HashMap();

		buildNTokens.put("lst", TOKEN_LST_O);
		buildNTokens.put("ctab", TOKEN_CTAB_O);
		buildNTokens.put("id", TOKEN_ID_O);
		buildNTokens.put("row", TOKEN_ROW_O);
		buildNTokens.put("column", TOKEN_COLUMN_O);
		buildNTokens.put("measure", TOKEN_MEASURE_O);
		buildNTokens.put("table", TOKEN_TABLE_O);
		buildNTokens.put("val", TOKEN_VAL_O);
		buildNTokens.put("nestedDimension", TOKEN_NDIM_O);
		buildNTokens.put("name", TOKEN_NAME_O);
		buildNTokens.put("start", TOKEN_START_O);
		buildNTokens.put("cell", TOKEN_CELL_O);
		buildNTokens.put("corner", TOKEN_CORNER_O);
		buildNTokens.put("cspan", TOKEN_CSPAN_O);
		buildNTokens.put("rspan", TOKEN_RSPAN_O);
		buildNTokens.put("colTitle", TOKEN_COLTITLE_O);
		buildNTokens.put("group", TOKEN_GROUP_O);
		buildNTokens.put("grp", TOKEN_GRP_O);
		buildNTokens.put("header", TOKEN_HEADER_O);
		buildNTokens.put("footer", TOKEN_FOOTER_O);
		buildNTokens.put("ref", TOKEN_REF_O);
		buildNTokens.put("item", TOKEN_ITEM_O);
		buildNTokens.put("style", TOKEN_STYLE_O);
		buildNTokens.put("txt", TOKEN_TXT_O);
		buildNTokens.put("img", TOKEN_IMG_O);
		buildNTokens.put("cht", TOKEN_CHT_O);
		buildNTokens.put("page", TOKEN_PAGE_O);
		buildNTokens.put("pages",TOKEN_PAGES_O);
		buildNTokens.put("body", TOKEN_BODY_O);
		buildNTokens.put("styleGroup", TOKEN_STYLEGROUP_O);
		buildNTokens.put("versionBase", TOKEN_VERSBASE_O);
		buildNTokens.put("url", TOKEN_URL_O);
		buildNTokens.put("document", TOKEN_DOCUMENT_O);
		buildNTokens.put("filterResultSet", TOKEN_FILTERRESULTSET_O);
		buildNTokens.put("filterResult", TOKEN_FILTERRESULT_O);
		buildNTokens.put("locationReference", TOKEN_LOCATIONREFERENCE_O);
		buildNTokens.put("di", TOKEN_DI_O);
		buildNTokens.put("dv", TOKEN_DV_O);
		buildNTokens.put("fmtVal", TOKEN_FMTVAL_O);
		buildNTokens.put("html", TOKEN_HTML_O);
		buildNTokens.put("bmrk", TOKEN_BMRK_O);
		buildNTokens.put("rept", TOKEN_RPT_O);
		buildNTokens.put("reptbl", TOKEN_RPTTBL_O);
		buildNTokens.put("toc", TOKEN_TOC_O);
		// Several names map to a token whose constant name differs, for example entry to
		// TOC_ENTRY, bookmark to TOC_BMRK, span to RTXT_SPAN and nestedDimension to NDIM. Search
		// this table rather than the constants when tracing an element.
		buildNTokens.put("entry", TOKEN_TOC_ENTRY_O);
		buildNTokens.put("bookmark", TOKEN_TOC_BMRK_O);
		buildNTokens.put("rtxt", TOKEN_RTXT_O);
		buildNTokens.put("span", TOKEN_RTXT_SPAN_O);
		buildNTokens.put("div", TOKEN_RTXT_DIV_O);
		buildNTokens.put("ordered", TOKEN_RTLST_ORDER_O);
		buildNTokens.put("rtList", TOKEN_RTLST_O);
		buildNTokens.put("listItem", TOKEN_RTLST_ITEM_O);
		buildNTokens.put("details", TOKEN_CHART_DETAILS_O);
		buildNTokens.put("ctx", TOKEN_CTX_O);
		buildNTokens.put("pageGroup",TOKEN_PAGEGROUP_O);
		buildNTokens.put("drills",TOKEN_DRILLS_O);
		buildNTokens.put("depth",TOKEN_DEPTH_O);
		buildNTokens.put("hlink",TOKEN_HLINK_O);
		buildNTokens.put("lcr",TOKEN_LCR_O);
		buildNTokens.put("drillDefinitions",TOKEN_DRILLDEFINITIONS_O);
		buildNTokens.put("canDrillUp",TOKEN_CANDRILLUP_O);
		buildNTokens.put("canDrillDown",TOKEN_CANDRILLDN_O);
		buildNTokens.put("items",TOKEN_ITEMS_O);
		buildNTokens.put("size", TOKEN_SIZE_O);
		buildNTokens.put("indent", TOKEN_INDENT_O);
		buildNTokens.put("target",TOKEN_TARGET_O);
		buildNTokens.put("horizontalLayout",TOKEN_HRLAYOUT_O);
		buildNTokens.put("horizontalSize",TOKEN_HRSIZE_O);
		buildNTokens.put("verticalSize",TOKEN_VRSIZE_O);
		buildNTokens.put("contents",TOKEN_CONTENTS_O);
		buildNTokens.put("annURL",TOKEN_ANNURL_O);
		buildNTokens.put("reportPath",TOKEN_REPORTPATH_O);
		buildNTokens.put("drillAction",TOKEN_DRILLACTION_O);
		buildNTokens.put("direction",TOKEN_DIRECTION_O);
		buildNTokens.put("isCMMMap",TOKEN_ISCMMMAP_O);
		buildNTokens.put("widget",TOKEN_WIDGET_O);
		buildNTokens.put("widgetURI", TOKEN_WIDGETURI_O);
		buildNTokens.put("storeID", TOKEN_STOREID_O);
		buildNTokens.put("font", TOKEN_FONT_O);
		buildNTokens.put("family", TOKEN_FAMILY_O);
		buildNTokens.put("units", TOKEN_UNITS_O);
		buildNTokens.put("fontStyle", TOKEN_FONTSTYLE_O);
		buildNTokens.put("bold", TOKEN_BOLD_O);
		buildNTokens.put("underline", TOKEN_UNDERLINE_O);
		buildNTokens.put("boxstyle", TOKEN_BOXSTYLE_O);
		buildNTokens.put("border", TOKEN_BORDER_O);
		buildNTokens.put("top", TOKEN_TOP_O);
		buildNTokens.put("width", TOKEN_WIDTH_O);
		buildNTokens.put("height", TOKEN_HEIGHT_O);
		buildNTokens.put("left", TOKEN_LEFT_O);
		buildNTokens.put("right", TOKEN_RIGHT_O);
		buildNTokens.put("bottom", TOKEN_BOTTOM_O);
		buildNTokens.put("fgColor", TOKEN_FGCOLOR_O);
		// Keys are case-sensitive: Red, Green, Blue and Alpha begin with capitals, and red would
		// not match.
		buildNTokens.put("Red", TOKEN_RED_O);
		buildNTokens.put("Green", TOKEN_GREEN_O);
		buildNTokens.put("Blue", TOKEN_BLUE_O);
		buildNTokens.put("hAlign", TOKEN_HALIGN_O);
		// vAlign maps to the 17400 pair, not to a value next to hAlign's 100038.
		buildNTokens.put("vAlign", TOKEN_VALIGN_O);
		buildNTokens.put("bgColor", TOKEN_BGCOLOR_O);
		buildNTokens.put("textStyle", TOKEN_TEXTSTYLE_O);
		buildNTokens.put("strictLineBreaking", TOKEN_STRICTLINEBREAKING_O);
		buildNTokens.put("wrapping", TOKEN_WRAPPING_O);
		buildNTokens.put("loc", TOKEN_LOC_O);
		buildNTokens.put("regions",TOKEN_REGIONS_O);
		buildNTokens.put("area",TOKEN_AREA_O);
		buildNTokens.put("type",TOKEN_TYPE_O);
		buildNTokens.put("label",TOKEN_LABEL_O);
		buildNTokens.put("coord",TOKEN_COORD_O);
		buildNTokens.put("x", TOKEN_X_O);
		buildNTokens.put("y", TOKEN_Y_O);
		buildNTokens.put("drillRef",TOKEN_DRILLREF_O);
		buildNTokens.put("drill",TOKEN_DRILL_O);
		buildNTokens.put("targetPath",TOKEN_TARGETPATH_O);
		buildNTokens.put("modelPaths",TOKEN_MODELPATHS_O);
		buildNTokens.put("objectPath",TOKEN_OBJECTPATH_O);
		buildNTokens.put("parm",TOKEN_PARM_O);
		buildNTokens.put("value",TOKEN_VALUE_O);
		buildNTokens.put("parameters",TOKEN_PARAMETERS_O);
		buildNTokens.put("parameter", TOKEN_PARAMETER_O);
		// Prefixed and plain forms map to different tokens: rds:error gives 110036 and error gives
		// 110040.
		buildNTokens.put("rds:error", TOKEN_RDSERROR_O);
		buildNTokens.put("rds:message", TOKEN_RDSMESSAGE_O);
		buildNTokens.put("rds:trace",TOKEN_RDSTRACE_O);
		buildNTokens.put("error", TOKEN_ERROR_O);
		buildNTokens.put("message", TOKEN_MESSAGE_O);
		buildNTokens.put("lineStyle",TOKEN_LINESTYLE_O);
		buildNTokens.put("italics", TOKEN_ITALICS_O);
		buildNTokens.put("tbl", TOKEN_TBL_O);
		buildNTokens.put("trow", TOKEN_TROW_O);
		buildNTokens.put("tcell", TOKEN_TCELL_O);
		buildNTokens.put("blk", TOKEN_BLK_O);
		buildNTokens.put("extension", TOKEN_EXTENSION_O);
		buildNTokens.put("sngl", TOKEN_SNGL_O);
		buildNTokens.put("posId", TOKEN_POSID_O);
		buildNTokens.put("rdsCM:id", TOKEN_RDSCMID_O);
		buildNTokens.put("rdsCM:style", TOKEN_RDSCMSTYLE_O);
		buildNTokens.put("LTable", TOKEN_LTABLE_O);
		buildNTokens.put("LContainer", TOKEN_LCONTAINER_O);
		buildNTokens.put("LReference", TOKEN_LREFERENCE_O);
		buildNTokens.put("rdsCM:styleGroup", TOKEN_RDSCMSTYLEGROUP_O);
		buildNTokens.put("rdsCM:name", TOKEN_RDSCMNAME_O);
		buildNTokens.put("rdsCM:hAlign", TOKEN_RDSCMHALIGN_O);
		buildNTokens.put("rdsCM:vAlign", TOKEN_RDSCMVALIGN_O);
		buildNTokens.put("rdsCM:height", TOKEN_RDSCMHEIGHT_O);
		buildNTokens.put("rdsCM:width", TOKEN_RDSCMWIDTH_O);
		buildNTokens.put("rdsCM:val", TOKEN_RDSCMVAL_O);
		buildNTokens.put("rdsCM:units", TOKEN_RDSCMUNITS_O);
		buildNTokens.put("secondaryOperations", TOKEN_SECONDARYOPERATIONS_O);
		buildNTokens.put("buxWidget", TOKEN_BUX_WIDGET_O);
		buildNTokens.put("Alpha", TOKEN_ALPHA_O);
		buildNTokens.put("hidden", TOKEN_HIDDEN_O);
		buildNTokens.put("display", TOKEN_DISPLAY_O);
		buildNTokens.put("canFinish", TOKEN_CAN_FINISH_O);
		buildNTokens.put("canNext", TOKEN_CAN_NEXT_O);
		buildNTokens.put("canBack", TOKEN_CAN_BACK_O);
		buildNTokens.put("color", TOKEN_COLOR_O);
		buildNTokens.put("mun", TOKEN_MUN_O);
		buildNTokens.put("cgsData", TOKEN_CGSDATA_O);
		buildNTokens.put("cgsDataInfo", TOKEN_CGSDATAINFO_O);
		buildNTokens.put("cgsColInfo", TOKEN_CGSCOLINFO_O);
		buildNTokens.put("p_btn", TOKEN_P_BTN_O);
		buildNTokens.put("p_txtbox", TOKEN_P_TXTBOX_O);
		buildNTokens.put("p_date", TOKEN_P_DATE_O);
		buildNTokens.put("p_time", TOKEN_P_TIME_O);
		buildNTokens.put("p_dtime", TOKEN_P_DTIME_O);
		buildNTokens.put("p_intrvl", TOKEN_P_INTRVL_O);
		buildNTokens.put("p_value", TOKEN_P_VALUE_O);
		buildNTokens.put("p_tree", TOKEN_P_TREE_O);
		buildNTokens.put("p_srch", TOKEN_P_SRCH_O);
		buildNTokens.put("p_dsrc", TOKEN_P_DSRC_O);
		// Prompt element names are short words such as use, min and max, and each maps to one
		// token wherever the element appears.
		buildNTokens.put("req", TOKEN_P_REQ_O);
		buildNTokens.put("noadorn", TOKEN_P_NOADORN_O);
		buildNTokens.put("pname", TOKEN_P_PNAME_O);
		buildNTokens.put("multi", TOKEN_P_MULTI_O);
		buildNTokens.put("range", TOKEN_P_RANGE_O);
		buildNTokens.put("cname", TOKEN_P_CNAME_O);
		buildNTokens.put("selChoices", TOKEN_P_SELCHOICES_O);
		buildNTokens.put("bType", TOKEN_P_BTN_BTYPE_O);
		buildNTokens.put("num", TOKEN_P_TXTBOX_NUM_O);
		buildNTokens.put("mline", TOKEN_P_TXTBOX_MLINE_O);
		buildNTokens.put("htxt", TOKEN_P_TXTBOX_HTXT_O);
		buildNTokens.put("thSep", TOKEN_P_TXTBOX_THSEP_O);
		buildNTokens.put("use", TOKEN_P_USE_O);
		buildNTokens.put("disp", TOKEN_P_DISP_O);
		buildNTokens.put("sval", TOKEN_P_SVAL_O);
		buildNTokens.put("nullUse", TOKEN_P_NULL_USE_O);
		buildNTokens.put("nullDisp", TOKEN_P_NULL_DISP_O);
		buildNTokens.put("rval", TOKEN_P_RVAL_O);
		buildNTokens.put("min", TOKEN_P_MIN_O);
		buildNTokens.put("max", TOKEN_P_MAX_O);
		buildNTokens.put("dateUI", TOKEN_P_DATE_DATEUI_O);
		buildNTokens.put("clndr", TOKEN_P_DATE_CLNDR_O);
		buildNTokens.put("fdate", TOKEN_P_DATE_FDATE_O);
		buildNTokens.put("ldate", TOKEN_P_DATE_LDATE_O);
		buildNTokens.put("timeUI", TOKEN_P_TIME_TIMEUI_O);
		buildNTokens.put("cmode", TOKEN_P_TIME_CMODE_O);
		buildNTokens.put("secnds", TOKEN_P_TIME_SECNDS_O);
		buildNTokens.put("milisecs", TOKEN_P_TIME_MILISECS_O);
		buildNTokens.put("selectUI", TOKEN_P_VALUE_SELECTUI_O);
		buildNTokens.put("auto", TOKEN_P_VALUE_AUTO_O);
		buildNTokens.put("selOptions", TOKEN_P_VALUE_SELOPTIONS_O);
		buildNTokens.put("disabled", TOKEN_P_VALUE_DISABLED_O);
		buildNTokens.put("cascadeon", TOKEN_P_VALUE_CASCADEON_O);
		buildNTokens.put("autocascade", TOKEN_P_VALUE_AUTOCASCADE_O);
		buildNTokens.put("treeUI", TOKEN_P_TREE_UI_O);
		// The element "prepopulate" maps to the search prepopulate token, whose value is the same
		// as the tree prepopulate token; the value prompt waits for it too.
		buildNTokens.put("prepopulate", TOKEN_P_SRCH_PREPOP_O);
		buildNTokens.put("prepopulatelevels", TOKEN_P_TREE_PREPOPLEVELS_O);
		buildNTokens.put("canExpand", TOKEN_P_TREE_CANEXPAND_O);
		buildNTokens.put("moreData", TOKEN_P_TREE_MOREDATA_O);
		buildNTokens.put("ancestors", TOKEN_P_TREE_ANCESTORS_O);
		buildNTokens.put("noresults", TOKEN_P_SRCH_NORESULTS_O);
		buildNTokens.put("mtchany", TOKEN_P_SRCH_MTCHANY_O);
		buildNTokens.put("mtchall", TOKEN_P_SRCH_MTCHALL_O);
		buildNTokens.put("srchval", TOKEN_P_SRCH_SRCHVAL_O);
		buildNTokens.put("nocase", TOKEN_P_SRCH_NOCASE_O);
		buildNTokens.put("showopt", TOKEN_P_SRCH_SHOWOPT_O);
		buildNTokens.put("dataSourceName", TOKEN_P_DSRC_SRCNAME_O);
		buildNTokens.put("searchPath", TOKEN_P_DSRC_PATH_O);
		buildNTokens.put("selected", TOKEN_P_DSRC_SELECTED_O);
		buildNTokens.put("signon", TOKEN_P_DSRC_SIGNON_O);
		buildNTokens.put("connection", TOKEN_P_DSRC_CONN_O);
		buildNTokens.put("faultcode", TOKEN_P_DSRC_FAULTCODE_O);
		buildNTokens.put("faultstring", TOKEN_P_DSRC_FAULTSTRING_O);


		// Wrapping makes later puts fail; the builder map is not kept anywhere else.
		m_TokenMap = Collections.unmodifiableMap(buildNTokens);
	}

	/**
	 * Maps a token to a printable name for messages, with -1 giving NOTFOUND. Tokens with no case,
	 * such as PAGES_O, PAGEGROUP_O and all prompt tokens, return **MISSING** followed by the
	 * number. Some names keep the TOKEN_ prefix, so they suit display rather than lookup.
	 */
	public String tokenDisplayName(int event)
	{
		switch ( event)
		{
			case TOKEN_NOTFOUND: return "NOTFOUND";
			case TOKEN_aaa_O: return "aaa_O";
			case TOKEN_aaa_C: return "aaa_C";
			case TOKEN_ID_O: return "ID_O";
			case TOKEN_ID_C: return "ID_C";
			case TOKEN_LST_O: return "LST_O";
			case TOKEN_LST_C: return "LST_C";
			case TOKEN_CTAB_O: return "CTAB_O";
			case TOKEN_CTAB_C: return "CTAB_C";
			case TOKEN_ROW_O: return "ROW_O";
			case TOKEN_ROW_C: return "ROW_C";
			case TOKEN_COLUMN_O: return "COLUMN_O";
			case TOKEN_COLUMN_C: return "COLUMN_C";
			case TOKEN_MEASURE_O: return "MEASURE_O";
			case TOKEN_MEASURE_C: return "MEASURE_C";
			case TOKEN_TABLE_O: return "TABLE_O";
			case TOKEN_TABLE_C: return "TABLE_C";
			case TOKEN_VAL_O: return "VAL_O";
			case TOKEN_VAL_C: return "VAL_C";
			case TOKEN_NDIM_O: return "NDIM_O";
			case TOKEN_NDIM_C: return "NDIM_C";
			case TOKEN_NAME_O: return "NAME_O";
			case TOKEN_NAME_C: return "NAME_C";
			case TOKEN_START_O: return "START_O";
			case TOKEN_START_C: return "START_C";
			case TOKEN_CELL_O: return "CELL_O";
			case TOKEN_CELL_C: return "CELL_C";
			case TOKEN_CORNER_O: return "CORNER_O";
			case TOKEN_CORNER_C: return "CORNER_C";
			case TOKEN_CSPAN_O: return "CSPAN_O";
			case TOKEN_CSPAN_C: return "CSPAN_C";
			case TOKEN_RSPAN_O: return "RSPAN_O";
			case TOKEN_RSPAN_C: return "RSPAN_C";
			case TOKEN_COLTITLE_O: return "COLTITLE_O";
			case TOKEN_COLTITLE_C: return "COLTITLE_C";
			case TOKEN_GROUP_O: return "GROUP_O";
			case TOKEN_GROUP_C: return "GROUP_C";
			case TOKEN_GRP_O: return "GRP_O";
			case TOKEN_GRP_C: return "GRP_C ";
			case TOKEN_FOOTER_O: return "FOOTER_O";
			case TOKEN_FOOTER_C: return "FOOTER_C";
			case TOKEN_HEADER_O: return "HEADER_O";
			case TOKEN_HEADER_C: return "HEADER_C";
			case TOKEN_REF_O: return "REF_O";
			case TOKEN_REF_C: return "REF_C";
			case TOKEN_ITEM_O: return "ITEM_O";
			case TOKEN_ITEM_C: return "ITEM_C";
			case TOKEN_STYLE_O: return "STYLE_O";
			case TOKEN_STYLE_C: return "STYLE_C";
			case TOKEN_TXT_O: return "TXT_O";
			case TOKEN_TXT_C: return "TXT_C";
			case TOKEN_IMG_O: return "IMG_O";
			case TOKEN_IMG_C: return "IMG_C";
			case TOKEN_CHT_O: return "CHT_O";
			case TOKEN_CHT_C: return "CHT_C";
			case TOKEN_PAGE_O: return "PAGE_O";
			case TOKEN_PAGE_C: return "PAGE_C";
			case TOKEN_BODY_O: return "BODY_O";
			case TOKEN_BODY_C: return "BODY_C";
			case TOKEN_STYLEGROUP_O: return "STYLEGROUP_O";
			case TOKEN_STYLEGROUP_C: return "STYLEGROUP_C";
			case TOKEN_VERSBASE_O: return "VERSBASE_O";
			case TOKEN_VERSBASE_C: return "VERSBASE_C";
			case TOKEN_URL_O: return "URL_O";
			case TOKEN_URL_C: return "URL_C";
			case TOKEN_DOCUMENT_O: return "DOCUMENT_O";
			case TOKEN_DOCUMENT_C: return "DOCUMENT_C";
			case TOKEN_FILTERRESULTSET_O: return "FILTERRESULTSET_O";
			case TOKEN_FILTERRESULTSET_C: return "FILTERRESULTSET_C";
			case TOKEN_FILTERRESULT_O: return "FILTERRESULT_O";
			case TOKEN_FILTERRESULT_C: return "FILTERRESULT_C";
			case TOKEN_LOCATIONREFERENCE_O: return "LOCATIONREFERENCE_O";
			case TOKEN_LOCATIONREFERENCE_C: return "LOCATIONREFERENCE_C";
			case TOKEN_DI_O: return "DI_O";
			case TOKEN_DI_C: return "DI_C";
			case TOKEN_DV_O: return "DV_O";
			case TOKEN_DV_C: return "DV_C";
			case TOKEN_FMTVAL_O: return "FMTVAL_O";
			case TOKEN_FMTVAL_C: return "FMTVAL_C";
			case TOKEN_HTML_O: return "HTML_O";
			case TOKEN_HTML_C: return "HTML_C";
			case TOKEN_BMRK_O: return "BMRK_O";
			case TOKEN_BMRK_C: return "BMRK_C";
			case TOKEN_RPT_O: return "RPT_O";
			case TOKEN_RPT_C: return "RPT_C";
			case TOKEN_RPTTBL_O: return "RPTTBL_O";
			case TOKEN_RPTTBL_C: return "RPTTBL_C";
			case TOKEN_TOC_O: return "TOC_O";
			case TOKEN_TOC_C: return "TOC_C";
			case TOKEN_TOC_BMRK_O: return "TOC_BMRK_O";
			case TOKEN_TOC_BMRK_C: return "TOC_BMRK_C";
			case TOKEN_TOC_ENTRY_O: return "TOC_ENTRY_O";
			case TOKEN_TOC_ENTRY_C: return "TOC_ENTRY_C";
			case TOKEN_RTXT_O: return "RTXT_O";
			case TOKEN_RTXT_C: return "RTXT_C";
			case TOKEN_RTXT_SPAN_O: return "RTXT_SPAN_O";
			case TOKEN_RTXT_SPAN_C: return "RTXT_SPAN_C";
			case TOKEN_RTXT_DIV_O: return "RTXT_DIV_O";
			case TOKEN_RTXT_DIV_C: return "RTXT_DIV_C";
			case TOKEN_RTLST_ORDER_O: return "RTLST_ORDER_O";
			case TOKEN_RTLST_ORDER_C: return "RTLST_ORDER_C";
			case TOKEN_RTLST_ITEM_O: return "RTLST_ITEM_O";
			case TOKEN_RTLST_ITEM_C: return "RTLST_ITEM_C";
			case TOKEN_RTLST_O: return "RTLST_O";
			case TOKEN_RTLST_C: return "RTLST_C";
			case TOKEN_CTX_O: return "CTX_O";
			case TOKEN_CTX_C: return "CTX_C";
			case TOKEN_DRILLS_O:return "DRILLS_O";
			case TOKEN_DRILLS_C:return "DRILLS_C";
			case TOKEN_SIZE_O:return "SIZE_O";
			case TOKEN_SIZE_C:return "SIZE_C";
			case TOKEN_VALIGN_O:return "VALIGN_O";
			case TOKEN_VALIGN_C:return "VALIGN_C";
			case TOKEN_WIDGET_O: return "TOKEN_WIDGET_O";
			case TOKEN_WIDGET_C: return "TOKEN_WIDGET_C";
			case TOKEN_WIDGETURI_O: return "TOKEN_WIDGETURI_O";
			case TOKEN_WIDGETURI_C: return "TOKEN_WIDGETURI_C";
			case TOKEN_FONT_O: return "FONT_O";
			case TOKEN_FONT_C: return "FONT_C";
			case TOKEN_FAMILY_O: return "FAMILY_O";
			case TOKEN_FAMILY_C: return "FAMILY_C";
			case TOKEN_UNITS_O: return "UNITS_O";
			case TOKEN_UNITS_C: return "UNITS_C";
			case TOKEN_FONTSTYLE_O: return "FONTSTYLE_O";
			case TOKEN_FONTSTYLE_C: return "FONTSTYLE_C";
			case TOKEN_BOLD_O: return "BOLD_O";
			case TOKEN_BOLD_C: return "BOLD_C";
			case TOKEN_UNDERLINE_O: return "UNDERLINE_O";
			case TOKEN_UNDERLINE_C: return "UNDERLINE_C";
			case TOKEN_BOXSTYLE_O: return "BOXSTYLE_O";
			case TOKEN_BOXSTYLE_C: return "BOXSTYLE_C";
			case TOKEN_BORDER_O: return "BORDER_O";
			case TOKEN_BORDER_C: return "BORDER_C";
			case TOKEN_TOP_O: return "TOP_O";
			case TOKEN_TOP_C: return "TOP_C";
			case TOKEN_WIDTH_O: return "WIDTH_O";
			case TOKEN_WIDTH_C: return "WIDTH_C";
			case TOKEN_HEIGHT_O: return "HEIGHT_O";
			case TOKEN_HEIGHT_C: return "HEIGHT_C";
			case TOKEN_LEFT_O: return "LEFT_O";
			case TOKEN_LEFT_C: return "LEFT_C";
			case TOKEN_RIGHT_O: return "RIGHT_O";
			case TOKEN_RIGHT_C: return "RIGHT_C";
			case TOKEN_BOTTOM_O: return "BOTTOM_O";
			case TOKEN_BOTTOM_C: return "BOTTOM_C";
			case TOKEN_FGCOLOR_O: return "FGCOLOR_O";
			case TOKEN_FGCOLOR_C: return "FGCOLOR_C";
			case TOKEN_RED_O: return "RED_O";
			case TOKEN_RED_C: return "RED_C";
			case TOKEN_GREEN_O: return "GREEN_O";
			case TOKEN_GREEN_C: return "GREEN_C";
			case TOKEN_BLUE_O: return "BLUE_O";
			case TOKEN_BLUE_C: return "BLUE_C";
			case TOKEN_HALIGN_O: return "HALIGN_O";
			case TOKEN_HALIGN_C: return "HALIGN_C";
			case TOKEN_BGCOLOR_O: return "BGCOLOR_O";
			case TOKEN_BGCOLOR_C: return "BGCOLOR_C";
			case TOKEN_TEXTSTYLE_O: return "TEXTSTYLE_O";
			case TOKEN_TEXTSTYLE_C: return "TEXTSTYLE_C";
			case TOKEN_STRICTLINEBREAKING_O: return "STRICTLINEBREAKING_O";
			case TOKEN_STRICTLINEBREAKING_C: return "STRICTLINEBREAKING_C";
			case TOKEN_WRAPPING_O: return "WRAPPING_O";
			case TOKEN_WRAPPING_C: return "WRAPPING_C";
			case TOKEN_LOC_O: return "LOC_O";
			case TOKEN_LOC_C: return "LOC_C";
			case TOKEN_REGIONS_O: return "REGIONS_O";
			case TOKEN_REGIONS_C: return "REGIONS_C";
			case TOKEN_AREA_O: return "AREA_O";
			case TOKEN_AREA_C: return "AREA_C";
			case TOKEN_TYPE_O: return "TYPE_O";
			case TOKEN_TYPE_C: return "TYPE_C";
			case TOKEN_LABEL_O: return "LABEL_O";
			case TOKEN_LABEL_C: return "LABEL_C";
			case TOKEN_COORD_O: return "COORD_O";
			case TOKEN_COORD_C: return "COORD_C";
			case TOKEN_X_O: return "X_O";
			case TOKEN_X_C: return "X_C";
			case TOKEN_Y_O: return "Y_O";
			case TOKEN_Y_C: return "Y_C";
			case TOKEN_DRILLREF_O: return "DRILLREF_O";
			case TOKEN_DRILLREF_C: return "DRILLREF_C";
			case TOKEN_DRILL_O: return "TOKEN_DRILL_O";
			case TOKEN_DRILL_C: return "TOKEN_DRILL_C";
			case TOKEN_TARGETPATH_O: return "TOKEN_TARGETPATH_O";
			case TOKEN_TARGETPATH_C: return "TOKEN_TARGETPATH_C";
			case TOKEN_MODELPATHS_O: return "MODELPATHS_O";
			case TOKEN_MODELPATHS_C: return "MODELPATHS_C";
			case TOKEN_OBJECTPATH_O: return "OBJECTPATH_O";
			case TOKEN_OBJECTPATH_C: return "OBJECTPATH_C";
			case TOKEN_PARM_O: return "PARM_O";
			case TOKEN_PARM_C: return "PARM_C";
			case TOKEN_VALUE_O: return "VALUE_O";
			case TOKEN_VALUE_C: return "VALUE_C";
			case TOKEN_DRILLDEFINITIONS_O: return "TOKEN_DRILLDEFINITIONS_O";
			case TOKEN_DRILLDEFINITIONS_C: return "TOKEN_DRILLDEFINITIONS_C";
			case TOKEN_PARAMETERS_O: return "PARAMETERS_O";
			case TOKEN_PARAMETERS_C: return "PARAMETERS_C";
			case TOKEN_PARAMETER_O: return "PARAMETER_O";
			case TOKEN_PARAMETER_C: return "PARAMETER_C";
			case TOKEN_ERROR_O: return "ERROR_O";
			case TOKEN_ERROR_C: return "ERROR_C";
			case TOKEN_MESSAGE_O: return "MESSAGE_O";
			case TOKEN_MESSAGE_C: return "MESSAGE_C";
			case TOKEN_LINESTYLE_O: return "LINESTYLE_O";
			case TOKEN_LINESTYLE_C: return "LINESTYLE_C";
			case TOKEN_ITALICS_O: return "ITALICS_O";
			case TOKEN_ITALICS_C: return "ITALICS_C";
			case TOKEN_TBL_O: return "TBL_O";
			case TOKEN_TBL_C: return "TBL_C";
			case TOKEN_TROW_O: return "TROW_O";
			case TOKEN_TROW_C: return "TROW_C";
			case TOKEN_TCELL_O: return "TCELL_O";
			case TOKEN_TCELL_C: return "TCELL_C";
			case TOKEN_BLK_O: return "BLK_O";
			case TOKEN_BLK_C: return "BLK_C";
			case TOKEN_SNGL_O: return "SNGL_O";
			case TOKEN_SNGL_C: return "SNGL_C";
			case TOKEN_SECONDARYOPERATIONS_O: return "TOKEN_SECONDARYOPERATIONS_O";
			case TOKEN_SECONDARYOPERATIONS_C: return "TOKEN_SECONDARYOPERATIONS_C";
			case TOKEN_ALPHA_O: return "TOKEN_ALPHA_O";
			case TOKEN_ALPHA_C: return "TOKEN_ALPHA_C";
			case TOKEN_HIDDEN_O: return "TOKEN_HIDDEN_O";
			case TOKEN_HIDDEN_C: return "TOKEN_HIDDEN_C";
			case TOKEN_DISPLAY_O: return "TOKEN_DISPLAY_O";
			case TOKEN_DISPLAY_C: return "TOKEN_DISPLAY_C";
			case TOKEN_COLOR_O: return "TOKEN_COLOR_O";
			case TOKEN_COLOR_C: return "TOKEN_COLOR_C";
			case TOKEN_MUN_O: return "TOKEN_MUN_O";
			case TOKEN_MUN_C: return "TOKEN_MUN_C";
			case TOKEN_CGSDATA_O: return "TOKEN_CGSDATA_O";
			case TOKEN_CGSDATA_C: return "TOKEN_CGSDATA_C";
			case TOKEN_CGSDATAINFO_O: return "TOKEN_CGSDATAINFO_O";
			case TOKEN_CGSDATAINFO_C: return "TOKEN_CGSDATAINFO_C";
			case TOKEN_CGSCOLINFO_O: return "TOKEN_CGSCOLINFO_O";
			case TOKEN_CGSCOLINFO_C: return "TOKEN_CGSCOLINFO_C";
			case TOKEN_BUX_WIDGET_O: return "TOKEN_BUX_WIDGET_O";
			case TOKEN_BUX_WIDGET_C: return "TOKEN_BUX_WIDGET_C";
			case TOKEN_CAN_FINISH_O: return "TOKEN_CAN_FINISH_O";
			case TOKEN_CAN_FINISH_C: return "TOKEN_CAN_FINISH_C";
			case TOKEN_CAN_NEXT_O: return "TOKEN_CAN_NEXT_O";
			case TOKEN_CAN_NEXT_C: return "TOKEN_CAN_NEXT_C";
			case TOKEN_CAN_BACK_O: return "TOKEN_CAN_BACK_O";
			case TOKEN_CAN_BACK_C: return "TOKEN_CAN_BACK_C";
		}
		return "**MISSING** - " + event;
	}

	/**
	 * Returns the value stored by setRecordNode, or null after RecordTextNodeOff.
	 */
	public String getRecordNode()
	{
		return recordNode;
	}

	/**
	 * Only stores the value; within this class, getRecordNode is its only reader.
	 */
	public void setRecordNode(String recordNode)
	{
		this.recordNode = recordNode;
	}

}
