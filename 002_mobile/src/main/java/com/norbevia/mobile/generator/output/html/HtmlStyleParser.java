/*
 * Turns CSS-like text into IStyle settings for HTML output. It fills either the named styles of a
 * Document from one of two built-in report stylesheets, or an element's unnamed style from an
 * inline declaration list. Both entry points feed updateStylesCommon, which walks selector blocks
 * and "name: value" pairs by index arithmetic. Each known property is passed to a parse helper for
 * color, size, weight, alignment or pattern, then to an IStyle setter. Unknown properties are
 * ignored, and helpers fall back to fixed defaults for values they don't recognize.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IStyle;
import com.norbevia.mobile.generator.IStyleParser;
import com.norbevia.mobile.vm.VM;

public class HtmlStyleParser implements IStyleParser {

	/**
	 * Creates the shared parser on the first call and returns that same object afterwards. The
	 * class has no instance fields, so reusing it across documents carries no state between
	 * parses.
	 */
	public static HtmlStyleParser instance() {
		if(singleton == null) {
			singleton = new HtmlStyleParser();
		}
		return singleton;
	}
	/**
	 * The stylesheet argument is only compared, as exact text, with the GlobalReportStyles_1 path;
	 * this method reads no file. That path selects DEFAULT_CSS_GRS_1 and any other string selects
	 * DEFAULT_CSS_GRS. A null argument throws NullPointerException from equals.
	 */
	public void parseGlobalStylesheet(Document page, String stylesheet) {
		String styleSheet;

		if(stylesheet.equals(DEFAULT_CSS_NAME_GRS_1)) {
			styleSheet = DEFAULT_CSS_GRS_1;
		} else {
			styleSheet = DEFAULT_CSS_GRS;
		}

		// parse the global stylesheet
		updateStylesCommon(page, null, styleSheet);

	}
	/**
	 * The whole string is one declaration list with no selector or braces, such as "color: red;
	 * font-size: 10pt", applied to the element's unnamed style.
	 */
	public void parseUnnamedStyle(IElement element, String CSS) {

		updateStylesCommon(null, element, CSS);

	}
	/**
	 * A quick gate run before any parsing, made of plain substring tests. Text such as
	 * "white-space: nowrap" on its own contains none of these words, so it returns false and
	 * nothing is applied.
	 */
	public boolean containsCCSstyles(String CSS) {

		return (CSS.indexOf("font")>=0 || 
				CSS.indexOf("text-decoration")>=0 || 
				CSS.indexOf("color")>=0 || 
				CSS.indexOf("mso")>=0 || 
				CSS.indexOf("background")>=0 ||
				CSS.indexOf("text-align")>=0);

	}
	/**
	 * Returns 0xRRGGBB with the top byte clear in every case except transparent, which gives
	 * 0xFFFFFFFF (-1). Named colors match exactly and case-sensitively, and any other text, such
	 * as "Red", falls back to 0 (black).
	 */
	public int parseColor(String color) {

		if(color.indexOf("#")>=0) {
			color = color.substring(color.indexOf("#") + 1);

			// full hex color, otherwise expand the three-digit short form
			if(color.length() > 3) {
				// The digits after '#' are parsed as they are, so "#E3E3FC" gives 0xE3E3FC.
				// Trailing non-hex text makes parseInt throw NumberFormatException, which is not
				// caught here.
				return Integer.parseInt(color, 16);
			} else {
				// Each digit is doubled, so "#9CC" becomes "99CCCC" = 0x99CCCC. Fewer than three
				// digits after '#' makes charAt throw StringIndexOutOfBoundsException.
				char[] nColor = new char[6];
				nColor[0] = color.charAt(0);
				nColor[1] = color.charAt(0);
				nColor[2] = color.charAt(1);
				nColor[3] = color.charAt(1);
				nColor[4] = color.charAt(2);
				nColor[5] = color.charAt(2);

				return Integer.parseInt(new String(nColor), 16);

			}
		} else if( color.equals(COLOR_WHITE) ) {
			return 0x00FFFFFF;
		} else if( color.equals(COLOR_BLACK) ) {
			return 0x00000000;
		} else if( color.equals(COLOR_AQUA) ) {
			return 0x0000FFFF;
		} else if( color.equals(COLOR_BLUE) ) {
			return 0x000000FF;
		} else if( color.equals(COLOR_FUCHSIA) ) {
			return 0x00FF00FF;
		} else if( color.equals(COLOR_GRAY) ) {
			return 0x00808080;
		} else if( color.equals(COLOR_GREEN) ) {
			return 0x00008000;
		} else if( color.equals(COLOR_LIME) ) {
			return 0x0000FF00;
		} else if( color.equals(COLOR_MAROON) ) {
			return 0x00800000;
		} else if( color.equals(COLOR_NAVY) ) {
			return 0x00000080;
		} else if( color.equals(COLOR_OLIVE) ) {
			return 0x00808000;
		} else if( color.equals(COLOR_PURPLE) ) {
			return 0x00800080;
		} else if( color.equals(COLOR_RED) ) {
			return 0x00FF0000;
		} else if( color.equals(COLOR_SILVER) ) {
			return 0x00C0C0C0;
		} else if( color.equals(COLOR_TEAL) ) {
			return 0x00008080;
		} else if( color.equals(COLOR_YELLOW) ) {
			return 0x00FFFF00;
		} else if( color.equals(TRANSPARENT) ) {
			return 0xffffffff;
		} else {
			return 0x00000000;
		}

	}
	/**
	 * Takes decimal strings, e.g. {"255","0","128"}. Each is turned into hex text by
	 * CMStringHelper.formatHexComponent, the three pieces are joined, and the result is parsed as
	 * one hex number. Any exception, such as a non-number or fewer than three entries, yields 0.
	 */
	public int parseColor(String[] rgbComponents) {

		try {
			StringBuffer hexStr = new StringBuffer(6);
			String tempStr = CMStringHelper.formatHexComponent(Integer.parseInt(rgbComponents[0]));
			hexStr.append(tempStr);
			tempStr = CMStringHelper.formatHexComponent(Integer.parseInt(rgbComponents[1]));
			hexStr.append(tempStr);
			tempStr = CMStringHelper.formatHexComponent(Integer.parseInt(rgbComponents[2]));
			hexStr.append(tempStr);

			return Integer.parseInt(hexStr.toString(), 16);

		} catch (Exception e) {

			return 0; 

		}
	}
	/**
	 * Each component is read as hex and written back as two hex digits before the final hex parse,
	 * so "0A","0B","0C" yields "0A0B0C" = 0x0A0B0C; failures return 0.
	 */
	public int parseColor(String redComponent, String greenComponent, String blueComponent) {

		try {
			// This is only a starting capacity; StringBuffer grows if the formatted parts are
			// longer.
			StringBuffer hexStr = new StringBuffer(redComponent.length()+greenComponent.length()+blueComponent.length());
			hexStr.append(CMStringHelper.formatHexComponent(Integer.parseInt(redComponent, 16)));
			hexStr.append(CMStringHelper.formatHexComponent(Integer.parseInt(greenComponent, 16)));
			hexStr.append(CMStringHelper.formatHexComponent(Integer.parseInt(blueComponent, 16)));

			return Integer.parseInt(hexStr.toString(), 16);

		} catch (Exception e) {

			return 0; 

		}
	}
	/**
	 * Only the exact strings bold, bolder, 700, 800 and 900 count. Values such as normal, 600 or
	 * "Bold" return false, so a later font-weight declaration can clear bold again.
	 */
	public boolean parseWeight(String weight) {

		if(	weight.equals(BOLD) ||
				weight.equals(BOLDER) ||
				weight.equals(DIG_BOLD_STRONG) ||
				weight.equals(DIG_BOLDER) ||
				weight.equals(DIG_BOLDEST) ) {
			return true;
		} 

		return false;

	}
	/**
	 * Returns whole points. A 'p' after the first character cuts the value there, so "14pt" gives
	 * 14 and "12px" gives 12. Otherwise a '.' drops the fraction, so "10.5" gives 10. Keywords map
	 * xx-small through xx-large onto 6 to 18 in steps of 2. Anything else, including a bare "14"
	 * or "1em", gives 12.
	 */
	public int parseSize(String size) {

		if(size.indexOf("p") > 0) {
			// A value such as "10.5pt" takes this branch and leaves "10.5", so parseInt throws
			// NumberFormatException to the caller.
			size = size.substring(0, size.indexOf("p"));
			return Integer.parseInt(size);
		} else if(size.indexOf(".") > 0) {
			size = size.substring(0, size.indexOf("."));
			return Integer.parseInt(size);
		} else if(size.equals("xx-small")) {
			return 6;
		} else if(size.equals("x-small")) {
			return 8;
		} else if(size.equals("small")) {
			return 10;
		} else if(size.equals("medium")) {
			return 12;
		} else if(size.equals("large")) {
			return 14;
		} else if(size.equals("x-large")) {
			return 16;
		} else if(size.equals("xx-large")) {
			return 18;
		}

		return 12; // default size

	}
	/**
	 * Value is "<color> <pattern>"; with no space the whole value is used as the color.
	 */
	public int parsePatternColor(String pattern) {
		int iSpace = pattern.indexOf(" ");
		if (iSpace >= 0)
			pattern = pattern.substring(0,iSpace);
		return parseColor(pattern);
	}
	/**
	 * Returns the trimmed text after the first space, so "#FF0000 gray-50" gives "gray-50". With
	 * no space, indexOf returns -1 and the whole value comes back, the same text parsePatternColor
	 * used as the color.
	 */
	public String parsePatternStyle(String pattern) {
		int iSpace = pattern.indexOf(" ");
		pattern = pattern.substring(iSpace+1,pattern.length());
		return pattern.trim();
	}
	/**
	 * Maps left to 0, right to 1 and center to 2. Justify is rendered as center, and any other
	 * value is logged and treated as left. Matching is exact, so "Center" counts as unknown.
	 */
	public int parseTextAlign(String textAlign) {
		if (textAlign.equals("left")) {
			return 0;
		} else if (textAlign.equals("right")) {
			return 1;
		} else if (textAlign.equals("center")) {
			return 2;
		} else if (textAlign.equals("justify")) {
			VM.log(CLASS, 2, "replacing text-align:justify with center");
			return 2;
		}
		VM.log(CLASS, 2, "unknown text-align: " + textAlign);
		return 0;
	}
	/**
	 * With a page, CSS is a run of "name { prop: value; }" blocks, each resolved to a named style
	 * on that page. With an element, the whole string is one declaration list and the outer loop
	 * runs once. When element is null, page must be non-null, because findNamedStyle is called on
	 * it.
	 */
	private void updateStylesCommon(Document page, IElement element, String CSS) {
		int iCurPos = 0;

		// check if the stylesheet contains any style information
		if(!containsCCSstyles(CSS)) {
			return;
		}

		// parse each section of the stylesheet
		while (iCurPos < CSS.length()) {

			int iEndStruct; 
			IStyle eStyle; 

			// determine style pointer at this level
			if(element != null) {
				// If the element still yields no unnamed style, a new HtmlStyle gives the setters
				// below a target.
				eStyle = element.getUnnamedStyle(true);
				if (eStyle == null)
					eStyle = new HtmlStyle();
				// The block ends at the last character, so after the inner loop iCurPos passes the
				// end and the outer loop stops after one pass.
				iEndStruct = CSS.length()-1;
			} else {
				String name = null;

				// get a style name
				int iBeginStruct = CSS.indexOf(OPENB, iCurPos);

				// No further '{' means the remaining text, such as trailing whitespace, holds no
				// block, so parsing ends.
				if(-1 == iBeginStruct) {
					break;
				}

				name = CSS.substring(iCurPos, iBeginStruct);

				name = name.trim();

				// Drops everything up to and including the last literal "&#9;", which is four
				// characters long, from the selector text.
				int lastTabPos = name.lastIndexOf("&#9;");

				if (lastTabPos > -1) {
					name = name.substring(lastTabPos+4);
				}

				// strip first char if it is a period (.)
				if(name.charAt(0)=='.')
					name = name.substring(1, name.length());

				// The stripped name, e.g. "ta" for ".ta", is looked up with true, and every
				// declaration in this block is applied to the returned style.
				eStyle = page.findNamedStyle(name,true);
				// The inner scan starts on the '{' itself, and the skip step below moves past it.
				// The block ends at the first '}' after the '{'.
				iCurPos = iBeginStruct;
				iEndStruct = CSS.indexOf(CLOSEB, iBeginStruct);
			}

			int internalPos = iCurPos;

			// Each pass reads one "name: value" pair. A value runs to the next ';' anywhere in the
			// string, not to the block's '}', so every declaration, including a block's last,
			// needs a closing ';'. The scan stops once the next ':' lies beyond the block end.
			while(internalPos < iEndStruct) {

				int 	nextSep = CSS.indexOf(SEP, internalPos + 1);
				int 	nextEq 	= CSS.indexOf(EQ, internalPos);
				int 	endPos 	= nextEq;

				if(endPos < 0) {
					break;
				} else if(endPos > iEndStruct) {
					break;
				} else if(nextSep >= 0 && nextSep < nextEq) {
					internalPos = nextSep;
					continue;
				}

				// skip the preceding brace or separator

				if(internalPos != 0)
					internalPos++;

				// get property name
				String propName = CSS.substring(internalPos, endPos);

				// trim whitespace
				propName = propName.trim();

				// fix pointers
				internalPos = endPos;
				// With no ';' left, the value runs to the end of the string; this is how an
				// unnamed style such as "color: red" is read.
				endPos = nextSep;
				if(endPos < 0) {
					endPos = CSS.length();
				}

				// get value
				String value = CSS.substring(internalPos + 1, endPos);

				// trim whitespace
				value = value.trim();

				// switch on property name and set the values
				if(propName.equals(FONT_WEIGHT)) {
					// Property names must match exactly after trimming, so "FONT-WEIGHT" is
					// ignored like any unknown property. Setters run in declaration order, so a
					// repeated property keeps its last value.
					eStyle.setBold(parseWeight(value));
				} else if(propName.equals(FONT_SIZE)) {
					eStyle.setFontSize(parseSize(value));
				} else if(propName.equals(FONT_FAMILY)) {
					eStyle.setFontFamily(value);
				} else if(propName.equals(CHAR_SET)) {
					eStyle.setCharSet(value);
				} else if(propName.equals(FONT_STYLE)) {
					// Only exactly "italic" sets italics; "oblique" or "normal" clears it.
					if(value.equals(ITALIC))
						eStyle.setItalics(true);
					else
						eStyle.setItalics(false);
				} else if(propName.equals(TEXT_DECOR)) {
					// These are substring tests, so "underline line-through" turns on both flags,
					// and a value lacking either word clears that flag.
					if(value.indexOf(UNDERLINE) >= 0)
						eStyle.setUnderline(true);
					else
						eStyle.setUnderline(false);
					if(value.indexOf(L_THRU) >= 0)
						eStyle.setStrikeThru(true);
					else
						eStyle.setStrikeThru(false);
				} else if(propName.equals(FONT_COLOR)) {
					eStyle.setFontColor(parseColor(value));
				} else if(propName.equals(WHITE_S)) {
					// Only "nowrap" turns wrapping off; any other white-space value turns it on.
					if(value.equals(WHITE_S_V))
						eStyle.setTextWrap(false);
					else
						eStyle.setTextWrap(true);
				} else if(propName.equals(BACK_COLOR) || propName.equals(BACK)) {
					// Both property names go through the single-string parseColor, so the value
					// must be a bare color such as "#BFD2E2" or "blue".
					eStyle.setBackgroundColor(parseColor(value));
				} else if(propName.equals(MSO_PATTERN)) {
					// One mso-pattern value sets two fields: the text before the first space
					// becomes the foreground color, and the rest becomes the pattern name.
					eStyle.setForegroundColor(parsePatternColor(value)); 
					eStyle.setPattern(parsePatternStyle(value)); 
				} else if(propName.equals(TEXT_ALIGN)) {
					eStyle.setTextAlign(parseTextAlign(value)); 
				}
				
				// Leaves internalPos on the ';' that ended this value, or at the string end. This
				// advances the scan and lets the next pass skip that ';'.
				internalPos = endPos;

			}

			// Moves just past the block's '}' so the next selector search starts after it.
			iCurPos = iEndStruct + 1;

		}

	}

	/**
	 * The tag passed to VM.log for the text-align messages.
	 */
	private static Class CLASS = HtmlStyleParser.class;

	// global

	private static String SEP 			= 	";";
	/**
	 * These delimiters are found with plain indexOf, and quoting is not recognized, so a ';'
	 * inside a value ends that value.
	 */
	private static String EQ 				= 	":"; 
	private static String OPENB 			= 	"{";
	private static String CLOSEB 		= 	"}";

	// properties

	private static String FONT_FAMILY 	= "font-family";
	private static String FONT_SIZE 		= "font-size";
	private static String FONT_COLOR 	= "color";
	private static String FONT_STYLE		= "font-style";
	private static String ITALIC			= "italic";
	private static String FONT_WEIGHT 	= "font-weight";
	private static String TEXT_DECOR 	= "text-decoration";
	private static String CHAR_SET		= "mso-font-charset";
	private static String WHITE_S			= "white-space";
	private static String WHITE_S_V		= "nowrap";
	private static String BACK				= "background";
	private static String BACK_COLOR		= "background-color";
	private static String MSO_PATTERN	= "mso-pattern";
	private static String TEXT_ALIGN	= "text-align";

	// property options

	private static String DIG_BOLD_STRONG 	= "700";
	/**
	 * Numeric weights that count as bold; in CSS, 700 is the weight of the bold keyword, and lower
	 * numbers here stay not bold.
	 */
	private static String DIG_BOLDER 	  	= "800";
	private static String DIG_BOLDEST	  	= "900";
	private static String BOLDER 			  	= "bolder";
	private static String BOLD				 	= "bold";
	private static String UNDERLINE 		= "underline";
	private static String L_THRU			 	= "line-through";

	// common colors

	private static String COLOR_AQUA		= "aqua";
	/**
	 * Compared with equals in parseColor, so only these lowercase spellings resolve.
	 */
	private static String COLOR_BLACK		= "black";
	private static String COLOR_BLUE		= "blue";
	private static String COLOR_FUCHSIA	= "fuchsia";
	private static String COLOR_GRAY		= "gray";
	private static String COLOR_GREEN		= "green";
	private static String COLOR_LIME		= "lime";
	private static String COLOR_MAROON	= "maroon";
	private static String COLOR_NAVY		= "navy";
	private static String COLOR_OLIVE		= "olive";
	private static String COLOR_PURPLE	= "purple";
	private static String COLOR_RED		= "red";
	private static String COLOR_SILVER	= "silver";
	private static String COLOR_TEAL		= "teal";
	private static String COLOR_WHITE		= "white";
	private static String COLOR_YELLOW	= "yellow";
	/**
	 * Maps to 0xFFFFFFFF, the only parseColor result with the top byte set.
	 */
	private static String TRANSPARENT	= "transparent";

	// built-in global stylesheets

	private static final String DEFAULT_CSS_NAME_GRS_1 = "../schemas/GlobalReportStyles_1.css";
	/**
	 * Used only when the requested path equals DEFAULT_CSS_NAME_GRS_1. Every declaration here ends
	 * with ';', which the scanner relies on to find where each value stops.
	 */
	private static final String DEFAULT_CSS_GRS_1 = ".ta { font-size: 14pt; font-weight: bold; text-align: center; color: #000000; text-decoration: underline;}.tt { text-decoration: underline;}.ts { font-size: 10pt; text-align: center; color: #9999CC;}.ft { font-size: 10pt; color: #9999CC;}.lt { text-align: center; background-color: #E3E3FC; font-weight: bold;}.ih { color: #999999;}.if { color: #999999;}.oh { color: #999999;}.of { color: #999999;}.is { font-weight: bold;}.os { font-weight: bold;}.sh { font-size: 10pt; font-weight: bold;}.sf { color: #999999;}.sg { font-weight: bold;}.sk { font-weight: bold;}.so { color: #999999;}.sp { font-weight: bold;}.ss { font-weight: bold;}.xm { font-weight: bold;color: #CCCCCC;}.ml { background-color: #E3E3FC; font-weight: bold;}.cl { background-color: #E3E3FC; font-weight: bold;}.sl { background-color: #E3E3FC; font-weight: bold;}.hl { background-color: #E3E3FC; font-weight: bold;}.nl { background-color: #E3E3FC; font-weight: bold;}.xl { background-color: #E3E3FC; font-weight: bold;}.mv { text-align: right; white-space: nowrap;}.cv { text-align: right; white-space: nowrap;}.sv { text-align: right; white-space: nowrap;}.hv { text-align: right; white-space: nowrap;}.nv { text-align: right; white-space: nowrap;}.xv { text-align: right; white-space: nowrap;}.il { background-color: #E3E3FC; font-weight: bold; font-style: italic;}.ol { background-color: #E3E3FC; font-weight: bold; font-style: italic;}.iv { text-align: right; font-weight: bold;}.ov { text-align: right; font-weight: bold;}.dm { color: blue; text-decoration: underline;}.hy { color: blue; text-decoration: underline;}";

	/**
	 * Used for any other path. The tab after "{" in the .lm block is removed when the property
	 * name is trimmed, and "font-weight: normal" leaves bold off.
	 */
	private static final String DEFAULT_CSS_GRS = ".ta { font-size: 14pt; font-weight: bold; text-align: center; text-decoration: underline;}.ts { font-size: 10pt; text-align: center;}.ft { font-size: 8pt; color: #9999CC; }.ls { font-size: 8pt; }.lt { text-align: center; background-color: #BFD2E2;}.lm {\ttext-align: right;}.ih { font-weight: bold; background-color: #F2F1F1;}.if { font-weight: bold; background-color: #F2F1F1;}.is { font-weight: bold; background-color: #F2F1F1; text-align: right;}.oh { font-weight: bold; background-color: #DFDFDF;}.of { font-weight: bold; background-color: #DFDFDF;}.os { font-weight: bold; background-color: #DFDFDF; text-align: right;}.sh { font-size: 10pt; font-weight: bold;}.sk { font-size: 10pt; font-weight: bold;}.sf { color: #999999;}.sg { color: #999999;}.so { color: #999999;}.sp { color: #999999;}.ss { font-weight: bold;}.xt { font-size: 8pt;}.xm { font-weight: bold; text-align: center; background-color: #FFFFFF;}.ml { background-color: #BFD2E2;}.mv { white-space: nowrap; text-align: right;}.cl { font-style: italic; background-color: #BFD2E2;}.cv { font-style: italic; white-space: nowrap; text-align: right;}.sl { font-style: italic; background-color: #BFD2E2;}.sv { white-space: nowrap; background-color: #F2F1F1; text-align: right;}.hl { font-style: italic; background-color: #BFD2E2;}.hv { white-space: nowrap; background-color: #F2F1F1; text-align: right;}.nl { font-weight: bold; background-color: #F2F1F1;}.nv { font-weight: bold; white-space: nowrap; background-color: #F2F1F1; text-align: right;}.xl { font-style: italic; background-color: #BFD2E2;}.xv { white-space: nowrap; background-color: #F2F1F1; text-align: right;}.il { font-weight: bold; background-color: #F2F1F1;}.iv { font-weight: bold; white-space: nowrap; background-color: #F2F1F1; text-align: right;}.ol { font-weight: bold; background-color: #DFDFDF;}.ov { font-weight: bold; white-space: nowrap; background-color: #DFDFDF; text-align: right;}.dm { color: blue; text-decoration: underline;}.ct { font-size: 12pt; text-align: center; font-weight: bold;}.cs { font-size: 10pt; text-align: center; font-weight: normal;}.cf { font-size: 10pt; text-align: center; font-weight: normal;}.lx { font-size: 10pt; font-weight: bold; text-align: left;}.lg { font-size: 8pt; text-align: left;}.at { font-size: 8pt; font-weight:bold; text-align:center;}.al { font-size: 8pt;}.fp { background-color: #E7E7E7;}.hy { color: blue; text-decoration: underline;}";

	/**
	 * Set by instance() on first use and never reset.
	 */
	private static HtmlStyleParser singleton = null;

}
