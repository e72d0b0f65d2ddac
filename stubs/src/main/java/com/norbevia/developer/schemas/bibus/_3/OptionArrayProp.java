// Stand-in for the BI bus SDK bean OptionArrayProp: an object property holding options.
package com.norbevia.developer.schemas.bibus._3;

public class OptionArrayProp implements java.io.Serializable {
    private Option[] value;

    public OptionArrayProp() { }

    public Option[] getValue() { return value; }
    public void setValue(Option[] value) { this.value = value; }
}
