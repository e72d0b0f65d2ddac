/*
 * Declares turning drill-context data into a JSON array; may throw any exception.
 */
package com.norbevia.mobile.server.bbl;

import com.ibm.json.java.JSONArray;

public interface IBBLActiveReportDrillContextParser
{
    public JSONArray parse(IBBLData drillContext) throws Exception;
}
