/*
 * Returns the user's five most recently viewed items. They are rendered in the same XML layout as
 * HistoryHandler's output and turned into JSON when the format parameter is exactly "json". There
 * is no paging and no list type, and the language is always English.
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

public class MRVHandler implements IHandler
{

    private final IMobileDatabase database;
    /**
     * The number of items asked of getMostRecentViewedByUser.
     */
    private final int ITEM_COUNT = 5;

    public MRVHandler(IMobileDatabase database)
    {
        this.database = database;
    }

    public String getName()
    {
        return "most recent viewed";
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
        String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, "xml");
        HistoryObject[] result = null;

        result = this.database.getMostRecentViewedByUser(session.getUserId(), ITEM_COUNT);
        // The locale is fixed to English here, whereas HistoryHandler takes it from the request.
        String xmlString = buildXMLResult(session, result, new Locale("en"));

        // The format defaults to "xml", and only the exact lowercase "json" switches to JSON
        // output.
        if (fmt != null && fmt.equals("json"))
        {
            return SCResponse.xml2json(xmlString, true);
        }
        return SCResponse.fromXml(xmlString);
    }

    /**
     * Writes a count element and then one history element per record with its ID, label, store ID,
     * UTC timestamp, first render ID and localized details. It matches the element layout of
     * HistoryHandler.buildXMLResult, so clients can parse both the same way.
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
            // A new formatter is used per record; the literal 'Z' does not convert the time, so
            // the formatter is set to UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            result.append(sdf.format(hObj.getTimeStamp()));
            result.append(SLHelper.closeTag("timestamp"));
            result.append(SLHelper.openTag("renderID"));
            // Only the first of a record's render IDs is written.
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

}
