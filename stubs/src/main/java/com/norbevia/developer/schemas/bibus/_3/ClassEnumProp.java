// Stand-in for the BI bus SDK bean ClassEnumProp: the object class property.
package com.norbevia.developer.schemas.bibus._3;

public class ClassEnumProp implements java.io.Serializable {
    private ClassEnum value;

    public ClassEnumProp() { }

    public ClassEnum getValue() { return value; }
    public void setValue(ClassEnum value) { this.value = value; }
}
