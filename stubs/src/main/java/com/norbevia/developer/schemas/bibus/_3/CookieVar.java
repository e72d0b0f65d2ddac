// Stand-in for the BI bus SDK bean CookieVar: a cookie in the bus header.
package com.norbevia.developer.schemas.bibus._3;

public class CookieVar implements java.io.Serializable {
    private String name;
    private String value;

    public CookieVar() { }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
