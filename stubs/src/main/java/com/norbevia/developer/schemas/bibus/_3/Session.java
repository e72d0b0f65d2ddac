// Stand-in for the BI bus SDK bean Session: the content store object of the current user session.
package com.norbevia.developer.schemas.bibus._3;

public class Session extends BaseClass {
    private UserCapabilityEnumArrayProp userCapabilities;

    public Session() { }

    public UserCapabilityEnumArrayProp getUserCapabilities() { return userCapabilities; }
    public void setUserCapabilities(UserCapabilityEnumArrayProp userCapabilities) { this.userCapabilities = userCapabilities; }
}
