// Stand-in for the BI bus SDK bean MapFeatureInfo: a map feature description of the report service.
package com.norbevia.developer.schemas.bibus._3;

public class MapFeatureInfo implements java.io.Serializable {
    public MapFeatureInfo() { }
}
