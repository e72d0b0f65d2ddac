// Stand-in for the BI bus SDK bean MoveOptions: options of a content store move.
package com.norbevia.developer.schemas.bibus._3;

public class MoveOptions implements java.io.Serializable {
    public MoveOptions() { }
}
