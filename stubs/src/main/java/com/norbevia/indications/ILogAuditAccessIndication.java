// Stand-in for the BI server's logging-indications interface of an audit (access) record.
package com.norbevia.indications;

public interface ILogAuditAccessIndication {
    void setLevel(int level);

    void setObjectType(String objectType);

    void setSessionID(String sessionID);

    void setRequestID(String requestID);

    void setOperation(String operation);

    void setObjectPath(String objectPath);

    void setStatus(String status);

    void setErrorMessage(String errorMessage);

    void setPort(int port);

    void setLogData(String logData);
}
