// Stand-in for the BI bus SDK bean ParameterValue: a named report parameter value.
package com.norbevia.developer.schemas.bibus._3;

public class ParameterValue implements java.io.Serializable {
    private String name;
    private ParmValueItem[] value;

    public ParameterValue() { }

    public ParameterValue(String name, ParmValueItem[] value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ParmValueItem[] getValue() { return value; }
    public void setValue(ParmValueItem[] value) { this.value = value; }
}
