package com.norbevia.mobile.server.savedOutput;

import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;
import com.ibm.json.java.JSON;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.ccil.cowan.tagsoup.AutoDetector;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * HTMLSavedOutputPageParser is a SAX parser for HTML savedOutput page/s. It parses an HTML stream into a set of pages. It extracts
 * html skeleton (html fragments not included in pages) and a list of pages. Tables with class='pg' are split out of this content.
 * For example if you have 2 tables with class='pg', the splitting will occur after the 1st table is hit (start and end) for page 1,
 * then split up before the second table is hit.
 * 
 * This parser maps the id (or name) of every element inside a page table to the page it belongs to, using an
 * HTMLPageFragmentTable. This is useful when doing things like hash replacements for element IDs.
 * 
 * @see HTMLPageFragmentTable
 */
public class HTMLSavedOutputPageParser extends DefaultHandler {

    private static final Class<HTMLSavedOutputPageParser> CLASS = HTMLSavedOutputPageParser.class;

    public static final String OPEN_TAG = "<"; //$NON-NLS-1$

    public static final String CLOSE_TAG = ">"; //$NON-NLS-1$

    public static final String OPEN_ETAG = "</"; //$NON-NLS-1$

    private static String PAGE_PLACEHOLDER = "###PAGE_PLACEHOLDER###"; //$NON-NLS-1$

    private static String HASHMON_PLACEHOLDER = "###HASHMON_PLACEHOLDER###"; //$NON-NLS-1$

    private static String CURRENTTABID_PLACEHOLDER = "###CURRENTTABID_PLACEHOLDER###"; //$NON-NLS-1$

    private StringBuilder charactersBuffer;

    private int currentToken;

    private StringWriter skeletonWriter = new StringWriter();

    private String skeletonContent;

    private List<Page> pages = new ArrayList<Page>();

    // pairs of script text as rewritten by processScriptContent and as originally parsed
    private List<String[]> scriptReplacements = new ArrayList<String[]>();

    private StringWriter currentPageWriter;

    private Page currentPage = new Page();

    // true if the parser is actively parsing content that should go into the page. False if
    // it is not.
    private boolean inPage;

    // 0 if the parser is not currently parsing content out on the page (e.g. html,head etc...
    // if 1 or more the parser is actively parsing a table that is included on the page.
    private int tableElementCount;

    private static final String HASH_MONITOR_SCRIPT = "<script> (function() {if ((typeof window.parent != 'undefined') && (typeof window.parent.mobHashMon != 'undefined')) {window.parent.mobHashMon.start(window, %s, %d);}})(); </script>"; //$NON-NLS-1$

    private HTMLPageFragmentTable fragmentTable;

    private static class Page {

        public String content; // content of the page

        public String selectedTab;

    }

    /** Creates empty HTML Page parser */
    public HTMLSavedOutputPageParser() {
        currentPageWriter = new StringWriter();
        inPage = false;
        fragmentTable = new HTMLPageFragmentTable();
    }

    /** @return number of pages recognized by parser */
    public int getPageCount() {
        // Content with no class='pg' table still counts as one page, the whole skeleton, so
        // callers never see zero.
        return pages.size() == 0 ? 1 : pages.size();
    }

    /**
     * 
     * @param index
     *            the page number
     * @return concatenation of skeleton and html of specified page.
     */
    public String getPage(int index) {
        // With no pages, index 0 returns the skeleton as parsed, with any rewritten script text
        // restored to its original form.
        if (pages.size() == 0) { /* 0 page? */
            if (index == 0) {
                String content = skeletonContent;
                for (String[] replacement : scriptReplacements) {
                    content = content.replace(replacement[0], replacement[1]);
                }
                return content;
            }
            throw new IllegalArgumentException("index exceeds the maximum index of the page"); //$NON-NLS-1$
        } else if (index < pages.size()) {
            Page page = pages.get(index);

            // inject the hash monitor script
            String hashmon = ""; //$NON-NLS-1$
            // The monitor script is injected only when some page element had an id or name.
            // Otherwise the placeholder is replaced with an empty string.
            if (fragmentTable.size() > 0) {
                hashmon = String.format(HASH_MONITOR_SCRIPT, fragmentTable.getJSONString(), index);
            }

            String skeletonContentTemp;

            if (page.selectedTab != null) {
                skeletonContentTemp = skeletonContent.replace(CURRENTTABID_PLACEHOLDER, page.selectedTab);
            } else {
                skeletonContentTemp = skeletonContent;
            }

            // The page content is substituted last, so placeholder text inside the page itself is
            // never rewritten.
            return skeletonContentTemp.replace(HASHMON_PLACEHOLDER, hashmon).replace(PAGE_PLACEHOLDER, page.content);
        }
        throw new IllegalArgumentException("index exceeds the maximum index of the page"); //$NON-NLS-1$
    }

    /**
     * Update the content of the skeleton html or the page.
     * 
     * @param content
     *            the new content
     * @param index
     *            the page number
     */
    public void setPage(String content, int index) {
        if (pages.size() == 0) { /* 0 page? */
            if (index == 0) {
                skeletonContent = content;
            } else {
                throw new IllegalArgumentException("index exceeds the maximum index of the page"); //$NON-NLS-1$
            }
        } else if (index < pages.size()) {
            Page page = pages.get(index);
            page.content = content;
        } else {
            throw new IllegalArgumentException("index exceeds the maximum index of the page"); //$NON-NLS-1$
        }
    }

    /**
     * @param index
     *            of the page
     * @return the pageName of the HTML page extracted previously
     */
    public String getPageName(int index) {
        if (pages.size() == 0) { /* 0 page? */
            if (index == 0) {
                return "page1.html"; //$NON-NLS-1$
            }
            throw new IllegalArgumentException("index exceeds the maximun index of the page"); //$NON-NLS-1$
        } else if (index < pages.size()) {
            return "page" + (index + 1) + ".html"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        throw new IllegalArgumentException("index exceeds the maximun index of the page"); //$NON-NLS-1$
    }

    /**
     * Parses the given HTML stream into the skeleton and the pages.
     * 
     * @param inStream
     * @throws SAXException
     * @throws IOException
     */
    public void parse(InputStream inStream) throws SAXException, IOException {

        try {
            Parser parser = new Parser();

            // This buffer will hold content of multiple sax callbacks
            charactersBuffer = new StringBuilder();

            // The encoding is always UTF-8, regardless of any charset the document declares.
            parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/auto-detector", new AutoDetector() { //$NON-NLS-1$

                public Reader autoDetectingReader(InputStream i) {
                    try {
                        return new InputStreamReader(i, "UTF-8"); //$NON-NLS-1$
                    } catch (UnsupportedEncodingException e) {
                        return new InputStreamReader(i);
                    }
                }
            });
            parser.setContentHandler(this);
            parser.parse(new InputSource(inStream));

            // At this point we have the skeletonContent in our string writer and we can load
            // it as our skeletonContent
            skeletonContent = skeletonWriter.toString();

        } catch (SAXException sax) {
            // SAX and IO failures are rethrown unchanged. Anything else is logged and wrapped in
            // an unchecked exception.
            throw sax;
        } catch (IOException io) {
            throw io;
        } catch (Throwable ex) {
            VM.log(CLASS, 3, "parser failure", ex); //$NON-NLS-1$
            throw new RuntimeException(ex.toString(), ex);
        }
    }

    private boolean hasPageAttribute(Attributes attrs) {
        int index = attrs.getIndex("class"); //$NON-NLS-1$
        if (index != -1) {
            // The class must equal "pg" exactly. class="pg other" does not start a page.
            return "pg".compareTo(attrs.getValue(index)) == 0; //$NON-NLS-1$
        }
        return false;
    }

    private String tabIdAttribute(Attributes attrs) {
        int index = attrs.getIndex("tabid"); //$NON-NLS-1$
        if (index != -1) {
            return attrs.getValue(index);
        }
        return null;
    }

    private void writeValue(StringWriter out, String value) {
        out.write(value);
    }

    private void saveOutput(StringWriter out, String sName, Attributes attrs) {

        // sName is the tag name
        out.write(OPEN_TAG);
        out.write(sName);

        int attrCount = attrs.getLength();
        if (attrCount > 0) {
            for (int i = 0; i < attrCount; i++) {
                // Falls back to the qualified name when the parser reports no local name.
                String attName = attrs.getLocalName(i).length() == 0 ? attrs.getQName(i) : attrs.getLocalName(i);
                String attValue = attrs.getValue(i);

                attName = " " + attName; //$NON-NLS-1$
                // Attribute values are re-encoded because the SAX parser hands them back decoded.
                attValue = "=\"" + XMLHelper.encodeXml(attValue) + "\""; //$NON-NLS-1$//$NON-NLS-2$
                out.write(attName);
                out.write(attValue);
            }
        }
        out.write(CLOSE_TAG);

    }

    private void writeTag(StringWriter out, String sName) {
        out.write(OPEN_ETAG);
        out.write(sName);
        out.write(CLOSE_TAG);
    }

    // adds the current page buffer to list of pages so it can be saved.
    private void addPage() {
        // A fresh writer and Page are created afterwards, so the stored Page is not changed by
        // later content.
        currentPageWriter.flush();
        currentPage.content = currentPageWriter.toString();
        pages.add(currentPage);
        currentPage = new Page();
        currentPageWriter = new StringWriter();
    }

    // called when a start tag is encountered in the Xml stream.
    @Override
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXParseException {

        // save the token of the previous element
        int previousToken = currentToken;

        // set the token of the current element encountered
        currentToken = lookupToken(qName);

        // handles ending of our content generated by the characters method
        if (charactersBuffer.length() > 0) {
            // Text is buffered across characters() calls and written only when the next tag
            // arrives. This keeps a script body in one piece for placeholder replacement.
            String characters = charactersBuffer.toString();
            charactersBuffer.setLength(0);

            // handles the script tag we replace the currentTabId entry of gJSONTabs with
            // a placeholder to be replaced with actual value of the currently selected tab
            if (previousToken == 2) {
                characters = processScriptContent(characters);
            }
            characters = XMLHelper.encodeXml(characters);

            if (characters != null) {
                if (inPage) {
                    // we handle the potentially huge list of content up to this point in the
                    // savedOutput content.
                    writeValue(currentPageWriter, characters);
                } else {
                    writeValue(skeletonWriter, characters);
                }
            }
        }

        // handle the table attributes
        if (currentToken == 11) {
            String tabId = tabIdAttribute(attrs);
            if (tabId != null) {
                // The last table carrying a tabid before the page is added sets the page's
                // selected tab, even when that table sits outside a page.
                currentPage.selectedTab = tabIdAttribute(attrs);
            }
            // Nested tables only deepen the count, so the page ends when the outer pg table
            // closes.
            if (inPage) {
                tableElementCount++;
            } else if (hasPageAttribute(attrs)) {
                fragmentTable.createNewBucket();
                tableElementCount++;
                inPage = true;
            }
        }

        // The pg table's own start tag is written into the page, because inPage was just set
        // above.
        if (inPage) {
            String fid = attrs.getValue("id"); //$NON-NLS-1$
            if (fid == null) {
                fid = attrs.getValue("name"); //$NON-NLS-1$
            }
            if (fid != null) {
                fragmentTable.addToBucket(fid);
            }
            saveOutput(currentPageWriter, sName, attrs);
        } else {
            saveOutput(skeletonWriter, sName, attrs);
        }
    }

    // method called when html content is described in the Xml stream between elements.
    @Override
    public void characters(char[] buf, int offset, int len) throws SAXException {
        charactersBuffer.append(new String(buf, offset, len));
    }

    // called when an end tag is hit in the Xml stream.
    @Override
    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {

        currentToken = lookupToken(qName);

        // handles the characters inbetween the start / end tags.
        String characters = null;
        if (charactersBuffer.length() > 0) {
            characters = charactersBuffer.toString();
            charactersBuffer.setLength(0);
        }

        // Script text is rewritten so its currentTabId becomes a placeholder filled per page by
        // getPage.
        if (currentToken == 2) {
            characters = processScriptContent(characters);
        } else if (characters != null && !"style".equalsIgnoreCase(qName)) {
            characters = XMLHelper.encodeXml(characters);
        }

        if (characters != null) {
            if (inPage) {
                writeValue(currentPageWriter, characters);
            } else {
                writeValue(skeletonWriter, characters);
            }
        }

        if (currentToken == 11) {
            if (inPage) {
                tableElementCount--;
            }
        } else if (currentToken == 2) {
            characters = processScriptContent(characters);
        }

        // The closing pg tag is still written into the page, before the page is closed below.
        if (inPage) {
            writeTag(currentPageWriter, sName);
        } else {
            writeTag(skeletonWriter, sName);
        }

        // if we have finished a table of class pg (recognized by tableElementCount == 0 and
        // inPage == true)
        // we add the page and then hook pg-bucket up the the fragment table hash monitor
        // mapping.
        if (inPage && tableElementCount == 0) {
            addPage();
            inPage = false;

            // if it's our first page we put out place holders for the hashmon script /
            // page-html into the content.
            if (getPageCount() == 1) {
                writeValue(skeletonWriter, HASHMON_PLACEHOLDER);
                writeValue(skeletonWriter, PAGE_PLACEHOLDER);
            }

            // Pages are numbered from 0 in the fragment table, matching the index passed to
            // getPage.
            fragmentTable.saveBucket(getPageCount() - 1);
        }
    }

    private String processScriptContent(String content) {
        String returnValue = content;

        if (returnValue != null) {
            returnValue = replaceSelectedTabWithPlaceHolder(returnValue);
            if (!returnValue.equals(content)) {
                scriptReplacements.add(new String[] { returnValue, content });
            }
        }

        return returnValue;

    }

    // 11 stands for a table element, 2 for a script element, 0 for anything else
    private int lookupToken(String s) {
        // Tag names are matched case-insensitively.
        s = s.toLowerCase();
        if (s.compareTo("table") == 0) { //$NON-NLS-1$
            return 11;
        } else if (s.compareTo("script") == 0) { //$NON-NLS-1$
            return 2;
        }

        return 0;
    }

    /**
     * This is used to process script content in a saved output
     * 
     * @param scriptContent
     * @return the script content with the currentTabId of gJSONTabs replaced by a placeholder
     */
    public static String replaceSelectedTabWithPlaceHolder(String scriptContent) {
        // If there are tabs, we'll want to add a placeholder for the currently selected
        // tab
        // so we can overwrite it when the client requests another page or the original
        // one.
        // This looks something like:
        // <script type='text/javascript'>...var gJSONTabs = {..
        // "selectedIndex":0, ...
        // {\"tabs\":[{\"caption\":\"Lineage Overview\",\"agg_select_controls\":[]},...
        // {\"caption\":\"Current Impact\",\"agg_select_controls\":[]}]'...</script>

        int posTabIndent = scriptContent.indexOf("gJSONTabs"); //$NON-NLS-1$
        // Only a literal "var gJSONTabs = " assignment ending at the first following ";" is
        // parsed. A semicolon inside the JSON cuts the object short and the parse fails.
        if (posTabIndent >= 0) {

            // We will extract the whole JSON string though we will only need currentTabId.
            String jsonTabInfo = null;
            final String gJsonTabsString = "var gJSONTabs = ";
            final String endOfJson = ";";

            int posGJsonTabs = scriptContent.indexOf(gJsonTabsString);
            int posEndOfJson = scriptContent.indexOf(endOfJson, posGJsonTabs);
            if ((posGJsonTabs >= 0) && (posGJsonTabs < posEndOfJson)) {
                jsonTabInfo = scriptContent.substring(posGJsonTabs + gJsonTabsString.length(), posEndOfJson);
            }

            try {
                if (jsonTabInfo != null) {
                    OrderedJSONObject objTabInfo = (OrderedJSONObject) JSON.parse(jsonTabInfo, true);
                    String currentTabId = (String) objTabInfo.get("currentTabId"); //$NON-NLS-1$
                    // An empty or missing currentTabId leaves the script untouched.
                    if ((currentTabId != null) && (currentTabId.length() > 0)) {
                        // Replace the entry with a placeholder.
                        objTabInfo.put("currentTabId", CURRENTTABID_PLACEHOLDER); //$NON-NLS-1$
                        scriptContent = scriptContent.substring(0, posGJsonTabs + gJsonTabsString.length()) + objTabInfo.toString()
                                + scriptContent.substring(posEndOfJson);
                    }
                }
            } catch (NullPointerException e) {
                VM.log(CLASS, 2, "failed to parse tab info: " + e.getMessage()); //$NON-NLS-1$
            } catch (IOException e) {
                VM.log(CLASS, 2, "failed to parse tab info: " + e.getMessage()); //$NON-NLS-1$
            }
        }

        return scriptContent;
    }

}
