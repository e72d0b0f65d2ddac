/*
 * Turns CSS text into style settings: a global stylesheet fills named styles of a Document, one
 * per selector block, and inline CSS fills the unnamed style of an element. Both entry points feed
 * updateStylesCommon, which walks "name: value;" declarations and passes each known value through
 * a parse helper (color, weight, size, alignment or pattern) before calling the matching IStyle
 * setter. The global path reads no file: the stylesheet name only picks one of two built-in sheets
 * held as string constants. Every field is static, so the lazily created single instance carries
 * no state of its own.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IStyle;
import com.norbevia.mobile.generator.IStyleParser;
import com.norbevia.mobile.vm.VM;

public class VmStyleParser implements IStyleParser 
{
	/**
	 * The only instance, created on the first call to instance() and shared after that.
	 */
	private static VmStyleParser singleton = null;
	
	public static VmStyleParser instance(){

		// Lazy creation: the first caller builds the object and later calls return that same
		// object.
		if(singleton==null){
			singleton = new VmStyleParser();
		}
		return singleton;
	
	}
	
	
	public void parseGlobalStylesheet(Document page, String stylesheet)
	{
		String styleSheet = "";
		
		
		// stylesheet must be non-null because equals is called on it. Only an exact match of the
		// GlobalReportStyles_1 path selects DEFAULT_CSS_GRS_1, and every other name, including
		// unknown paths, gets DEFAULT_CSS_GRS.
		if(stylesheet.equals(DEFAULT_CSS_NAME_GRS_1))
		{
			styleSheet = DEFAULT_CSS_GRS_1;
		}
		else
		{
			styleSheet = DEFAULT_CSS_GRS;
		}
		
		// A null element tells updateStylesCommon to read selector blocks and look up named styles
		// on page.
		updateStylesCommon(page, null, styleSheet);
	}
	
	
	
	public void parseUnnamedStyle(IElement element, String CSS)
	{
		// A null page together with an element makes updateStylesCommon treat the whole CSS string
		// as one declaration list without braces, e.g. "color: red; font-weight: bold".
		updateStylesCommon(null, element, CSS);
	}
	
	
	public boolean containsCCSstyles(String CSS)
	{
		// Used as a quick pre-check by updateStylesCommon. Matching is by substring anywhere in
		// the text, so "background-color" also hits "color" and "mso-pattern" hits "mso".
		return !((CSS.indexOf("font") < 0) &&
				 (CSS.indexOf("text-decoration") < 0 ) &&
				 (CSS.indexOf("color") < 0 ) &&
				 (CSS.indexOf("mso") < 0) &&
				 (CSS.indexOf("background") < 0) &&
				 (CSS.indexOf("text-align") < 0));
	}
	
	
	public int parseColor(String color)
	{
		// Hex form: only the text after the first '#' is read, and it is parsed base 16.
		if (color.indexOf("#") >= 0) {
			color = color.substring(color.indexOf("#") + 1);
			// Six digits parse directly, so "#9999CC" gives 0x9999CC.
			if (color.length() > 3)
				return Integer.parseInt(color, 16);
			else
            {
                // Exactly three digits are the shorthand, with each digit doubled: "#9cc" becomes
                // "99cccc". Fewer than three digits make charAt throw, and a non-hex digit makes
                // parseInt throw.
                char[] nColor = new char[6];
                nColor[0]= color.charAt(0);
                nColor[1]= color.charAt(0);
                
                nColor[2]= color.charAt(1);
                nColor[3]= color.charAt(1);                
                
                nColor[4]= color.charAt(2);
                nColor[5]= color.charAt(2);                
				return Integer.parseInt(new String(nColor), 16);
			}
		}
		else if(color.equals(COLOR_WHITE))
        {
            return 16777215;
        }
        else if(color.equals(COLOR_BLACK))
        {
            return 0;
        }
        else if(color.equals(COLOR_AQUA))
        {
            return 65535;
        }
        else if(color.equals(COLOR_BLUE))
        {
            return 255;
        }
        else if(color.equals(COLOR_FUCHSIA))
        {
            return 16711935;
        }
        else if(color.equals(COLOR_GRAY))
        {
            return 8421504;
        }
        else if(color.equals(COLOR_GREEN))
        {
            return 32768;
        }
        else if(color.equals(COLOR_LIME))
        {
            return 65280;
        }
        else if(color.equals(COLOR_MAROON))
        {
            return 8388608;
        }
        else if(color.equals(COLOR_NAVY))
        {
            return 128;
        }
        else if(color.equals(COLOR_OLIVE))
        {
            return 8421376;
        }
        else if(color.equals(COLOR_PURPLE))
        {
            return 8388736;
        }
        else if(color.equals(COLOR_RED))
        {
            return 16711680;
        }
        else if(color.equals(COLOR_SILVER))
        {
            return 12632256;
        }
        else if(color.equals(COLOR_TEAL))
        {
            return 32896;
        }
        else if(color.equals(COLOR_YELLOW))
        {
            return 16776960;
        }
        else if(color.equals(TRANSPARENT))
        {
            // "transparent" is the one case that returns -1, outside the 24-bit range of the other
            // results.
            return -1;            
        }
		// Unmatched text, such as "Red" in capitals or "rgb(1,2,3)", falls back to 0, the same
		// value as black.
		return 0;
	}
	
    
    /**
     * Components are decimal strings. Each parsed int goes through
     * CMStringHelper.formatHexComponent, the three results are joined in red, green, blue order,
     * and the joined string is parsed base 16. Any exception, such as non-numeric text or fewer
     * than three entries, yields 0 instead of propagating.
     */
    public int parseColor(String[] rgbComponents)
    {
        try
        {
            StringBuffer hexStr = new StringBuffer(6);
            String tempStr = CMStringHelper.formatHexComponent(Integer.parseInt(rgbComponents[0]));
            hexStr.append(tempStr);
            tempStr = CMStringHelper.formatHexComponent(Integer.parseInt(rgbComponents[1]));
            hexStr.append(tempStr);
            tempStr = CMStringHelper.formatHexComponent(Integer.parseInt(rgbComponents[2]));
            hexStr.append(tempStr);
            return Integer.parseInt(hexStr.toString(), 16);
        }
        catch(Exception e)
        {
            return 0;
        }
    }
    
    /**
     * Unlike the array version, each component is parsed with radix 16, so inputs like "ff" or
     * "1A" are expected, not decimal. The buffer length is only an initial capacity. Failures also
     * return 0.
     */
    public int parseColor(String redComponent, String greenComponent, String blueComponent)
    {
        try
        {
            StringBuffer hexStr = new StringBuffer(redComponent.length()+greenComponent.length()+blueComponent.length());
            hexStr.append(CMStringHelper.formatHexComponent(Integer.parseInt(redComponent, 16)));
            hexStr.append(CMStringHelper.formatHexComponent(Integer.parseInt(greenComponent, 16)));
            hexStr.append(CMStringHelper.formatHexComponent(Integer.parseInt(blueComponent, 16)));
            return Integer.parseInt(hexStr.toString(), 16);
        }
        catch(Exception e)
        {
            return 0;
        }
    }
	
	public boolean parseWeight(String weight)
    {
        // Exact, case-sensitive match: "bold", "bolder" and the weights 700, 800 and 900 give
        // true, while "600", "normal" or "Bold" give false.
        if(weight.equals("bold") ||
            weight.equals("bolder") ||
            weight.equals("700") ||
            weight.equals("800") ||
            weight.equals("900"))
        {
                return true;
        } else 
        {
                return false;
        }	
    }
    
    
    /**
     * Returns a point size as an int and drops any fraction.
     */
    public int parseSize(String size)
    {
        //take care of suffix
        if(size.indexOf("p")>0)
        {
            // A 'p' after the first character marks a unit: "10pt" and "10px" are both cut to
            // "10", and "10.5pt" is then cut at the '.' to "10".
            size = size.substring(0,size.indexOf("p"));
            if(size.indexOf(".")>0)
            {
                size = size.substring(0,size.indexOf("."));
            }
            return Integer.parseInt(size);
        }
        else if(size.indexOf(".")>0)
        {
            // Without a 'p', a '.' past index 0 is truncated, so "12.7" gives 12.
            size = size.substring(0,size.indexOf("."));
            return Integer.parseInt(size);            
        }
                
        //ignore "larger/smaller" for now
        if (size.equals("xx-small")) 
        {
            // Keyword sizes step by 2 from 6 up to 18, with medium at 12.
            return 6;
        } else if (size.equals("x-small")) 
        {
            return 8;
        } else if (size.equals("small")) 
        {
            return 10;
        } else if (size.equals("medium")) 
        {
            return 12;
        } else if (size.equals("large")) 
        {
            return 14;
        } else if (size.equals("x-large")) 
        {
            return 16;
        } else if (size.equals("xx-large")) 
        {
            return 18;
        }
        // Any other text, such as "larger", "smaller" or "2em", returns 12, the medium size.
        return 12;
    }
    
    
    /**
     * The value is expected to look like "color style". The color is the text before the first
     * space, and a value without a space is used whole as the color.
     */
    public int parsePatternColor(String pattern)
    {
        int iSpace = pattern.indexOf(" ");
        if (iSpace >= 0)
            pattern = pattern.substring(0, iSpace);
        // The color word goes through parseColor(String), so "#C0C0C0 gray-25" gives 0xC0C0C0.
        return parseColor(pattern);
    }
    
    
    public String parsePatternStyle(String pattern)
    {
        // Returns the trimmed text after the first space: "#C0C0C0 gray-25" gives "gray-25". With
        // no space, indexOf gives -1, the substring starts at 0, and the whole value comes back.
        int iSpace = pattern.indexOf(" ");
        pattern = pattern.substring(iSpace + 1,pattern.length());
        return pattern.trim();
    }
    
    
    public  int parseTextAlign(String textAlign) 
    {
        // Codes are 0 for left, 1 for right and 2 for center, matched exactly and
        // case-sensitively.
        if(textAlign.equals("left"))
        {
            return 0;
        } 
        else if(textAlign.equals("right"))
        {
            return 1;
        }
        else if(textAlign.equals("center"))
        {
            return 2;
        }
        else if(textAlign.equals("justify"))
        {
            // justify has no code of its own here, so it is logged and treated as center.
            VM.log(CLASS, 2, "replacing text-align:justify with center");
            return 2;
        }

        // An unknown value is logged and falls back to left (0).
        VM.log(CLASS, 2, "unknown text-align: "+textAlign);
        return 0;
    }
    
    
    /**
     * Only one of page and element is expected to be non-null. A non-null element selects inline
     * mode, and otherwise page must be non-null for findNamedStyle. Each outer pass handles one
     * block, and each inner pass handles one declaration.
     */
    private void updateStylesCommon(Document page, IElement element, String CSS)
    {
        // Text without any handled property family leaves all styles untouched.
        if(!containsCCSstyles(CSS))
        {
            return;
        }

        IStyle eStyle = null;
        int internalPos = 0;
        int iEndStruct = 0;
        int iCurPos = 0;		
        // iCurPos is where the next selector starts. iEndStruct is the last index of the block
        // ('}' in a sheet, the last character inline). internalPos walks the declarations.
        while(iCurPos < CSS.length())
        {
            if (element != null) {
                // Inline mode writes to the element's unnamed style. If none comes back, a new
                // VmStyle receives the settings.
                eStyle = element.getUnnamedStyle(true);
                if (eStyle == null) {
                    eStyle = new VmStyle();
                }
                // The whole string is one block. Setting internalPos to 0 tells the inner loop
                // that the first name starts at the first character.
                iEndStruct = CSS.length() - 1;
                internalPos = 0;
            }
            else {
                String name = null;
                int iBeginStruct = CSS.indexOf(OPENB,iCurPos);
                if (-1 == iBeginStruct)
                {
                    // No further '{' means there are no more blocks, and any trailing text is
                    // ignored.
                    return;
                }
                
                name = CSS.substring(iCurPos,iBeginStruct);
                name = name.trim();

                // Only the text after the last tab entity "&#9;" (4 characters) is kept as the
                // selector.
                int lastTabPos = name.lastIndexOf("&#9;");
                if (lastTabPos > -1)
                {
                    name = name.substring(lastTabPos + 4);
                }

                // The selector must be non-empty after trimming, or charAt(0) throws. A leading
                // '.' is dropped, so ".ta" is looked up as "ta".
                if (name.charAt(0) == '.')
                {
                    name = name.substring(1, name.length());
                }

                eStyle = page.findNamedStyle(name, true);
                // The block must be closed by '}'. internalPos starts on the '{', which the inner
                // loop steps over.
                iEndStruct = CSS.indexOf(CLOSEB,iBeginStruct);
                internalPos = iBeginStruct;
            }

            while(internalPos < iEndStruct)
            {
                // Searching from internalPos+1 moves past the ';' that ended the previous
                // declaration when internalPos sits on it.
                int nextSep = CSS.indexOf(SEP, internalPos+1);
                int nextEq = CSS.indexOf(EQ ,internalPos);
                int endPos = nextEq;
                // No ':' left inside this block means its declarations are done. In a sheet, the
                // next ':' may belong to the following block, and the iEndStruct bound excludes
                // it.
                if ((endPos < 0) || (endPos > iEndStruct))
                    break;
                // A ';' before the ':' marks a segment with no value, such as an empty ";;". The
                // walk jumps to that ';' and tries again.
                if ((nextSep >= 0) && (nextSep < nextEq))
                {
                  //didn't find the value part
                    internalPos = nextSep;
                    continue;
                }

                //check if first element, move past the open b
                if(internalPos!=0) 
                {
                    // internalPos sits on a '{' or ';' except at the very start of inline text, so
                    // it is stepped over once to reach the property name.
                    internalPos++;
                }
                String propName = CSS.substring(internalPos, endPos);
                propName=propName.trim();

                internalPos = endPos;
                // The value runs to the next ';' or, if there is none, to the end of the text. In
                // a sheet, each declaration must end with ';' before '}' or the value runs into
                // the next block, and both built-in sheets keep this.
                endPos = nextSep;
                if (endPos < 0)
                  endPos = CSS.length();

                String value = CSS.substring(internalPos+1, endPos);
                value=value.trim();

                // Property names match exactly and case-sensitively, and unrecognised properties
                // are passed over.
                if(propName.equals("font-weight"))
                {
                    
                    eStyle.setBold(parseWeight(value));
                }
                else if(propName.equals("font-size"))
                {
                    eStyle.setFontSize(parseSize(value));
                }
                else if(propName.equals("font-family"))
                {
                    eStyle.setFontFamily(value);
                }
                else if(propName.equals("mso-font-charset"))
                {
                    eStyle.setCharSet(value);
                }
                else if(propName.equals("font-style"))
                {
                    // Any font-style other than "italic", e.g. "normal" or "oblique", clears
                    // italics.
                    if(value.equals("italic"))
                    {
                        eStyle.setItalics(true);
                    } else {
                        eStyle.setItalics(false);
                    }
                }
                else if(propName.equals("text-decoration"))
                {
                    // The values are tested as substrings, so "underline line-through" sets both
                    // flags and "none" clears both.
                    if(value.indexOf("underline")>=0)
                    {
                        eStyle.setUnderline(true);
                    } else {
                        eStyle.setUnderline(false);
                    }
                    if(value.indexOf("line-through")>=0)
                    {
                        eStyle.setStrikeThru(true);
                    } else {
                        eStyle.setStrikeThru(false);
                    }
                }
                else if(propName.equals("color"))
                {
                    eStyle.setFontColor(parseColor(value));
                }
                else if(propName.equals("white-space"))
                {
                    // Only "nowrap" turns wrapping off, and every other value turns it on.
                    if(value.equals("nowrap"))
                    {
                        eStyle.setTextWrap(false);
                    } else {
                        eStyle.setTextWrap(true);
                    }     
                }
                else if(propName.equals("background-color") ||
                     propName.equals("background"))
                {
                    // Both names go through parseColor(String), so only a plain color value such
                    // as "#E3E3FC" or "blue" is understood here.
                    eStyle.setBackgroundColor(parseColor(value));
                }
                else if(propName.equals("mso-pattern"))
                {
                    // The value has the form "color style": the first word sets the foreground
                    // color and the rest names the pattern.
                    eStyle.setForegroundColor(parsePatternColor(value));
                    eStyle.setPattern(parsePatternStyle(value));
                }
                else if(propName.equals("text-align"))
                {
                    eStyle.setTextAlign(parseTextAlign(value));
                }
           
                // The walk continues from the ';' just used. At the end of the text this equals
                // the length, which ends the loop.
                internalPos = endPos;
            }
            //increase the open structure to the next struct
            iCurPos = iEndStruct + 1;
        }
    }
    
    
    
	
	/**
	 * Tag passed to VM.log by parseTextAlign.
	 */
	private static Class CLASS = VmStyleParser.class;
	
    /**
     * Single-character delimiters: ';' ends a declaration, ':' splits name from value, and braces
     * enclose a sheet block.
     */
    private static String SEP = ";";
    private static String EQ  = ":";
    private static String OPENB = "{";
    private static String CLOSEB = "}";

    /**
     * Keywords recognised by parseColor(String). Matching is exact, so only these lower-case
     * spellings are found.
     */
    private static String COLOR_AQUA= "aqua";
    private static String COLOR_BLACK= "black";
    private static String COLOR_BLUE = "blue";
    private static String COLOR_FUCHSIA= "fuchsia";
    private static String COLOR_GRAY= "gray";
    private static String COLOR_GREEN= "green";
    private static String COLOR_LIME= "lime";
    private static String COLOR_MAROON= "maroon";
    private static String COLOR_NAVY= "navy";
    private static String COLOR_OLIVE= "olive";
    private static String COLOR_PURPLE= "purple";
    private static String COLOR_RED= "red";
    private static String COLOR_SILVER= "silver";
    private static String COLOR_TEAL= "teal";
    private static String COLOR_WHITE= "white";
    private static String COLOR_YELLOW= "yellow";
    private static String TRANSPARENT= "transparent";	
	
	/**
	 * Only this exact path string selects DEFAULT_CSS_GRS_1.
	 */
	private static final String DEFAULT_CSS_NAME_GRS_1 = "../schemas/GlobalReportStyles_1.css";
	
	//default styles used for GlobalReportStyles_1.css
    private static final String DEFAULT_CSS_GRS_1 = ".ta { font-size: 14pt; font-weight: bold; text-align: center; color: #000000; text-decoration: underline;}" + 
            ".tt { text-decoration: underline;}" + 
            ".ts { font-size: 10pt; text-align: center; color: #9999CC;}" + 
            ".ft { font-size: 10pt; color: #9999CC;}" + 
            ".lt { text-align: center; background-color: #E3E3FC; font-weight: bold;}" + 
            ".ih { color: #999999;}" + 
            ".if { color: #999999;}" + 
            ".oh { color: #999999;}" + 
            ".of { color: #999999;}" + 
            ".is { font-weight: bold;}" + 
            ".os { font-weight: bold;}" + 
            ".sh { font-size: 10pt; font-weight: bold;}" + 
            ".sf { color: #999999;}" + 
            ".sg { font-weight: bold;}" + 
            ".sk { font-weight: bold;}" + 
            ".so { color: #999999;}" + 
            ".sp { font-weight: bold;}" + 
            ".ss { font-weight: bold;}" + 
            ".xm { font-weight: bold;color: #CCCCCC;}" + 
            ".ml { background-color: #E3E3FC; font-weight: bold;}" + 
            ".cl { background-color: #E3E3FC; font-weight: bold;}" + 
            ".sl { background-color: #E3E3FC; font-weight: bold;}" + 
            ".hl { background-color: #E3E3FC; font-weight: bold;}" + 
            ".nl { background-color: #E3E3FC; font-weight: bold;}" + 
            ".xl { background-color: #E3E3FC; font-weight: bold;}" + 
            ".mv { text-align: right; white-space: nowrap;}" + 
            ".cv { text-align: right; white-space: nowrap;}" + 
            ".sv { text-align: right; white-space: nowrap;}" + 
            ".hv { text-align: right; white-space: nowrap;}" + 
            ".nv { text-align: right; white-space: nowrap;}" + 
            ".xv { text-align: right; white-space: nowrap;}" + 
            ".il { background-color: #E3E3FC; font-weight: bold; font-style: italic;}" + 
            ".ol { background-color: #E3E3FC; font-weight: bold; font-style: italic;}" + 
            ".iv { text-align: right; font-weight: bold;}" + 
            ".ov { text-align: right; font-weight: bold;}" + 
            ".dm { color: blue; text-decoration: underline;}" + 
			".hy { color: blue; text-decoration: underline;}";
    
	
	 /**
	  * Sheet used for any name other than DEFAULT_CSS_NAME_GRS_1. Every declaration ends with ';',
	  * as the parser needs, and the ".lm" block holds a real tab that trim removes from the
	  * property name.
	  */
	 private static final String DEFAULT_CSS_GRS =
	 ".ta { font-size: 14pt; font-weight: bold; text-align: center; text-decoration: underline;}" +
	 ".ts { font-size: 10pt; text-align: center;}" +
	 ".ft { font-size: 8pt; color: #9999CC; }" +
	 ".ls { font-size: 8pt; }" +
	 ".lt { text-align: center; background-color: #BFD2E2;}" +
	 ".lm {\ttext-align: right;}" +
	 ".ih { font-weight: bold; background-color: #F2F1F1;}" +
	 ".if { font-weight: bold; background-color: #F2F1F1;}" +
	 ".is { font-weight: bold; background-color: #F2F1F1; text-align: right;}" +
	 ".oh { font-weight: bold; background-color: #DFDFDF;}" +
	 ".of { font-weight: bold; background-color: #DFDFDF;}" +
	 ".os { font-weight: bold; background-color: #DFDFDF; text-align: right;}" +
	 ".sh { font-size: 10pt; font-weight: bold;}" +
	 ".sk { font-size: 10pt; font-weight: bold;}" +
	 ".sf { color: #999999;}" +
	 ".sg { color: #999999;}" +
	 ".so { color: #999999;}" +
	 ".sp { color: #999999;}" +
	 ".ss { font-weight: bold;}" +
	 ".xt { font-size: 8pt;}" +
	 ".xm { font-weight: bold; text-align: center; background-color: #FFFFFF;}" +
	 ".ml { background-color: #BFD2E2;}" +
	 ".mv { white-space: nowrap; text-align: right;}" +
	 ".cl { font-style: italic; background-color: #BFD2E2;}" +
	 ".cv { font-style: italic; white-space: nowrap; text-align: right;}" +
	 ".sl { font-style: italic; background-color: #BFD2E2;}" +
	 ".sv { white-space: nowrap; background-color: #F2F1F1; text-align: right;}" +
	 ".hl { font-style: italic; background-color: #BFD2E2;}" +
	 ".hv { white-space: nowrap; background-color: #F2F1F1; text-align: right;}" +
	 ".nl { font-weight: bold; background-color: #F2F1F1;}" +
	 ".nv { font-weight: bold; white-space: nowrap; background-color: #F2F1F1; text-align: right;}" +
	 ".xl { font-style: italic; background-color: #BFD2E2;}" +
	 ".xv { white-space: nowrap; background-color: #F2F1F1; text-align: right;}" +
	 ".il { font-weight: bold; background-color: #F2F1F1;}" +
	 ".iv { font-weight: bold; white-space: nowrap; background-color: #F2F1F1; text-align: right;}" +
	 ".ol { font-weight: bold; background-color: #DFDFDF;}" +
	 ".ov { font-weight: bold; white-space: nowrap; background-color: #DFDFDF; text-align: right;}" +
	 ".dm { color: blue; text-decoration: underline;}" +
	 ".ct { font-size: 12pt; text-align: center; font-weight: bold;}" +
	 ".cs { font-size: 10pt; text-align: center; font-weight: normal;}" +
	 ".cf { font-size: 10pt; text-align: center; font-weight: normal;}" +
	 ".lx { font-size: 10pt; font-weight: bold; text-align: left;}" +
	 ".lg { font-size: 8pt; text-align: left;}" +
	 ".at { font-size: 8pt; font-weight:bold; text-align:center;}" +
	 ".al { font-size: 8pt;}" +
	 ".fp { background-color: #E7E7E7;}" +
	 ".hy { color: blue; text-decoration: underline;}";

    
}
