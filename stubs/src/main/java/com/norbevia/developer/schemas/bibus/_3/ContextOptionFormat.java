// Stand-in for the BI bus SDK bean ContextOptionFormat: the format option of a context request.
package com.norbevia.developer.schemas.bibus._3;

public class ContextOptionFormat extends Option {
    private ContextOptionEnum name;
    private ContextFormatEnum value;

    public ContextOptionFormat() { }

    public ContextOptionEnum getName() { return name; }
    public void setName(ContextOptionEnum name) { this.name = name; }

    public ContextFormatEnum getValue() { return value; }
    public void setValue(ContextFormatEnum value) { this.value = value; }
}
