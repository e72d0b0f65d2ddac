// Stand-in for the BI bus SDK bean CopyOptions: options of a content store copy.
package com.norbevia.developer.schemas.bibus._3;

public class CopyOptions implements java.io.Serializable {
    public CopyOptions() { }
}
