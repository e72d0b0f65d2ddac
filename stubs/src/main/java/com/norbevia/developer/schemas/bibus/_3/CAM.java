// Stand-in for the BI bus SDK bean CAM: the security part of the bus header.
package com.norbevia.developer.schemas.bibus._3;

public class CAM implements java.io.Serializable {
    private CAMPassport campassport;
    private CAMException exception;

    public CAM() { }

    public CAMPassport getCAMPassport() { return campassport; }
    public void setCAMPassport(CAMPassport campassport) { this.campassport = campassport; }

    public CAMException getException() { return exception; }
    public void setException(CAMException exception) { this.exception = exception; }
}
