// Stand-in for the BI bus SDK bean Option: the base of every service option.
package com.norbevia.developer.schemas.bibus._3;

public class Option implements java.io.Serializable {
    public Option() { }
}
