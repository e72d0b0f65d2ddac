// Stand-in for the BI server's report-data client library (CCS) exception: a failed request, with the server's trace when it sent one.
package com.norbevia.ccs.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.dom4j.DocumentException;

public class CCSGeneralException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String sourceTrace;
    private final int status;

    /** A request the client library could not read; status is the HTTP status it stands for. */
    public CCSGeneralException(String message, DocumentException cause, int status) {
        super(message, cause);
        this.status = status;
        StringWriter trace = new StringWriter();
        if (cause != null) {
            cause.printStackTrace(new PrintWriter(trace));
        }
        this.sourceTrace = trace.toString();
    }

    /** A failure the report data service reported; sourceTrace is its error reply. */
    public CCSGeneralException(String message, String sourceTrace, int status) {
        super(message);
        this.status = status;
        this.sourceTrace = sourceTrace;
    }

    /** The trace of the failure as the server (or this library) gave it; empty when there is none. */
    public String getSourceTrace() {
        return sourceTrace;
    }

    /** The HTTP status of the failure. */
    public int getStatus() {
        return status;
    }
}
