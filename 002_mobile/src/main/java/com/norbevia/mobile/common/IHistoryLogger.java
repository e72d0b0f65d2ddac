/*
 * Declares integer activity codes 1 to 7 and two logActivity overloads for recording activity
 * against report ids: one takes arrays of ids with a type and a time string, the other a single
 * report id, content id, type and start time.
 */
package com.norbevia.mobile.common;

public interface IHistoryLogger
{
    public static final int LOG_ON = 1;
    public static final int RUN_REPORT_START = 2;
    public static final int RUN_REPORT_FINISH = 3;
    public static final int DOWNLOAD_REPORT = 4;
    public static final int SCHEDULED_REPORT_START = 5;
    public static final int SCHEDULED_REPORT_FINISH = 6;
    public static final int VIEW_REPORT  = 7;

    public void logActivity(int[] noDs, int gwType, int[] reportId, String time);
    public void logActivity(int reportId, int contentID, int type, String startTime);
}
