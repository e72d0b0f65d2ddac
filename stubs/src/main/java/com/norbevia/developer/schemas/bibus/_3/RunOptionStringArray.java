// Stand-in for the BI bus SDK bean RunOptionStringArray: a string-list report run option.
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionStringArray extends RunOption {
    private String[] value;

    public RunOptionStringArray() { }

    public String[] getValue() { return value; }
    public void setValue(String[] value) { this.value = value; }
}
