/*
 * Collects the user-facing content of an HTML page as a SAX handler: doParse feeds the stream to
 * the given parser, which calls startElement, characters and endElement on this object. Text
 * inside each element is buffered on a stack with one slot per open element. On close that text
 * becomes the page title, anchor text, a select option or a display-text form element, while text,
 * password and hidden inputs are recorded at their start tags. Page text is built up in reading
 * order alongside the form elements, and a refresh URL is taken from whichever meta refresh tag or
 * window.location.replace script is seen last.
 */
package com.norbevia.mobile.html;

import com.norbevia.mobile.common.AttributesHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * HTFormHandler
 * 
 * SAX parses HTML forms and collects the form elements for
 * display and user input.  In addition, checking for a meta or
 * script redirect is done.
 * 
 */
public class HTFormHandler extends DefaultHandler implements IHTForm 
{
    private static final Class CLASS = HTFormHandler.class;

	/**
	 * Action attribute of the first form element only; later forms do not overwrite it, and it
	 * stays null if the page has no form.
	 */
	private String formAction;
	/**
	 * HTFormElement entries in document order; the type codes used are 0 display text, 1 text
	 * input, 2 password, 3 hidden and 4 select.
	 */
	private Vector formElements;
	private StringBuffer pageText;
	private String pageTitle;
	private String selectName;
	/**
	 * Option display/value pairs for the select currently open; reset at each select start tag and
	 * turned into one type 4 element at its end tag.
	 */
	private Vector selectDisplayValues;
	private String selectOptionValue;
	/**
	 * Last redirect found, from either a meta refresh content or a script; a later find replaces
	 * an earlier one.
	 */
	private String refreshUrl;
	private boolean offlineLogin = false;

    private static final String HTML_BODY = "body";
    private static final String HTML_FORM = "form";
    private static final String HTML_TABLE_DATA = "td";
    private static final String HTML_INPUT = "input";
    private static final String HTML_SELECT = "select";
    private static final String HTML_OPTION = "option";
    private static final String HTML_ANCHOR = "a";
    private static final String HTML_TITLE = "title";
    private static final String HTML_SCRIPT = "script";
    
    private static final String HTML_ACTION = "action";
    private static final String HTML_TYPE = "type";
    private static final String HTML_TEXT = "text";
    private static final String HTML_PASSWORD = "password";
    private static final String HTML_HIDDEN = "hidden";
    private static final String HTML_VALUE = "value";
    private static final String HTML_NAME = "name";
    private static final String HTML_META = "meta";
    private static final String HTML_REFRESH = "refresh";
    private static final String HTML_HTTP_EQUIV = "http-equiv";
    private static final String HTML_CONTENT = "content";
    
    private static final String JS_REDIRECT = "window.location.replace(";
    private static final String HTML_CLASS = "class";
	
	public HTFormHandler() {
		super();
		formElements = new Vector();
		pageText = new StringBuffer();
		pageTitle = null;
		refreshUrl = null;
	}
	

    /**
     * Rethrows SAX and I/O failures unchanged; any other throwable from the parser is logged and
     * wrapped in a SAXException carrying only its toString text, so callers only ever see those
     * two exception types.
     */
    public void doParse(IXMLParser xmlParser, InputStream is) throws SAXException, IOException {
        try {
        	xmlParser.parse(is, this);
        }
        catch (SAXException sax) {
        	throw sax;
        }
        catch (IOException io) {
        	throw io;
        }
        catch (Throwable ex) {
            VM.log(CLASS, 3, "parser failure", ex);
            throw new SAXException(ex.toString());
        }
    }
    
    /**
     * Returns true at the first text, password or select element; display text and hidden inputs
     * alone give false, as does an empty list. An unknown type code throws instead of being
     * skipped.
     */
    public boolean hasUpdatableElements() {
    	boolean updatable = false;
    	
    	Enumeration e = formElements.elements();
    	
    	while (e.hasMoreElements()) {
    		HTFormElement element = (HTFormElement) e.nextElement();
    		switch (element.getType()) {
    		case 1:			// text input, fall through
    		case 2:			// password input, fall through
		case 4:			// select
			return (true);
    		case 0:			// display text
    		case 3:			// hidden input
    			break;
		default:
			throw new RuntimeException("internal error: unknown HTFormElement type");
    		}
    	}

    	return (updatable);
    }
	
	public String getRefreshUrl() { return refreshUrl; }

	
	// from IHTForm
	
	public HTFormElement[] getFormElements() {
	    	// Copies the elements into a new array on each call, so changes to the returned array
	    	// don't alter the collected list; the element objects themselves are shared.
	    	HTFormElement tmp[] = new HTFormElement[formElements.size()];
	    	formElements.copyInto(tmp);
		return tmp;
		}
	
	public String getFormAction() { return formAction; }
	
	public String getPageText() { return pageText.toString(); }
	
	/**
	 * Recomputed from the full accumulated page text on every call.
	 */
	public String getErrorCode() { return CMStringHelper.extractErrorCode(getPageText()); }

	public String getPageTitle() { return pageTitle; }
	
	
	// start ContentHandler
	
	private final Stack characters = new Stack();
	
    /**
     * Tag names are matched ignoring case, but attribute lookups differ: action, input type and
     * value, http-equiv and content go through the case-insensitive helper, while class, input and
     * select name, and option value use exact-case getValue.
     */
    public void startElement(String namespaceURI,
                             String sName, // simple name
                             String qName, // qualified name
                             Attributes attrs) throws SAXParseException {

		VM.log(CLASS, 0, "start: " + qName);
		qName = qName.toLowerCase();
		if (qName.compareTo(HTML_FORM) == 0) {
			if (formAction == null) {
				formAction = AttributesHelper.getValueInsensitive(attrs, HTML_ACTION);
			}
			String clazz = attrs.getValue(HTML_CLASS);
			// Only the whole class value is compared ignoring case, so a form with several classes
			// such as "login offlineLogin" does not set the flag.
			if(clazz != null && clazz.equalsIgnoreCase("offlineLogin"))
			{
			    offlineLogin = true;
			}
		}
		else if (qName.compareTo(HTML_INPUT) == 0) {
			String type = AttributesHelper.getValueInsensitive(attrs, HTML_TYPE);
			String name = attrs.getValue(HTML_NAME);
			// Inputs lacking a type or a name are ignored, as are any other types such as submit
			// or checkbox.
			if (type != null && name != null) {
				type = type.toLowerCase();
				String valueTmp = AttributesHelper.getValueInsensitive(attrs, HTML_VALUE);
				// An empty value attribute is stored as null, the same as a missing one.
				if (valueTmp != null && valueTmp.length() == 0) {
					valueTmp = null;
				}
				if (type.equals(HTML_TEXT)) {
					formElements.addElement(new HTFormElement(1, name, valueTmp));
				}
				else if (type.equals(HTML_PASSWORD)) {
					formElements.addElement(new HTFormElement(2, name, valueTmp));
				}
				else if (type.equals(HTML_HIDDEN)) {
					formElements.addElement(new HTFormElement(3, name, valueTmp));
				}
			}
		}
		else if (qName.compareTo(HTML_SELECT) == 0) {
			selectName = attrs.getValue(HTML_NAME);
			selectDisplayValues = new Vector();
		}
		else if (qName.compareTo(HTML_OPTION) == 0) {
			selectOptionValue = attrs.getValue(HTML_VALUE);
		}
		else if (qName.compareTo(HTML_META) == 0) {
			String httpEquivValue = AttributesHelper.getValueInsensitive(attrs, HTML_HTTP_EQUIV);
			if (httpEquivValue != null && httpEquivValue.toLowerCase().equals(HTML_REFRESH)) {
				String content = AttributesHelper.getValueInsensitive(attrs, HTML_CONTENT);
				String[] parts = CMStringHelper.split(content, ';', true);
				for (int i = 0; i < parts.length; i++) {
					int j = parts[i].indexOf('=');
					// Each semicolon-separated part whose key before '=' is url in any case sets
					// the refresh URL; for content "0;URL=/next" the parts "0" and "URL=/next"
					// give "/next". A part with '=' at index 0 is skipped.
					if (j > 0 && "url".compareTo(parts[i].substring(0, j).toLowerCase()) == 0) {
						refreshUrl = parts[i].substring(j + 1, parts[i].length());
					}
				}					
			}
		}
		
		// Every start tag pushes an empty slot, matched by one pop in endElement, so each
		// element's text stays apart from its parent's and its children's.
		characters.push(null);
	}


	public void characters(char[] buf, int offset, int len) throws SAXException {

		if (len == 0) return;

		// The buffer is only created on the first non-empty chunk, so an element with no text
		// keeps a null slot and endElement treats it as having no content.
		StringBuffer s = (StringBuffer) characters.peek();
		if (s == null) {
			s = new StringBuffer();
			characters.setElementAt(s, characters.size() - 1);
		}
		
		// A space is put in first when the buffer ends in '.' or ':', so pieces arriving in
		// separate calls do not run together, e.g. "Total:" then "5" gives "Total: 5"; this is
		// skipped when buf[0] is a newline.
		if (buf[0] != '\n') {
			int length = s.length();
			if (length > 0) {
				char lastChar = s.charAt(length - 1);
				if (lastChar == '.' || lastChar == ':') {
					s.append(' ');
				}
			}
		}

		s.append(buf, offset, len);
	}
	
	
	public void endElement(String namespaceURI,
                           String sName, // simple name
                           String qName  // qualified name
                           ) throws SAXException 
	{

		// Pops the slot pushed by the matching startElement; null means the element had no
		// character data.
		StringBuffer sb = (StringBuffer) characters.pop();
		String cleanedCharacters = null;
		
		if (sb == null) {
			VM.log(CLASS, 0, "end: " + qName);
		} else {
			cleanedCharacters = cleanCharacters (sb.toString());
			VM.log(CLASS, 0, "end: " + qName + " (" + cleanedCharacters + ")");
		}
		qName = qName.toLowerCase();
		// The title becomes pageTitle and is also written into the page text in parentheses, e.g.
		// "(Log on) ".
		if (qName.compareTo(HTML_TITLE) == 0) {
			if(cleanedCharacters != null){
				pageTitle = cleanedCharacters;
				pageText.append("(");
				pageText.append(cleanedCharacters);
				pageText.append(") ");
			}
		}
		else if (qName.compareTo(HTML_ANCHOR) == 0) {
			// Anchor text goes into the page text in brackets but does not become a form element.
			if(cleanedCharacters != null){
				pageText.append("[");
				pageText.append(cleanedCharacters);
				pageText.append("] ");
			}
		}
		else if (qName.compareTo(HTML_SELECT) == 0) {
			// A select without a name is dropped along with its options; otherwise its option
			// labels go to the page text as "(Red, Blue) " and it becomes a type 4 element with no
			// value.
			if (selectName != null && selectName.length() > 0) {
				HTFormElement.DisplayValuePair[] displayValues = new HTFormElement.DisplayValuePair[selectDisplayValues.size()];
				pageText.append("(");

				String prefix = "";
				for (int i=0; i<selectDisplayValues.size(); ++i) {
					displayValues[i] = (HTFormElement.DisplayValuePair)(selectDisplayValues.elementAt(i));
					pageText.append(prefix);
					pageText.append(displayValues[i].display);
					prefix=", ";
					}

				pageText.append(") ");

				HTFormElement element = new HTFormElement(4, selectName, null);
				element.setDisplayValues(displayValues);
				formElements.addElement(element);
				}
		}
		else if (qName.compareTo(HTML_OPTION) == 0) {
			// An option counts only with a non-empty value attribute and non-empty text; the text
			// becomes the display label.
			if (selectOptionValue != null && selectOptionValue.length() > 0 &&
					cleanedCharacters != null &&
					cleanedCharacters.length() > 0) {
				selectDisplayValues.addElement(new HTFormElement.DisplayValuePair(cleanedCharacters, selectOptionValue));
				}
		}
		else if (qName.compareTo(HTML_SCRIPT) == 0) {
			if(cleanedCharacters != null){
				checkScriptForRedirect(cleanedCharacters);
			}
		}
		else {
			// Non-empty text of any other element, such as td, form or body, becomes a
			// display-text element and is added to the page text followed by a space.
			if (cleanedCharacters != null && cleanedCharacters.length() > 0) {
				formElements.addElement(new HTFormElement(0, cleanedCharacters, null));
				pageText.append(cleanedCharacters);
				pageText.append(" ");
			}
		}		
	}
	
	// Pull the refresh URL out of the JavaScript redirect
	public void checkScriptForRedirect(String jsContent){
		// For "window.location.replace('/app/next')" the index lands on the quote, the URL starts
		// one past it and ends before the next single quote, giving "/app/next".
		int i = jsContent.indexOf(JS_REDIRECT);
		if(i >= 0){
			i += JS_REDIRECT.length();
			// The char right after the opening parenthesis must be a quote, and the URL runs
			// to the next same char. Without an opening and closing quote nothing is taken.
			char quote = i < jsContent.length() ? jsContent.charAt(i) : 0;
			int end = (quote == '\'' || quote == '"') ? jsContent.indexOf(quote, ++i) : -1;
			if (end >= 0) {
				refreshUrl = jsContent.substring(i, end);
				VM.log(CLASS, 0, "refreshURL: " + refreshUrl);
			}
		}
	}

	/**
	 * Trims the ends, then turns any newlines left inside into spaces; null or empty input gives
	 * null.
	 */
	private static String cleanCharacters (String characters){
		String cleanedCharacters = null;
		if(characters != null && characters.length() > 0){
			cleanedCharacters = characters.trim();
			cleanedCharacters = cleanedCharacters.replace('\n', ' ');
			// Text that is only a non-breaking space, as in an &nbsp; table cell, counts as no
			// text.
			if (cleanedCharacters.length() == 1 && cleanedCharacters.charAt(0) == '\u00a0') {
				cleanedCharacters = null;
			}
		}
		return cleanedCharacters;
	}
	// end ContentHandler
	

	public boolean isOfflineLogin() {
		return offlineLogin;
	}
}
