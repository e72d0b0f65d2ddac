/*
 * Package-private holder for collected report statistics and the longest server and name lengths,
 * the kind of values ReportStatLineCreator takes to size its columns.
 */
package com.norbevia.mobile.server.perflog.metric;

import java.util.ArrayList;
import java.util.List;

class Stats {

    int reportMaxServerLen = 0;
    int reportMaxNameLen = 0;

    List<ReportStat> reportStats = new ArrayList<ReportStat>();
}
