// Stand-in for the BI bus SDK bean NmtokenArrayProp: an object property holding a list of tokens (permissions).
package com.norbevia.developer.schemas.bibus._3;

public class NmtokenArrayProp implements java.io.Serializable {
    private String[] value;

    public NmtokenArrayProp() { }

    public String[] getValue() { return value; }
    public void setValue(String[] value) { this.value = value; }
}
