// Stand-in for a fault of the BI server's services: an error code and message, and whether the security layer (CAM) raised it.
package com.norbevia.biserver;

final class CMFault extends Exception {
    private static final long serialVersionUID = 1L;

    final String errorCode;
    /** A CAM (sign-on) error: reported in the reply's CAM header as well as the fault. */
    final boolean cam;

    CMFault(String errorCode, String message, boolean cam) {
        super(message);
        this.errorCode = errorCode;
        this.cam = cam;
    }

    static CMFault passport() {
        return new CMFault("camAuthUnrecoverable", "CAM-AAA-0101 The passport is unknown or has expired; sign on again.", true);
    }

    static CMFault logon() {
        return new CMFault("camAuthUserRecoverable", "CAM-AAA-0055 The user name or password is not valid.", true);
    }

    static CMFault noObject(String path) {
        return new CMFault("cmNoObject", "CM-REQ-4012 No object matches the search path: " + path, false);
    }

    static CMFault denied(String path) {
        return new CMFault("cmAccessDenied", "CM-REQ-4020 The caller may not change the object: " + path, false);
    }

    static CMFault badRequest(String message) {
        return new CMFault("cmBadRequest", "CM-REQ-4010 " + message, false);
    }
}
