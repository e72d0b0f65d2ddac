/*
 * Collects the fixed strings of the instruction grammar as public static final constants:
 * instruction mnemonics, metadata keys, font, alignment, node style and flow keywords, and URL and
 * content-id prefixes. The class has no state or methods. Each constant is a String literal, so
 * Java treats it as a compile-time constant and copies its value into every class that references
 * it. Changing a value therefore means recompiling those classes.
 */
package com.norbevia.mobile.vm.instruction;

/**
 * Reportnet grammar mnemonics.
 * 
 */
public class Grammar
{
    /**
     * Mnemonic values use mixed case exactly as written. The instruction classes pass their own
     * literals to INBase rather than these constants, for example INBlockBegin with "BlockBegin",
     * so a change here does not alter getMnemonic.
     */
    public static final String MNEMONIC_BACK_COLOR = "BackColor";
    public static final String MNEMONIC_BLOCK_BEGIN = "BlockBegin";
    public static final String MNEMONIC_BLOCK_END = "BlockEnd";
    public static final String MNEMONIC_BODY_BEGIN = "BodyBegin";
    public static final String MNEMONIC_BODY_END = "BodyEnd";
    public static final String MNEMONIC_BORDER_COLOR = "BorderColor";
    public static final String MNEMONIC_CALL = "Call";
    public static final String MNEMONIC_CHART_BEGIN = "ChartBegin";
    public static final String MNEMONIC_CHART_END = "ChartEnd";
    public static final String MNEMONIC_CLEAR_STYLE = "ClearStyle";
    public static final String MNEMONIC_END = "End";
    public static final String MNEMONIC_FLOW = "Flow";
    public static final String MNEMONIC_FONT = "Font";
    public static final String MNEMONIC_FOOTER_BEGIN = "FooterBegin";
    public static final String MNEMONIC_FOOTER_END = "FooterEnd";
    public static final String MNEMONIC_GROUP_BEGIN = "GroupBegin";
    public static final String MNEMONIC_GROUP_END = "GroupEnd";
    public static final String MNEMONIC_HEADER_BEGIN = "HeaderBegin";
    public static final String MNEMONIC_HEADER_END = "HeaderEnd";
    public static final String MNEMONIC_IMAGE = "Image";
    public static final String MNEMONIC_LABEL = "Label";
    public static final String MNEMONIC_NEXT_LINE = "NextLine";
    public static final String MNEMONIC_NOP = "Nop";
    public static final String MNEMONIC_PAGE_BEGIN = "PageBegin";
    public static final String MNEMONIC_PAGE_END = "PageEnd";
    public static final String MNEMONIC_RETURN = "Return";
    public static final String MNEMONIC_SPOT_BEGIN = "SpotBegin";
    public static final String MNEMONIC_SPOT_INDEX = "SpotIndex";
    public static final String MNEMONIC_SPOT_LEFT = "SpotLeft";
    public static final String MNEMONIC_SPOT_UP = "SpotUp";
    public static final String MNEMONIC_SPOT_RIGHT = "SpotRight";
    public static final String MNEMONIC_SPOT_DOWN = "SpotDown";
    public static final String MNEMONIC_SPOT_END = "SpotEnd";
    public static final String MNEMONIC_TABLE_BEGIN = "TableBegin";
    public static final String MNEMONIC_TABLE_CELL = "TableCell";
    public static final String MNEMONIC_TABLE_END = "TableEnd";
    public static final String MNEMONIC_TABLE_FREEZE = "TableFreeze";
    public static final String MNEMONIC_TABLE_ROW = "TableRow";
    public static final String MNEMONIC_TEXT = "Text";
    public static final String MNEMONIC_TEXT_ALIGN = "TextAlign";
    public static final String MNEMONIC_TEXT_COLOR = "TextColor";
    public static final String MNEMONIC_SET_STYLE = "SetStyle";
    public static final String MNEMONIC_DRILL_CONTEXT_BEGIN = "DrillContextBegin";
    public static final String MNEMONIC_DRILL_CONTEXT_END = "DrillContextEnd";
    public static final String MNEMONIC_DRILL_INDEX = "DrillIndex";
    /**
     * The constant names and values differ here: MNEMONIC_PARAMETER holds DrillParameter, and
     * MNEMONIC_PARAMETER_MUN holds DrillParameterMun.
     */
    public static final String MNEMONIC_PARAMETER = "DrillParameter";
    public static final String MNEMONIC_PARAMETER_MUN = "DrillParameterMun";
    /**
     * MNEMONIC_DRILL_BEGIN and MNEMONIC_DRILL_END hold DrillTargetInfoBegin and
     * DrillTargetInfoEnd, not DrillBegin and DrillEnd.
     */
    public static final String MNEMONIC_DRILL_BEGIN = "DrillTargetInfoBegin";
    public static final String MNEMONIC_DRILL_END = "DrillTargetInfoEnd";
    public static final String MNEMONIC_DRILL_CMPATH = "DrillCMPath";
    public static final String MNEMONIC_DRILL_LABEL = "DrillLabel";
    public static final String MNEMONIC_DRILL_PARAMNAMETYPE = "DrillParamNameType";
    public static final String MNEMONIC_DRILL_SEARCHOBJECT = "DrillSearchObject";
    public static final String MNEMONIC_BORDERDISPLAY = "BorderDisplay";
    public static final String MNEMONIC_MAILTO_BEGIN = "MailToBegin";
    public static final String MNEMONIC_MAILTO_END = "MailToEnd";
    public static final String MNEMONIC_MAILTO_TO = "MailTo";
    public static final String MNEMONIC_MAILTO_CC = "MailToCC";
    public static final String MNEMONIC_MAILTO_BCC = "MailToBCC";
    public static final String MNEMONIC_MAILTO_SUB_BDY = "MailToSubBody";
    public static final String MNEMONIC_DRILL_UPDOWN_CONTEXT = "DrillUpDownContext";
    public static final String MNEMONIC_DRILL_WIDGET = "DrillWidget";
    /**
     * The horizontal value is spelled Colour while the vertical one uses Color;
     * INBorderHorizontalColor passes the same Colour spelling.
     */
    public static final String MNEMONIC_BORDER_HORIZONTAL_COLOR = "BorderHorizontalColour";
    public static final String MNEMONIC_BORDER_VERTICAL_COLOR = "BorderVerticalColor";
    public static final String MNEMONIC_SIZE = "Size";
    /**
     * Metadata values keep their exact case. Most are mixed case, but STATUS, DRILLSTR and
     * BURSTVALUE are upper case, and META_DRILLPARAMS holds DRILLSTR rather than a value matching
     * its name.
     */
    public static final String META_TIMESTAMP = "Timestamp";
    public static final String META_TITLE = "Title";
    public static final String META_VERSION = "Version";
    public static final String META_PAGECOUNT = "PageCount";
    public static final String META_SOURCEPATH = "SourcePath";
    public static final String META_GATEWAYURL = "GatewayUrl";
    public static final String META_STOREID = "StoreID";
    public static final String META_CMPATH = "CMPath";
    public static final String META_STATUS = "STATUS";
    public static final String META_DRILLPARAMS = "DRILLSTR";
    public static final String META_THUMBNAIL_SMALL = "ThumbnailSmall";
    public static final String META_DASHBOARD = "Dashboard";
    public static final String META_DESCRIPTION = "Description";
    public static final String META_SOURCECODE = "SourceCode";
    public static final String META_BURSTVALUE = "BURSTVALUE";
    /**
     * Every keyword value from here to the flow constants is upper case.
     */
    public static final String FONT_BOLD = "BOLD";
    public static final String FONT_ITALIC = "ITALIC";
    public static final String FONT_NORMAL = "NORMAL";
    public static final String FONT_UNDERLINE = "UNDERLINE";
    public static final String TEXTALIGN_CENTER = "CENTER";
    public static final String TEXTALIGN_LEFT = "LEFT";
    public static final String TEXTALIGN_RIGHT = "RIGHT";
    /**
     * INClearStyle picks styles through operand bits and Node constants, not through these
     * strings.
     */
    public static final String NODESTYLE_SELECT_OBJECT = "SELECTOBJECT";
    public static final String NODESTYLE_SELECT_PAGE = "SELECTPAGE";
    public static final String NODESTYLE_TABLE_LAYOUT = "TABLELAYOUT";
    public static final String NODESTYLE_IMAGE_AREA = "IMAGEAREA";
    public static final String NODESTYLE_DRILL_THROUGH = "DRILLTHROUGH";
    public static final String NODESTYLE_MAILTO = "MAILTO";
    public static final String NODESTYLE_DRILL_UP = "DRILLUP";
    public static final String NODESTYLE_DRILL_DOWN = "DRILLDOWN";
    public static final String FLOW_LEFT_TO_RIGHT = "LEFTTORIGHT";
    public static final String FLOW_RIGHT_TO_LEFT = "RIGHTTOLEFT";
    // url prefixes
    public static final String PREFIX_HTTP = "http://";
    /**
     * Each URL prefix includes the :// separator, in lower case.
     */
    public static final String PREFIX_HTTPS = "https://";
    public static final String PREFIX_FILE = "file://";
    // content id prefix
    public static final String PREFIX_CID = "cid:";
}
