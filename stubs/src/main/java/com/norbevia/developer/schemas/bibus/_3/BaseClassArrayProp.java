// Stand-in for the BI bus SDK bean BaseClassArrayProp: an object property referring to other content store objects.
package com.norbevia.developer.schemas.bibus._3;

public class BaseClassArrayProp implements java.io.Serializable {
    private BaseClass[] value;

    public BaseClassArrayProp() { }

    public BaseClass[] getValue() { return value; }
    public void setValue(BaseClass[] value) { this.value = value; }
}
