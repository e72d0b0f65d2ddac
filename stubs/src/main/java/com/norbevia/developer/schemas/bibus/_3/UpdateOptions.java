// Stand-in for the BI bus SDK bean UpdateOptions: options of a content store update.
package com.norbevia.developer.schemas.bibus._3;

public class UpdateOptions implements java.io.Serializable {
    public UpdateOptions() { }
}
