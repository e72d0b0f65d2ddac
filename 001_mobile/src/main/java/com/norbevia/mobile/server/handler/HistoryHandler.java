/*
 * Answers a user's history request. It reads the list type, output format, page start and language
 * from the request, then queries the database for one page of records filtered by a list of event
 * codes. The records are rendered as XML, which is converted to JSON when asked. The first page
 * holds the first five records, and any other start value asks for the records after them.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.HistoryObject;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryHandler implements IHandler
{

    private final IMobileDatabase database;
    /**
     * Serves both as the size of the first page and as the index where later queries begin.
     */
    private final int FIRST_PAGE_ITEM_COUNT = 5;

    public String getName()
    {
        return "history";
    }

    public HistoryHandler(IMobileDatabase database)
    {
        this.database = database;
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
        // When parameters are missing, the defaults are the short list, XML output, the first page
        // and English.
        String listType = request.getStringParameter(CMUrlConstants.PARAM_HISTORY_LIST_TYPE, "short");
        String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, "xml");
        String start = request.getStringParameter(CMUrlConstants.PARAM_HISTORY_START, "first");
        String lang = request.getStringParameter(CMUrlConstants.PARAM_HISTORY_LANG, "en");  // default to english
        // The locale is built from the language code alone and is handed to each record's toXML.
        Locale locale = new Locale(lang);

        // compute this by detecting "start" parameter
        int begin = (start.compareToIgnoreCase("first") == 0) ? 0 : FIRST_PAGE_ITEM_COUNT;
        // With start "first" (case ignored), begin is 0 and end is 4, which covers indexes 0 to 4,
        // five records. Any other value gives begin 5 and end -1, both passed unchanged to
        // queryHistoryByUser.
        int end = (start.compareToIgnoreCase("first") == 0) ? FIRST_PAGE_ITEM_COUNT - 1 : -1;
        HistoryObject[] result = null;

        // An unknown list type is an invalid parameter.
        if (listType.equalsIgnoreCase("short"))
            result = this.database.queryHistoryByUser(session.getUserId(), getEventShortList(), begin, end);
        else if (listType.equalsIgnoreCase("full"))
            result = this.database.queryHistoryByUser(session.getUserId(), getEventFullList(), begin, end);
        else
            throw new CMException(1137, "invalid history list type " + listType);

        // build the XML response
        String xmlString = buildXMLResult(session, result, locale);

        // Only the exact lowercase "json" gives JSON. "JSON", "xml" or any other value returns
        // XML.
        if (fmt != null && fmt.equals("json"))
        {
            return SCResponse.xml2json(xmlString, true);
        }

        return SCResponse.fromXml(xmlString);

    }

    /**
     * Writes a count element and then one history element per record. Each holds the history ID,
     * render label, store ID, a UTC timestamp with milliseconds, the first render ID, and the
     * record's own localized XML nested inside details.
     */
    public String buildXMLResult(SCUserSession session, HistoryObject[] records, Locale lang) throws CMException
    {
        StringBuffer result = new StringBuffer();

        result.append(SLHelper.openTag("histories"));
        result.append(SLHelper.openTag("count"));
        result.append(records.length);
        result.append(SLHelper.closeTag("count"));
        for (int i = 0; i < records.length; i++)
        {
            HistoryObject hObj = records[i];
            String recordXml = hObj.toXML(lang);

            result.append(SLHelper.openTag("history"));

            result.append(SLHelper.openTag("historyID"));
            result.append(hObj.getHistoryID());
            result.append(SLHelper.closeTag("historyID"));
            result.append(SLHelper.openTag("renderLabel"));
            result.append(hObj.getRenderLabel());
            result.append(SLHelper.closeTag("renderLabel"));
            result.append(SLHelper.openTag("storeID"));
            result.append(hObj.getStoreID());
            result.append(SLHelper.closeTag("storeID"));
            result.append(SLHelper.openTag("timestamp"));
            // A new formatter is created per record because SimpleDateFormat is not thread-safe;
            // the literal 'Z' does not convert the time, so the formatter is set to UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            result.append(sdf.format(hObj.getTimeStamp()));
            result.append(SLHelper.closeTag("timestamp"));
            result.append(SLHelper.openTag("renderID"));
            // Only the first render ID is written, even when a record carries several.
            result.append(hObj.getRenderIDs()[0]);
            result.append(SLHelper.closeTag("renderID"));
            result.append(SLHelper.openTag("details"));
            result.append(recordXml);
            result.append(SLHelper.closeTag("details"));

            result.append(SLHelper.closeTag("history"));
        }
        result.append(SLHelper.closeTag("histories"));
        return result.toString();
    }

    /**
     * These codes are handed unchanged to queryHistoryByUser as the short list's filter. A new
     * array is returned on every call, so a caller changing it cannot affect later requests.
     */
    int[] getEventShortList()
    {
        return new int[]
        {6, 3};
    }

    /**
     * This is the full list's filter, used when the list type is "full", and it is also rebuilt on
     * each call.
     */
    int[] getEventFullList()
    {
        return new int[]
        {1, 4, 2,
                3, 5, 6, 7};
    }
}
