// Stand-in for the dispatcher SDK interface com.norbevia.pogo.reportservice.ReportServerRequestInformation: an interactive report request as the report monitor sees it.
package com.norbevia.pogo.reportservice;

public interface ReportServerRequestInformation
{
    String getRequestID();

    int getProcessID();
}
