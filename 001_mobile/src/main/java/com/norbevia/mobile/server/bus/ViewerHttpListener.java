/*
 * Records the HTTP status reported for a viewer request: httpStatus and setHttpStatus both
 * overwrite the stored code, headers are ignored, and an exception is logged at level 2 and
 * recorded as status -1.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.IHTTPListener;
import com.norbevia.mobile.vm.VM;

public class ViewerHttpListener implements IHTTPListener {
    private static final Class CLASS = ViewerHttpListener.class;

    public static final String VIEWER_STATUS_COMPLETE = "complete";

    public static final int VIEWER_HTTP_STATUS_OK = 200;
    public static final int VIEWER_HTTP_STATUS_EXCEPTION = -1;

    int httpStatus;
    String viewerStatus;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int httpStatus(int status) {
        this.httpStatus = status;
        // Always returns 0 after storing the status.
        return 0;
    }


    public void onHeader(String name, String res) {
    }

    public void onException(Exception e) {
        VM.log(CLASS, 2, e);
        httpStatus = ViewerHttpListener.VIEWER_HTTP_STATUS_EXCEPTION;
    }
}
