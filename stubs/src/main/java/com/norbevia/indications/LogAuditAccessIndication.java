// Stand-in for the BI server's audit (access) log record: one bean per audited action.
package com.norbevia.indications;

public class LogAuditAccessIndication implements ILogAuditAccessIndication {
    private final String component;
    private final int version;
    private int level;
    private String objectType;
    private String sessionID;
    private String requestID;
    private String operation;
    private String objectPath;
    private String status;
    private String errorMessage;
    private int port;
    private String logData;

    /** component is the emitting component (e.g. MOB), version the record layout version. */
    public LogAuditAccessIndication(String component, int version) {
        this.component = component;
        this.version = version;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }

    /** The record as one log line's fields. */
    @Override
    public String toString() {
        return "component=" + component + " version=" + version + " level=" + level + " objectType=" + objectType
                + " sessionID=" + sessionID + " requestID=" + requestID + " operation=" + operation
                + " objectPath=" + objectPath + " status=" + status + " port=" + port
                + (errorMessage != null ? " errorMessage=" + errorMessage : "")
                + (logData != null ? " logData=" + logData : "");
    }
}
