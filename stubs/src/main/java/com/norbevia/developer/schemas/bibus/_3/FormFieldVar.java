// Stand-in for the BI bus SDK bean FormFieldVar: a form field in the bus header.
package com.norbevia.developer.schemas.bibus._3;

public class FormFieldVar implements java.io.Serializable {
    private String name;
    private String value;
    private FormatEnum format;

    public FormFieldVar() { }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public FormatEnum getFormat() { return format; }
    public void setFormat(FormatEnum format) { this.format = format; }
}
