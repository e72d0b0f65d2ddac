/*
 * Reduces an HTML string to its text. stripHtml first cuts event-handler attributes out via
 * stripJavaScript and stripJSCmd, then splits the rest on '-->', '<', '>' and '/' and walks the
 * tokens with boolean flags. The word after each '<' is classified through getHTMLTagType, whose
 * table is built on first use and shared with isValidTag and hasHTMLTag. Known tags are dropped,
 * script, style, head, meta and noscript also lose their content, comments disappear, and a '<'
 * before an unknown word is written back as text. hasHTMLTag is the pre-check that lets input
 * without any known tag through unchanged.
 */
package com.norbevia.mobile.common;

import java.util.Hashtable;

public class CMHtmlHelper 



{
	/*
	 * HTML
	 */ 
    public static final int HTMLTAGTYPE_NOTAG		= -1;    
    /**
     * Known tag: stripHtml drops the tag itself but keeps the text around it.
     */
    public static final int HTMLTAGTYPE_REGULAR		= 0;
    /**
     * The tag and all plain text up to its matching closing tag are dropped.
     */
    public static final int HTMLTAGTYPE_REMOVECONTENT= 1;
    /**
     * Used only for the '!--' key; everything up to the next '-->' is dropped.
     */
    public static final int HTMLTAGTYPE_COMMENT		= 2;
    
    /**
     * Filled on the first getHTMLTagType call and reused afterwards. Keys are matched exactly, so
     * callers pass trimmed, lower-cased names cut at the first space.
     */
    private static Hashtable supportedHTMLTags = null;
    /**
     * Attribute names stripJavaScript removes; each is matched anywhere in the text, ignoring
     * case.
     */
    private static String supportJSCmd[] = {"onclick","ondblclick","onkeydown","onkeypress","onkeyup","onmousedown","onmousemove","onmouseout","onmouseover","onmouseup"};
    
    /**
     * Maps a bare tag name to an HTMLTAGTYPE value. For example, 'script' gives
     * HTMLTAGTYPE_REMOVECONTENT, while 'B' and 'blink' give HTMLTAGTYPE_NOTAG because the lookup
     * is case-sensitive and only the listed names are known.
     */
    public static int getHTMLTagType(String aTagName)
    {
    	if (supportedHTMLTags == null)
    	{
    		supportedHTMLTags = new Hashtable();
    		supportedHTMLTags.put("!--",new Integer(HTMLTAGTYPE_COMMENT));
    		supportedHTMLTags.put("a",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("abbr",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("acronym",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("address",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("applet",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("area",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("b",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("base",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("basefont",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("bdo",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("big",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("blockquote",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("body",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("br",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("button",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("caption",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("cdata",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("center",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("cite",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("code",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("col",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("colgroup",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("dd",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("del",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("dfn",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("dir",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("div",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("dl",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("DOCTYPE",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("dt",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("em",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("fieldset",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("font",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("form",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("h1",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("h2",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("h3",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("h4",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("h5",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("h6",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("head",new Integer(HTMLTAGTYPE_REMOVECONTENT));
    		supportedHTMLTags.put("hr",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("html",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("i",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("iframe",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("img",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("input",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("ins",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("isindex",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("kbd",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("label",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("legend",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("li",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("link",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("map",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("menu",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("meta",new Integer(HTMLTAGTYPE_REMOVECONTENT));
    		supportedHTMLTags.put("mzscheme",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("noframes",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("noscript",new Integer(HTMLTAGTYPE_REMOVECONTENT));
    		supportedHTMLTags.put("object",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("ol",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("optgroup",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("option",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("p",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("param",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("pcdata",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("pre",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("q",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("s",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("samp",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("script",new Integer(HTMLTAGTYPE_REMOVECONTENT));
    		supportedHTMLTags.put("select",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("small",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("span",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("strike",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("strong",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("style",new Integer(HTMLTAGTYPE_REMOVECONTENT));
    		supportedHTMLTags.put("sub",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("sup",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("table",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("tbody",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("td",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("textarea",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("tfoot",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("th",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("thead",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("title",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("tr",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("tt",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("u",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("ul",new Integer(HTMLTAGTYPE_REGULAR));
    		supportedHTMLTags.put("var",new Integer(HTMLTAGTYPE_REGULAR));  
    	}
    	
    	Object tagType = supportedHTMLTags.get(aTagName);
    	// Any name not spelled exactly as a key gives HTMLTAGTYPE_NOTAG.
    	if (tagType != null)
    		return ((Integer)tagType).intValue();
    	else
        	return HTMLTAGTYPE_NOTAG;
    }
    
    /**
     * Returns null for null. If, after event-handler removal, the input has no '<' or no known
     * tag, it comes back as it is; otherwise known tags are removed. For example, '<p>Hi
     * <b>there</b><script>x()</script>' gives 'Hi there': 'x()' is dropped because removeContent
     * stays set from '<script' until the '>' of '</script>'.
     */
    public static String stripHtml(String aHtml)
    {
    	if (aHtml == null)
    		return null;
    	
    	// Runs before the early returns, so even input returned unchanged below has no event
    	// handlers left.
    	aHtml = stripJavaScript(aHtml);

    	if (aHtml.indexOf("<") == -1)
    		return aHtml;
    	
    	if (!hasHTMLTag(aHtml))
    		return aHtml;
    	
        // Set by a '<'; the next text token then decides whether it opened a tag.
        boolean checkTag = false;
        // True inside a recognized tag until its '>', or inside a comment until '-->'. Text seen
        // meanwhile, such as attributes, is dropped.
        boolean isTag = false;
        // True inside script, style, head, meta or noscript; plain text is dropped until that
        // tag's closing '>'.
        boolean removeContent = false;
        // Set when a '/' inside a tag is followed by a known name or '>', as in '</b>' or '<br/>'.
        boolean closingTag = false;
        // Records a '/' seen since the last tag or comment ended, so that a rejected tag can be
        // written back as '</'.
        boolean storedSlash = false;
        // True inside '<!-- ... -->'; '<' and '>' are ignored until '-->'.
        boolean commented = false;
        
    	StringBuffer strippedStr = new StringBuffer();
    	String htmlDelimiters[] = {"-->","<",">","/"};    	
    	// The loop compares tokens with these delimiters, so any token equal to one of them is
    	// handled as markup and every other token is treated as text or a tag body.
    	String splitStr[] = CMStringHelper.split(aHtml, htmlDelimiters, false, true);
    	// Holds the type of the most recent name checked; the '>' branch reads it to decide
    	// whether a closing tag ends removed content.
    	int tagType = CMHtmlHelper.HTMLTAGTYPE_NOTAG;
    	String line = null;
    	
    	for (int i = 0; i < splitStr.length; ++i)
    	{
    		line = splitStr[i];
    		if (line != null)
    		{
				if (line.equals("<"))
				{
					// With '<<', the first '<' was never followed by a name, so it is written out
					// as text before this '<' starts a new check.
					if (checkTag)
					{
						strippedStr.append(splitStr[i - 1]);
						checkTag = false;
					}
					
					// A new tag cannot open inside a tag or a comment.
					if (!isTag && !commented)
    					checkTag = true;
				}
				else if (line.equals(">"))
				{
					if (!commented)
					{
						if (isTag)
						{
							isTag = false;
     
							if (closingTag)
							{	
								// Only a closing tag of a content-removing type, such as
								// '</script>', ends removal; a '</b>' inside a script leaves it
								// on.
								if (removeContent && tagType == CMHtmlHelper.HTMLTAGTYPE_REMOVECONTENT)
									removeContent = false;
								closingTag = false;
							}
							
							storedSlash = false;
						}
						else
						{
							// A '>' outside any tag is literal text. For '<>', the pending '<' is
							// written back too, giving '<>'.
							if (i > 0 && splitStr[i - 1].charAt(0) == '<')
								strippedStr.append(splitStr[i - 1]);
							strippedStr.append(">");
						}
	
						checkTag = false;
					}
				}
				else if (line.equals("-->"))
				{
					// A "-->" ends the open comment, also inside removed content. Otherwise it is
					// swallowed while content is removed, or kept as plain text.
					if (!removeContent || commented)
					{
						if (isTag && commented)
						{
							isTag = false;
							commented = false;
							storedSlash = false;
						}
						else
							strippedStr.append("-->");
	
						checkTag = false;
					}
				}
				else if (line.equals("/"))
				{
	    			// Remembered even outside a tag, so that a following non-tag such as '</x' can
	    			// be rebuilt.
	    			storedSlash = true;
	    			
					if (checkTag || isTag)
					{
						// Looks one token ahead: '</b' and '<br/>' set closingTag, but '<a/x' does
						// not.
						if ((i + 1) < splitStr.length && (CMHtmlHelper.isValidTag(splitStr[i + 1]) || splitStr[i + 1].equals(">")))
							closingTag = true;
					}
					else if (!removeContent && !commented)
	    				strippedStr.append("/");
				}
				else if (checkTag)
				{
					// Only the first word counts, so '<a href=...' is classified as 'a'.
					String tagName = line.trim().toLowerCase();
					int spacePos = tagName.indexOf(' ');
					if (spacePos >= 0)
						tagName = tagName.substring(0, spacePos);
					
					tagType = CMHtmlHelper.getHTMLTagType(tagName);
					
					// A known name with no '>' before the next '<', as in '<b <i>', is not treated
					// as a tag.
					if (tagType == CMHtmlHelper.HTMLTAGTYPE_REGULAR &&
						i < (splitStr.length - 1) && splitStr[i + 1].charAt(0) == '<')
						tagType = CMHtmlHelper.HTMLTAGTYPE_NOTAG;
					
					switch (tagType)
					{
					case CMHtmlHelper.HTMLTAGTYPE_NOTAG:
						// A rejected tag inside removed content is dropped along with that
						// content.
						if (removeContent)
							break;
						// Writes back the '<' that was held during the check. After a '/', the
						// previous token is not '<', so '<' is written and the slash follows: '3
						// <5' stays '3 <5', and '</x' stays '</x'.
						if (i > 0 && (splitStr[i - 1].charAt(0) == '>' || splitStr[i - 1].charAt(0) == '<'))
							strippedStr.append(splitStr[i - 1]);
						else	
							strippedStr.append("<");
						
						if (storedSlash)
							strippedStr.append("/");
						
						strippedStr.append(line);
						break;

					case CMHtmlHelper.HTMLTAGTYPE_REGULAR:
						isTag = true;
   						break;
   					
					case CMHtmlHelper.HTMLTAGTYPE_REMOVECONTENT:
						isTag = true;
						removeContent = true;
   						break;
   						
					case CMHtmlHelper.HTMLTAGTYPE_COMMENT:
						// The comment is handled as a tag that only '-->' can close.
						isTag = true;
						commented = true;
   						break;
   						
					}

					checkTag = false;
				}
				else if (!isTag && !removeContent)
					strippedStr.append(line);
    		}
    	}
        
    	// For input ending right after '<', as in 'a <', the trailing '<' is kept.
    	if (checkTag)
    		strippedStr.append(line);

    	return strippedStr.toString();
    }
    
    /**
     * Uses the same first-word, lower-case normalization as stripHtml. Returns true for any listed
     * name, including content-removing names and '!--'.
     */
    private static boolean isValidTag(String aTag)
    {
		String tagName = aTag.trim().toLowerCase();
		int spacePos = tagName.indexOf(' ');
		if (spacePos >= 0)
			tagName = tagName.substring(0, spacePos);
		
		int tagType = CMHtmlHelper.getHTMLTagType(tagName);
		
		return (tagType != CMHtmlHelper.HTMLTAGTYPE_NOTAG);
    }
    
    /**
     * Remove any JavaScript operations from a HTML so we can view the page.
     * 
     * @param aHtml The HTML string to check for JavaScripts.
     * @return The stripped HTML string.
     */
    private static String stripJavaScript(String aHtml)
    {
    	// Each name is removed in turn: every occurrence of one name is handled before the next
    	// name.
    	for (int i = 0; i < supportJSCmd.length; ++i)
    		aHtml = stripJSCmd(aHtml, supportJSCmd[i]);
    	
    	return aHtml;
    }
    
    /**
     * Remove a specific JavaScript from a HTML string.
     * 
     * @param aHtml The HTML string that we find the JavaScript.
     * @param aJSCmd The JavaScript to be removed.
     * @return The stripped HTML string.
     */
    private static String stripJSCmd(String aHtml, String aJSCmd)
    {
    	int jsIndex = -1;
    	// Matching ignores case, so 'onClick' is found too; the slices below come from the
    	// original text.
    	String lowerCaseStr = aHtml.toLowerCase();

    	jsIndex = lowerCaseStr.indexOf(aJSCmd);
    	// Only the first occurrence is handled at this level; later ones are reached by the
    	// recursive calls. In the else branch, the name is kept as written and only the rest of
    	// the text is searched.
    	if (jsIndex != -1)
    	{
    		String preStr = aHtml.substring(0, jsIndex);
    		String sufStr = aHtml.substring(jsIndex + aJSCmd.length(), aHtml.length());
    		// Splits on double quotes. For the remainder '="go()" href="x">' the parts are '=',
    		// 'go()', ' href=', 'x' and '>'.
    		String parts[] = CMStringHelper.split(sufStr, '\"', false);

    		// Only a name followed by '=' and a double-quoted value is removed; single-quoted or
    		// unquoted values go to the else branch.
    		if (parts.length > 2 && parts[0].trim().equals("="))
    		{
    			String checkStr = null;
    			int nonEscapeQuoteCount = 0;
    			int index = 0;
    			
    			// Must have two non escape quotes to be valid.
    			for (int i = 0; i < parts.length; ++i)
    			{
    				checkStr = parts[i];
    				
    				// A part closes a quote when it is at most one character long or its
    				// second-to-last character is not a backslash. Here '=' counts as the opening
    				// quote and 'go()' as the closing one, which sets index to 2.
    				if (checkStr.length() <= 1)
    					++nonEscapeQuoteCount;
    				else if (checkStr.charAt(checkStr.length() - 2) != '\\')
    					++nonEscapeQuoteCount;

    				// Find the second non escape quote.
    				if (nonEscapeQuoteCount == 2)
    				{
    					// Store the position to find the end.
    					index = i + 1;
    					break;
    				}
    			}
    			
    			// If do not have enough non escape quote then it must not be valid.
    			if (nonEscapeQuoteCount == 2)
    			{
    				// Recombine everything past that point.
    				sufStr = "";
    				
    				// Rejoins the parts after the value with the quotes the split removed, so '
    				// href=', 'x' and '>' become ' href="x">'.
    				for (int i = index; i < parts.length; ++i)
    				{
    					sufStr += parts[i];
    					if (i < (parts.length - 1))
    						sufStr += '\"';
    				}

    				// Recurses on the rest to remove further occurrences of the same name.
    				sufStr = stripJSCmd(sufStr, aJSCmd);
    			}

    			// Drops the name, the '=' and the quoted value, so '<a onclick="go()" href="x">'
    			// becomes '<a  href="x">'. If no closing quote was found, only the name is
    			// dropped.
    			aHtml = preStr + sufStr;
    		}
    		else
    			aHtml = preStr + aHtml.substring(jsIndex, jsIndex + aJSCmd.length()) + stripJSCmd(sufStr, aJSCmd);
    	}

    	return aHtml;
    }
    
    /**
     * Check if a HTML string contains an HTML tags.
     * 
     * @param aHtml The HTML to be checked.
     * @return True if the string contain HTML tags.
     */
    public static boolean hasHTMLTag(String aHtml)
    {
    	int tagType = CMHtmlHelper.HTMLTAGTYPE_NOTAG;
    	String htmlDelimiters[] = {"<",">"};    	
    	// Splits only on '<' and '>'; a comment is recognized through its '!--' first word.
    	String splitStr[] = CMStringHelper.split(aHtml, htmlDelimiters, false, true);
    	String line = null;
    	
    	for (int i = 0; i < splitStr.length; ++i)
    	{
    		line = splitStr[i];
			// Each token is reduced to its trimmed, lower-case first word before the lookup.
			String tagName = line.trim().toLowerCase();
			int spacePos = tagName.indexOf(' ');
			if (spacePos >= 0)
				tagName = tagName.substring(0, spacePos);
			
			tagType = CMHtmlHelper.getHTMLTagType(tagName);
			
			// Return if the string contain any valid HTML tags. 
			switch (tagType)
			{
			case CMHtmlHelper.HTMLTAGTYPE_REGULAR:
			case CMHtmlHelper.HTMLTAGTYPE_REMOVECONTENT:
			case CMHtmlHelper.HTMLTAGTYPE_COMMENT:
				// Stops at the first known name; false is returned only after every token misses.
				return true;
			}
    	}
    	
    	return false;
    }
}
