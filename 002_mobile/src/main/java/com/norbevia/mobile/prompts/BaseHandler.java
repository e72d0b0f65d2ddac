/*
 * Collects SAX character data, including ignorable whitespace, into a buffer only while capture is
 * on; subclasses switch capture per element and read the text when the element ends.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseHandler extends DefaultHandler {
    private StringBuffer text;
    private boolean collectText;
    
    public BaseHandler() {}
    
    //
    // Haven't allowed subclasses to override these methods.
    //
    public final void characters(char[] ch, int start, int length)
    throws SAXException {
        if (collectText) {
            text.append(ch, start, length);
        }
    }

    public final void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException {
        if (collectText) {
            text.append(ch, start, length);
        }
    }

    /**
     * Each call starts an empty buffer, even when it turns capture off; until the first call,
     * getText returns null.
     */
    public final void captureText(boolean b) {
        collectText = b;
        text = new StringBuffer();
    }
    
    public final String getText() {
        if (text != null) {
            return text.toString();
        }
        return null;
    }
}
