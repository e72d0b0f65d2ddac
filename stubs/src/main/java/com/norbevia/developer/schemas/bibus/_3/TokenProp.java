// Stand-in for the BI bus SDK bean TokenProp: a token-valued object property (names).
package com.norbevia.developer.schemas.bibus._3;

public class TokenProp implements java.io.Serializable {
    private String value;

    public TokenProp() { }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
