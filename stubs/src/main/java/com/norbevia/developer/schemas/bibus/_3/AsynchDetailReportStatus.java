// Stand-in for the BI bus SDK bean AsynchDetailReportStatus: the report status detail of an asynchronous reply.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportStatus extends AsynchDetail {
    private AsynchDetailReportStatusEnum status;

    public AsynchDetailReportStatus() { }

    public AsynchDetailReportStatusEnum getStatus() { return status; }
    public void setStatus(AsynchDetailReportStatusEnum status) { this.status = status; }
}
