// Stand-in for the dispatcher SDK class com.norbevia.pogo.monitoring.jmx.report.InteractiveReportCancellation: the command that cancels one interactive report request; the service says how.
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.bibus.CommandExecutionException;

public abstract class InteractiveReportCancellation
{
    private final String passportID;
    private final String reportID;
    private final int processID;

    public InteractiveReportCancellation(String passportID, String reportID, int processID)
    {
        this.passportID = passportID;
        this.reportID = reportID;
        this.processID = processID;
    }

    public String getPassportID()
    {
        return passportID;
    }

    public String getReportID()
    {
        return reportID;
    }

    public int getProcessID()
    {
        return processID;
    }

    public abstract void execute() throws CommandExecutionException;
}
