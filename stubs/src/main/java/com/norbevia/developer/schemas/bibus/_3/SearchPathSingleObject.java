// Stand-in for the BI bus SDK simple type SearchPathSingleObject: a search path naming one content store object.
package com.norbevia.developer.schemas.bibus._3;

public class SearchPathSingleObject implements java.io.Serializable {
    private String _value;

    public SearchPathSingleObject() { }
    public SearchPathSingleObject(String _value) { this._value = _value; }

    public String get_value() { return _value; }
    public void set_value(String _value) { this._value = _value; }
}
