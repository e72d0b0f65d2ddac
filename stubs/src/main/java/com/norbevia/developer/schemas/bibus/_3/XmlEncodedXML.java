// Stand-in for the BI bus SDK simple type XmlEncodedXML: a string holding XML-encoded XML.
package com.norbevia.developer.schemas.bibus._3;

public class XmlEncodedXML implements java.io.Serializable {
    private String _value;

    public XmlEncodedXML() { }
    public XmlEncodedXML(String _value) { this._value = _value; }

    public String get_value() { return _value; }
    public void set_value(String _value) { this._value = _value; }
}
