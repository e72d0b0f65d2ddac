// Stand-in for the BI bus SDK simple type Guid: a content store id.
package com.norbevia.developer.schemas.bibus._3;

public class Guid implements java.io.Serializable {
    private String _value;

    public Guid() { }
    public Guid(String _value) { this._value = _value; }

    public String get_value() { return _value; }
    public void set_value(String _value) { this._value = _value; }
}
