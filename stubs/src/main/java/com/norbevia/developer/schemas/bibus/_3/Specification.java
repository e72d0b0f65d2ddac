// Stand-in for the BI bus SDK bean Specification: a specification text (report spec, search query).
package com.norbevia.developer.schemas.bibus._3;

public class Specification implements java.io.Serializable {
    private String value;

    public Specification() { }

    public Specification(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
