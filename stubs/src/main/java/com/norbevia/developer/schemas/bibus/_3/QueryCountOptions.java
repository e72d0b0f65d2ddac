// Stand-in for the BI bus SDK bean QueryCountOptions: options of a content store query count.
package com.norbevia.developer.schemas.bibus._3;

public class QueryCountOptions implements java.io.Serializable {
    public QueryCountOptions() { }
}
