// Stand-in for the BI bus SDK bean BiBusHeader: the SOAP header of every BI bus call.
package com.norbevia.developer.schemas.bibus._3;

public class BiBusHeader implements java.io.Serializable {
    private CAM cam;
    private HdrSession hdrSession;
    private RoutingInfo routing;
    private UserPreferenceVar[] userPreferenceVars;

    public BiBusHeader() { }

    public CAM getCAM() { return cam; }
    public void setCAM(CAM cam) { this.cam = cam; }

    public HdrSession getHdrSession() { return hdrSession; }
    public void setHdrSession(HdrSession hdrSession) { this.hdrSession = hdrSession; }

    public RoutingInfo getRouting() { return routing; }
    public void setRouting(RoutingInfo routing) { this.routing = routing; }

    public UserPreferenceVar[] getUserPreferenceVars() { return userPreferenceVars; }
    public void setUserPreferenceVars(UserPreferenceVar[] userPreferenceVars) { this.userPreferenceVars = userPreferenceVars; }
}
