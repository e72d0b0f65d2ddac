// Stand-in for the BI bus SDK bean DateTimeProp: a date/time object property.
package com.norbevia.developer.schemas.bibus._3;

public class DateTimeProp implements java.io.Serializable {
    private java.util.Calendar value;

    public DateTimeProp() { }

    public java.util.Calendar getValue() { return value; }
    public void setValue(java.util.Calendar value) { this.value = value; }
}
