// Stand-in for the BI bus SDK bean RunOptionString: a string report run option.
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionString extends RunOption {
    private String value;

    public RunOptionString() { }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
