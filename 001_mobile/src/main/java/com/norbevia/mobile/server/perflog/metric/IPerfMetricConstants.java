package com.norbevia.mobile.server.perflog.metric;

/**
 * Status markers that a log line must carry, plus the indent unit repeated once per nesting level.
 */
public interface IPerfMetricConstants
{
    public static final String STATUS_START = "START";

    public static final String STATUS_FINISH = "FINISH";
    
    public static final String XML_INDENT = "   ";
}
