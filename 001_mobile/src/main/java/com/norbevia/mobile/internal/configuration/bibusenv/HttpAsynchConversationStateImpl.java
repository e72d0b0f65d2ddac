/*
 * Pulls an app's JSON conversation state out of an XML fragment. getConversationState parses the
 * fragment into a DOM and takes the text of the first "state" child of the root. It then
 * XML-decodes that text and parses the result as JSON. Nothing is cached, so each call repeats the
 * full parse.
 */
package com.norbevia.mobile.internal.configuration.bibusenv;

import com.norbevia.mobile.internal.xml.XmlUtils;
import com.norbevia.mobile.xml.XMLHelper;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpAsynchConversationStateImpl implements
        HttpAsynchConversationState {

    /**
     * The fragment is stored unparsed; bad XML only fails when getConversationState is called.
     */
    private final String stateXmlFragment;

    public HttpAsynchConversationStateImpl(String aStateXmlFragment) {
        this.stateXmlFragment = aStateXmlFragment;
    }

    protected static Document createStateDocument(String aStateXmlFragment)
            throws Exception {
        Document document;

        Reader documentReader = new StringReader(aStateXmlFragment);
        document = XmlUtils.readDocument(documentReader);
        return document;
    }

    protected static String getXMLEncodedConversationState(Document aDocument)
            throws Exception {
        String result;

        // Find the "state" child of the root element, which holds the
        // XML-encoded JSON conversation state.
        Element xmlElem = XmlUtils.getRoot(aDocument);
        Element stateElem = XmlUtils
                .getFirstChildElementByName(xmlElem, "state");
        // The state text is still XML-encoded at this point; the caller decodes it before parsing
        // it as JSON.
        result = XmlUtils.getText(stateElem);
        return result;
    }

    /**
     * Gets JSON conversation state of the app.
     * 
     * @return JSONObject
     * @throws Exception
     */
    @Override
    public JSONObject getConversationState() throws Exception {
        // Get the XML-encoded JSON.
        Document stateDocument = HttpAsynchConversationStateImpl
                .createStateDocument(stateXmlFragment);
        String xmlEncodedConversationState = HttpAsynchConversationStateImpl
                .getXMLEncodedConversationState(stateDocument);

        // XML-decode it before parsing as JSON.
        String jsonConversationState = XMLHelper
                .xmlDecode(xmlEncodedConversationState);
        
        // The cast assumes the decoded text is a JSON object. A top-level array or value would
        // fail here with a ClassCastException.
        JSONObject obj = (JSONObject) JSON.parse(jsonConversationState);
        return obj;
    }
}
