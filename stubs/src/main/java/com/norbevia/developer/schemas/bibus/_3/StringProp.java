// Stand-in for the BI bus SDK bean StringProp: a string-valued object property.
package com.norbevia.developer.schemas.bibus._3;

public class StringProp implements java.io.Serializable {
    private String value;

    public StringProp() { }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
