// Stand-in for the BI bus SDK bean DeleteOptions: options of a content store delete.
package com.norbevia.developer.schemas.bibus._3;

public class DeleteOptions implements java.io.Serializable {
    public DeleteOptions() { }
}
