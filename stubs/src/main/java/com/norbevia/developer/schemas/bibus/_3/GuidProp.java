// Stand-in for the BI bus SDK bean GuidProp: an object property holding a store id.
package com.norbevia.developer.schemas.bibus._3;

public class GuidProp implements java.io.Serializable {
    private Guid value;

    public GuidProp() { }

    public Guid getValue() { return value; }
    public void setValue(Guid value) { this.value = value; }
}
