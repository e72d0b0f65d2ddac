/*
 * Holds one report's server, name and type with integer counters, readable within this package.
 */
package com.norbevia.mobile.server.perflog.metric;

class ReportStat 
{	
	String server;
	String name;
	String type;
	int c8Service;
	int mobDB;
	int other;
	int total;
	int performReportRun;
	int processReportRun;
	int compileReportOutput;
	int storeExtraResourceForReport;
}
