/*
 * Gathers mailto links into HTMailInfo records, either from anchors while SAX parsing a page or
 * from a single link string. An anchor whose href contains "mailto:" starts a record in mailInfo,
 * text inside it sets the label, and the anchor's end tag appends the record to the list and
 * clears it, so the list keeps document order.
 */
package com.norbevia.mobile.html;

import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * HTMailtoHandler
 * 
 * SAX parses anchors and extracts the details of mailto links.
 * 
 */
public class HTMailtoHandler extends DefaultHandler 
{
    private static final Class CLASS = HTMailtoHandler.class;

	private Vector mailtoElements;
	private HTMailInfo mailInfo;
	
    private static final String HTML_ANCHOR = "a";
    private static final String HTML_HREF = "href";
    
	private static final int TOK_NONE   = 0;
    private static final int TOK_ANCHOR = 1;    	

	/**
	 * Only the anchor tag is recognised, ignoring case; every other name maps to TOK_NONE and is
	 * ignored by both element callbacks.
	 */
	private int lookupToken(final String in_token) {
		String token = in_token.toLowerCase();
		if (token.compareTo(HTML_ANCHOR) == 0) {
			return TOK_ANCHOR;
		} 
		else {
			return TOK_NONE;
		}
	}

	public HTMailtoHandler() {
		super();

		mailtoElements = new Vector();
		mailInfo = null;
	}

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
	
	// start ContentHandler
	
    public void startElement(String namespaceURI,
                             String sName, // simple name
                             String qName, // qualified name
                             Attributes attrs) throws SAXParseException 
	{
		VM.log(CLASS, 0, "start: " + qName);
		int token;

		token = lookupToken(qName);
		switch (token) {
		
			case TOK_ANCHOR:
			{
				String url = attrs.getValue(HTML_HREF);           
	            if (url != null && url.indexOf("mailto:") != -1 ) {
	            	mailInfo = parseMailTo (url);
	            }
				break;
			}
		}
	}


	/**
	 * Parses one link directly without SAX; the record gets no label and is appended at once. Any
	 * failure is logged and wrapped in a SAXException.
	 */
	public void doParse(String link) throws SAXException, IOException 
	{
		try {
			if (link != null && link.indexOf("mailto:") != -1 ) {
            	mailInfo = parseMailTo (link);
            	if ( mailInfo != null ) {
	            	mailtoElements.add(mailInfo);
	            	mailInfo = null;            	
            	}
			} 
		} catch (Throwable ex) {
            VM.log(CLASS, 3, "parser failure", ex);
            throw new SAXException(ex.toString());			
		}
	}

	private HTMailInfo parseMailTo (String mailtoUrl) {
		Map map = new HashMap();
		Pattern p;		
		Matcher m;

		// The query part is optional: "mailto:a@b" with no "?" matches with a null header group.
		p = Pattern.compile("mailto:([^?]*)(?:\\?(.*))?");
		m = p.matcher( mailtoUrl );

		if ( m.matches() ) {
			String to = m.group(1);
			map.put("to", to);

			String headers = m.group(2);
			if (headers != null) {
				// A to header in the query replaces the address before the '?', a repeated key
				// keeps its last value, and unknown keys are skipped.
				p = Pattern.compile("(to|cc|bcc|subject|body)=(.*?)(&|$)");
      			m = p.matcher( headers );

				while (m.find()) {
					String key = m.group(1);
					String value = m.group(2);
					map.put( key, value);					
				}
			}
		}

		// The map is empty only when the pattern did not match, since a match always stores to.
		if (map.isEmpty()) {
			return null;
		}

		String to 		= (String)map.get("to");
		String cc 		= (String)map.get("cc");
		String bcc		= (String)map.get("bcc");
		String subject 	= (String)map.get("subject");
		String body 	= (String)map.get("body");

		HTMailInfo mailInfo = new HTMailInfo( to, cc, bcc, subject, body, null);

		return (mailInfo);				
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {

		// Each chunk replaces the label, so when an anchor's text arrives in several calls only
		// the last chunk remains.
		if (mailInfo == null || len == 0) return;			
		StringBuffer s = new StringBuffer();
		s.append(buf, offset, len);

		mailInfo.setLabel ( s.toString() );
	}
	
	
	public void endElement(String namespaceURI,
                           String sName, // simple name
                           String qName  // qualified name
                           ) throws SAXException 
	{
		int token;

		token = lookupToken(qName);
		switch (token) {
			case TOK_ANCHOR:
				if ( mailInfo != null ) {
					mailtoElements.add(mailInfo);
					mailInfo = null;
				}
				break;
		}
	}
	// end ContentHandler

	public Vector getMailtoElements() { return mailtoElements; }	

}
