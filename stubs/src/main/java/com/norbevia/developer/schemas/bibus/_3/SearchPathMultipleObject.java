// Stand-in for the BI bus SDK simple type SearchPathMultipleObject: a search path that may match several content store objects.
package com.norbevia.developer.schemas.bibus._3;

public class SearchPathMultipleObject implements java.io.Serializable {
    private String _value;

    public SearchPathMultipleObject() { }
    public SearchPathMultipleObject(String _value) { this._value = _value; }

    public String get_value() { return _value; }
    public void set_value(String _value) { this._value = _value; }
}
