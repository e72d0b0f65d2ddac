/*
 * Converts a TabInfoList to and from a compact JSON text whose top-level key "t" holds an array of
 * objects with keys "i" (id hash), "p" (page count) and "h" (has more pages). getTabInfoAsJson
 * builds the text by hand with a StringBuilder, and generateTabInfoList parses it back with the
 * JSON4J parser into TabInfo entries. The two methods share the key constants, so text written by
 * one can be read by the other. Parsing never throws: any failure is logged and whatever was built
 * so far is returned.
 */
package com.norbevia.mobile.server.tabs;

import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.vm.VM;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.dom4j.DocumentException;

/**
 * A helper class to simplify the use of TabInfoList
 * objects and their representation as json data.
 *
 */
public class TabInfoHelper {
    /**
     * The writer and the reader both use these keys, so changing one changes the format that
     * stored text must match.
     */
    private static String TABS_FIELD = "t";
    private static String ID_HASH_FIELD = "i";
    private static String PAGE_COUNT_FIELD = "p";
    private static String HAS_NEXT_PAGE_FIELD = "h";

    /***
     * Writes the supplied tabInfoList as json into a String
     *
     * @param tabInfoList
     * @return the json string, or null if the list is null or empty
     * @throws XMLStreamException
     * @throws IOException
     * @throws DocumentException
     */
    public static String getTabInfoAsJson(final TabInfoList tabInfoList) throws XMLStreamException, IOException, DocumentException {
        String returnValue = null;

        // A null or empty list yields null rather than an empty "t" array.
        if (tabInfoList != null && tabInfoList.size() > 0) {
            final StringBuilder builder = new StringBuilder();

            // For one tab with idHash "ab", pageCount 3 and hasMorePages false, the loop produces
            // {"t":[{"i":"ab","p":3,"h":false}]}.
            builder.append("{\"").append(TABS_FIELD).append("\":[");
            for (final TabInfoList.TabInfo tab : tabInfoList) {
                builder.append("{\"").append(ID_HASH_FIELD).append("\":\"");
                // The id hash is placed between quotes exactly as it is, and a null hash comes out
                // as the text null.
                builder.append(tab.idHash);
                builder.append("\",\"").append(PAGE_COUNT_FIELD).append("\":");
                builder.append(tab.pageCount);
                builder.append(",\"").append(HAS_NEXT_PAGE_FIELD).append("\":");
                builder.append(String.valueOf(tab.hasMorePages));
                builder.append("}");

                // A comma follows every entry except the last. The position comes from indexOf,
                // which matches by identity because TabInfo does not override equals.
                if (tabInfoList.indexOf(tab) != tabInfoList.size() - 1) {
                    builder.append(",");
                }
            }
            builder.append("]}");

            returnValue = builder.toString();
        }

        return returnValue;
    }

    /**
     * Creates and returns a TabInfoList object created based on the contents of
     * the supplied json string.
     *
     * @param jsonTabInfo the json-formatted string of tab information
     * @return the TabInfoList
     */
    public static TabInfoList generateTabInfoList(final String jsonTabInfo) {
        TabInfoList returnValue = null;

        try {
            if (jsonTabInfo != null && jsonTabInfo.length() > 0) {
                // The result is cast to OrderedJSONObject, so a top-level value that is not an
                // object fails here and ends in the outer catch.
                OrderedJSONObject objTabInfo = (OrderedJSONObject) JSON.parse(jsonTabInfo, true);
                JSONArray tabs = (JSONArray) objTabInfo.get(TABS_FIELD);

                // If "t" is missing, tabs is null and this line throws before returnValue is set,
                // so the method returns null. The list is created before the loop, so a failure on
                // a later tab returns the tabs already added.
                returnValue = new TabInfoList(tabs.size());

                for (final Object tab : tabs) {
                    OrderedJSONObject tabObj = (OrderedJSONObject) tab;

                    // Null array entries are skipped and add nothing to the list.
                    if (tabObj != null) {
                        TabInfoList.TabInfo tabInfo = new TabInfoList.TabInfo();
                        String tabIdHash = (String) tabObj.get(ID_HASH_FIELD);

                        // A missing or empty hash leaves idHash null.
                        if (tabIdHash != null && tabIdHash.length() > 0) {
                            tabInfo.idHash = tabIdHash;
                        }

                        try {
                            // The parser yields whole numbers as Long, which is narrowed to int
                            // here. A missing value keeps the default of -1.
                            Long pageCount = (Long) tabObj.get(PAGE_COUNT_FIELD);
                            if (pageCount != null) {
                                tabInfo.pageCount = (int)pageCount.longValue();
                            }

                        } catch (final ClassCastException e) {
                            // The exception is rethrown with the serialized tab so that the logged
                            // message shows the bad entry. The outer catch only logs it.
                            throw new ClassCastException("encountered invalid pageCount in tab: " + tabObj.serialize() + " = " + e.getMessage());
                        }

                        try {
                            Boolean hasMorePages = (Boolean) tabObj.get(HAS_NEXT_PAGE_FIELD);
                            if (hasMorePages != null) {
                                tabInfo.hasMorePages = Boolean.valueOf(hasMorePages.booleanValue());
                            }

                        } catch (final ClassCastException e) {
                            throw new ClassCastException("encountered invalid hasMorePages in tab: " + tabObj.serialize() + " = " + e.getMessage());
                        }

                        returnValue.add(tabInfo);
                    }
                }
            }
        } catch (Throwable t) {
            // if anything goes wrong, just log the problem and continue
            VM.log(RenderRow.class, 2, "failed to parse tab info: " + t.getMessage());
        }

        // Null is returned for null or empty input or for a failure before the list exists.
        // Otherwise the list holds every tab parsed before any error.
        return returnValue;
    }
}
