// Stand-in for the BI bus SDK bean ContextOptionStringArray: a string-list option of a context request.
package com.norbevia.developer.schemas.bibus._3;

public class ContextOptionStringArray extends Option {
    private ContextOptionEnum name;
    private String[] value;

    public ContextOptionStringArray() { }

    public ContextOptionEnum getName() { return name; }
    public void setName(ContextOptionEnum name) { this.name = name; }

    public String[] getValue() { return value; }
    public void setValue(String[] value) { this.value = value; }
}
