// Stand-in for the BI bus SDK bean DrillPath: a drill-through path definition.
package com.norbevia.developer.schemas.bibus._3;

public class DrillPath implements java.io.Serializable {
    public DrillPath() { }
}
