// Stand-in for the BI bus SDK bean MapInfo: a map description of the report service.
package com.norbevia.developer.schemas.bibus._3;

public class MapInfo implements java.io.Serializable {
    public MapInfo() { }
}
