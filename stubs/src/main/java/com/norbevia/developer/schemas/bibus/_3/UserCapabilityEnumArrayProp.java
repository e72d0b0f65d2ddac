// Stand-in for the BI bus SDK bean UserCapabilityEnumArrayProp: an object property holding user capabilities.
package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityEnumArrayProp implements java.io.Serializable {
    private UserCapabilityEnum[] value;

    public UserCapabilityEnumArrayProp() { }

    public UserCapabilityEnum[] getValue() { return value; }
    public void setValue(UserCapabilityEnum[] value) { this.value = value; }
}
