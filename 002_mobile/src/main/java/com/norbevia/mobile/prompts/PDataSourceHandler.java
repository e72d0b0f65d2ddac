/*
 * Builds a PDataSource from a PDataSource element during a SAX parse and hands it to the shared
 * PromptsContentHandler when the element closes. The inConnection and inSignon flags decide where
 * each captured name, searchPath and selected text goes: to the connection, to the signon being
 * built, or, for name only, to the prompt itself.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PDataSourceHandler extends DefaultHandler {
    public static final String ELEMENT = "PDataSource";
    
    private PDataSource box;
    private final PromptsContentHandler conversationHandler;
    
    private boolean inConnection;
    private boolean inSignon;
    private PDataSource.Signon activeSignon;
    
    PDataSourceHandler(PromptsContentHandler cv) {
        conversationHandler = cv;
    }
    
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        // A new prompt object starts with each PDataSource element, and capture stays off until a
        // leaf element turns it on.
        if (localName.equals(ELEMENT)) {
            box = new PDataSource();
            conversationHandler.captureText(false);
        } else if (localName.equals("name")
            || localName.equals("searchPath")
            || localName.equals("selected")) {
            conversationHandler.captureText(true);
        } else if (localName.equals("connection")) {
            // Entering connection only sets the routing flag and leaves capture as it was.
            inConnection = true;
        } else if (localName.equals("signon")) {
            // Each signon element gets a new empty Signon to fill.
            inSignon = true;
            activeSignon = PDataSource.createSignon();
        } else {
            conversationHandler.captureText(false);
        }
    }
    
    public void endElement(String uri, String localName, String qname)
    throws SAXException {  
        if (localName.equals(ELEMENT)) {
            conversationHandler.addPromptItem(box);
        } else if (localName.equals("name")) {
            if (inConnection)
                box.setConnectionName(conversationHandler.getText());
            else if (inSignon)
                activeSignon.setName(conversationHandler.getText());
            else
                box.setName(conversationHandler.getText());
        } else if (localName.equals("searchPath")) {
            if (inConnection)
                box.setConnectionSearchPath(conversationHandler.getText());
            else if (inSignon)
                activeSignon.setSearchPath(conversationHandler.getText());
        } else if (localName.equals("selected")) {
            // selected is true only when its text starts with a lowercase t.
            if (inConnection)
                box.setConnectionSelected(conversationHandler.getText().
                                          startsWith("t"));
            else if (inSignon)
                activeSignon.setSelected(conversationHandler.getText().
                                         startsWith("t"));
        } else if (localName.equals("connection")) {
            inConnection = false;
        } else if (localName.equals("signon")) {
            inSignon = false;
            // Unnamed signons are not added, so every signon this handler adds has a name.
            if (activeSignon.getName() != null)
                box.addSignon(activeSignon);
            activeSignon = null;
        }
    }
}
