package com.norbevia.mobile.server.runner.service;

import com.norbevia.mobile.server.html.HTMLResourceHandler;
import com.norbevia.mobile.server.runner.processor.PagedOutputHandler;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.ccil.cowan.tagsoup.AutoDetector;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Splits scheduled HTML output into pages, starting a new page at each global report stylesheet link.
 *
 */
public class HTMLScheduledOutputPageBreaker extends DefaultHandler {

    /**
     * Rewrites TagSoup HTML into page strings; one instance keeps state across a parse, so it
     * should not be shared or reused for another document.
     */
    private static final Class<HTMLScheduledOutputPageBreaker> CLASS = HTMLScheduledOutputPageBreaker.class;

    private static final String SET_ENABLED_IDENTIFIER = ".setSelectionBasedFeaturesEnabled(";

    private static final String ADD_META_DATA_IDENTIFIER = ".addMetaData(";

    private static final String ADD_CONTEXT_DATA_IDENTIFIER = ".addContextData(";

    private static final String SCRIPT_ELEMENT_START = "<script type=\"text/javascript\">";

    private static final String SCRIPT_ELEMENT_END = "</script>";

    /**
     * Stores the character data of a specific element until it has been consumed by endElement(). This helps us to only
     * have to look at portions of the document inside certain elements. The big gain is to be able to extract
     * javascript blocks and reformat them for our page
     */
    private StringBuilder charactersBuffer;

    /** The token of the element currently being processed. */
    private int currentToken;

    /**
     * Buffer for the current page; emptied each time a page is handed to the handler.
     */
    private StringWriter out;

    /** Flag that tracks the state of the first page. */
    private boolean foundFirstPage;

    /**
     * First encountered setSelectionBasedFeaturesEnabled script block
     */
    private String setEnabledScript = null;

    /**
     * First encountered addMetaData script block
     */
    private String addMetaDataScript = null;

    /**
     * First encountered addContextData script block
     */
    private String addContextData = null;

    /**
     * Flag that tracks whether the setSelectionEnabled() call was encountered on the current page
     */
    private boolean setEnabledScriptEncountered = false;

    /**
     * Flag that tracks whether the addMetaData() call was encountered on the current page
     */
    private boolean addMetaDataScriptEncountered = false;

    /**
     * Flag that tracks whether the addContextData() call was encountered on the current page
     */
    private boolean addContextDataEncountered = false;

    /**
     * flag that indicates whether the setEnableScript has been written to the page or not
     */
    private boolean setEnabledScriptWritten = false;

    /**
     * flag that indicates whether the addMetaDataScript has been written to the page or not
     */
    private boolean addMetaDataScriptWritten = false;

    /**
     * flag that indicates whether the addContextData has been written to the page or not
     */
    private boolean addContextDataWritten = false;

    /**
     * Paged output handler
     */
    private PagedOutputHandler pageHandler;

    /**
     * Constructor.
     */
    public HTMLScheduledOutputPageBreaker() {
        out = new StringWriter();
    }

    /**
     * Parse the html document provided by the input stream
     *
     * @param inputStream
     */
    public void parse(InputStream inputStream, PagedOutputHandler pageHandler) throws SAXException, IOException {
        // The handler must be set before parsing because the final endCurrentPage always calls it.
        this.pageHandler = pageHandler;
        try {
            Parser parser = new Parser();
            charactersBuffer = new StringBuilder();
            // Input is always decoded as UTF-8 and any declared charset is ignored.
            parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/auto-detector", new AutoDetector() {
                public Reader autoDetectingReader(InputStream i) {
                    try {
                        return new InputStreamReader(i, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // fall back to the platform default encoding
                        return new InputStreamReader(i);
                    }
                };
            });
            parser.setContentHandler(this);
            parser.parse(new InputSource(inputStream));
            // Flushes whatever followed the last break as a final page, so even a document with no
            // breaks yields one page.
            endCurrentPage();
        } catch (SAXException sax) {
            throw sax;
        } catch (IOException io) {
            throw io;
        } catch (Throwable ex) {
            VM.log(CLASS, 3, "parser failure", ex);
            throw new RuntimeException(ex.toString(), ex);
        }
    }

    /**
     * Receive notification of the start of an element.
     */
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXParseException {

        int previousToken = currentToken;
        currentToken = lookupToken(qName);

        String attName = null;
        // Flush the characters buffer.
        if (charactersBuffer.length() > 0) {
            String characters = charactersBuffer.toString();
            charactersBuffer.setLength(0);

            if (previousToken == 2) {
                characters = processScriptContent(characters);
            } else {
                characters = XMLHelper.encodeXml(characters);
            }

            if (characters != null) {
                writeValue(characters);
            }
        }

        if (currentToken == 1) {
            attName = "rel";
            String relValue = attrs.getValue(attName);

            attName = "href";
            String hrefValue = attrs.getValue(attName);

            // A new page starts at each stylesheet link whose href contains
            // "../schemas/GlobalReportStyles"; the link tag itself goes at the start of the new
            // page.
            if (hrefValue != null && hrefValue != null && "stylesheet".equals(relValue)
                    && hrefValue.indexOf("../schemas/GlobalReportStyles") > -1) {
                pageEncountered();
            }
        }

        // html, head and body start tags are not written
        if (currentToken != 8 && currentToken != 9
                && currentToken != 10) {
            // attName still holds "href" for link tags, but with no override value nothing is
            // replaced.
            writeStartTag(sName, attrs, attName, null);

            String injection = tagEncountered(qName);
            if (injection != null) {
                writeValue(injection);
            }
        }
    }

    /**
     * template method for fired events
     * @param tag
     * @return content that is to be written to the stream or null for normal processing
     */
    public String tagEncountered(String tag) {
        return null;
    }

    /**
     * Write out the start tag.
     *
     * @param sName
     * @param attrs
     * @param overrideAtt
     * @param overrideValue
     */
    private void writeStartTag(String sName, Attributes attrs, String overrideAtt, String overrideValue) {
        out.write("<");
        out.write(sName);

        int attrCount = attrs.getLength();
        if (attrCount > 0) {
            for (int i = 0; i < attrCount; i++) {
                // TagSoup can report an empty local name, so the qualified name is used then.
                String attName = attrs.getLocalName(i).length() == 0 ? attrs.getQName(i) : attrs.getLocalName(i);
                String attValue = attrs.getValue(i);

                if (overrideAtt != null && overrideValue != null && overrideAtt.equals(attName)) {
                    attValue = overrideValue;
                }

                attName = " " + attName;
                attValue = "=\"" + XMLHelper.encodeXml(attValue) + "\"";

                out.write(attName);
                out.write(attValue);
            }
        }

        // Void elements are self-closed, and endElement skips their end tag to match.
        String closeTag = (HTMLResourceHandler.isBreakLineElement(sName) ? "/>" : ">");
        out.write(closeTag);
    }

    /**
     * Receive notification of character data. The Parser will call this method to report each chunk of character data.
     * SAX parsers may return all contiguous character data in a single chunk, or they may split it into several chunks;
     *
     * @param buf
     * @param start
     * @param length
     */
    public void characters(char[] buf, int start, int length) throws SAXException {

        // Text may arrive in several chunks, so it is only gathered here and written at the next
        // tag boundary.
        charactersBuffer.append(new String(buf, start, length));
    }

    private void writeValue(String value) {

        out.write(value);
    }

    /**
     * Receive notification of the end of an element.
     */
    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {

        currentToken = lookupToken(qName);

        String characters = null;
        if (charactersBuffer.length() > 0) {
            characters = charactersBuffer.toString();
            charactersBuffer.setLength(0);
        }

        switch (currentToken) {
        case 2:

            characters = processScriptContent(characters);
            break;

        case 8:
        case 9:
        case 10:
            // Do nothing
            break;

        default:
            // Non-script text is XML-escaped, while script bodies are written raw so the
            // JavaScript stays valid.
            characters = XMLHelper.encodeXml(characters);
        }
        if (characters != null) {
            writeValue(characters);
        }

        if (!HTMLResourceHandler.isBreakLineElement(qName)) {
            // html and head end tags are dropped, but body end tags are still written even though
            // body start tags are not.
            if (currentToken != 8 && currentToken != 9) {
                writeEndTag(sName);
            }
        }

        // Reset so text after this element is not treated as script content.
        currentToken = 0;
    }

    /**
     * Write out the end tag.
     *
     * @param sName
     */
    private void writeEndTag(String sName) {

        out.write("</");
        out.write(sName);
        out.write(">");
    }

    /**
     * Process a script block: the first setEnabled, addMetaData and addContextData scripts are remembered, and on a
     * page where they have not yet appeared they are written out ahead of the next other script block.
     *
     * @param characters
     *            The body of the script element.
     * @return The unchanged script body.
     */
    private String processScriptContent(String characters) {
        String output = characters;
        if (output != null) {
            // The first of each special script is kept; later ones on other pages are still
            // written as found, since output is returned unchanged.
            if (output.indexOf(SET_ENABLED_IDENTIFIER) >= 0) { // found the call to enable/disable components
                if (this.setEnabledScript == null) {
                    this.setEnabledScript = characters;
                } else {
                    characters = this.setEnabledScript;
                }
                this.setEnabledScriptEncountered = true;
                this.setEnabledScriptWritten = true;
            } else if (output.indexOf(ADD_META_DATA_IDENTIFIER) >= 0) { // found the call to add meta data
                if (this.addMetaDataScript == null) {
                    this.addMetaDataScript = characters;
                } else {
                    characters = this.addMetaDataScript;
                }
                this.addMetaDataScriptEncountered = true;
                this.addMetaDataScriptWritten = true;
            } else if (output.indexOf(ADD_CONTEXT_DATA_IDENTIFIER) >= 0) { // found the call to save context info
                if (this.addContextData == null) {
                    this.addContextData = characters;
                } else {
                    characters = this.addContextData;
                }
                this.addContextDataEncountered = true;
                this.addContextDataWritten = true;
            } else {
                // On a page where a special script has not yet appeared, the saved copy goes
                // before this script by closing and reopening the script element inside it, for
                // example <script>saved</script><script>this body.
                if (!this.setEnabledScriptEncountered && !this.setEnabledScriptWritten
                        && this.setEnabledScript != null) {
                    out.write(this.setEnabledScript);
                    out.write(SCRIPT_ELEMENT_END);
                    out.write(SCRIPT_ELEMENT_START);
                    this.setEnabledScriptWritten = true;
                }
                if (!this.addMetaDataScriptEncountered && !this.addMetaDataScriptWritten
                        && this.addMetaDataScript != null) {
                    out.write(this.addMetaDataScript);
                    out.write(SCRIPT_ELEMENT_END);
                    out.write(SCRIPT_ELEMENT_START);
                    this.addMetaDataScriptWritten = true;
                }
                if (!this.addContextDataEncountered && !this.addContextDataWritten && this.addContextData != null) {
                    out.write(this.addContextData);
                    out.write(SCRIPT_ELEMENT_END);
                    out.write(SCRIPT_ELEMENT_START);
                    this.addContextDataWritten = true;
                }
            }
        }

        return output;
    }

    /**
     * Looks up the token value based on the qName passed in.
     *
     * @param qName
     *            The qName to lookup.
     * @return The token: 1 link, 2 script, 8 html, 9 head, 10 body, 0 otherwise.
     */
    private int lookupToken(String qName) {

        // Lower-cased so TagSoup tag names match whatever their case in the source.
        qName = qName.toLowerCase();
        if (qName.compareTo("link") == 0) {
            return 1;
        }
        if (qName.compareTo("script") == 0) {
            return 2;
        }
        if (qName.compareTo("html") == 0) {
            return 8;
        }
        if (qName.compareTo("head") == 0) {
            return 9;
        }
        if (qName.compareTo("body") == 0) {
            return 10;
        }
        return 0;
    }

    /**
     * Starts a new page, handing the previous one to the page handler if there was one.
     */
    public void pageEncountered() {
        // The first break only marks that paging has begun, so content before it joins the first
        // page instead of becoming a page of its own.
        if (this.foundFirstPage) {
            endCurrentPage();
        } else {
            this.foundFirstPage = true;
        }

        // Reset per page so the saved special scripts are written again on each new page.
        this.setEnabledScriptEncountered = false;
        this.addMetaDataScriptEncountered = false;
        this.addContextDataEncountered = false;

        this.setEnabledScriptWritten = false;
        this.addMetaDataScriptWritten = false;
        this.addContextDataWritten = false;
    }

    /**
     * Closes the current page and does other cleanup work.
     */
    private void endCurrentPage() {
        // StringWriter flush does nothing, but the buffer is copied before clearing so the page
        // string is unaffected by the reset.
        out.flush();
        pageHandler.pageEncountered(out.getBuffer().toString());
        out.getBuffer().setLength(0);
    }
}
