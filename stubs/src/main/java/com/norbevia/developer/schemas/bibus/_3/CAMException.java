// Stand-in for the BI bus SDK bean CAMException: the security error that the bus header reports.
package com.norbevia.developer.schemas.bibus._3;

public class CAMException implements java.io.Serializable {
    private String errorCodeString;

    public CAMException() { }

    public String getErrorCodeString() { return errorCodeString; }
    public void setErrorCodeString(String errorCodeString) { this.errorCodeString = errorCodeString; }
}
