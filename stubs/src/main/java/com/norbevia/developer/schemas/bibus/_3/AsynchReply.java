// Stand-in for the BI bus SDK bean AsynchReply: the reply of an asynchronous service call.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchReply implements java.io.Serializable {
    private AsynchDetail[] details;
    private AsynchRequest primaryRequest;
    private AsynchSecondaryRequest[] secondaryRequests;
    private AsynchReplyStatusEnum status;

    public AsynchReply() { }

    public AsynchDetail[] getDetails() { return details; }
    public void setDetails(AsynchDetail[] details) { this.details = details; }

    public AsynchRequest getPrimaryRequest() { return primaryRequest; }
    public void setPrimaryRequest(AsynchRequest primaryRequest) { this.primaryRequest = primaryRequest; }

    public AsynchSecondaryRequest[] getSecondaryRequests() { return secondaryRequests; }
    public void setSecondaryRequests(AsynchSecondaryRequest[] secondaryRequests) { this.secondaryRequests = secondaryRequests; }

    public AsynchReplyStatusEnum getStatus() { return status; }
    public void setStatus(AsynchReplyStatusEnum status) { this.status = status; }
}
