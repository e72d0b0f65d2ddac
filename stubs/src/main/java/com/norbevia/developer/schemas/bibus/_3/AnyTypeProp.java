// Stand-in for the BI bus SDK bean AnyTypeProp: a property holding a free-form (XML text) value.
package com.norbevia.developer.schemas.bibus._3;

public class AnyTypeProp implements java.io.Serializable {
    private String value;

    public AnyTypeProp() { }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
