// Stand-in for the BI bus SDK bean RunOptionAnyURI: a URI report run option.
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionAnyURI extends RunOption {
    private String value;

    public RunOptionAnyURI() { }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
