// Stand-in for the BI bus SDK bean QueryOptions: options of a content store query.
package com.norbevia.developer.schemas.bibus._3;

public class QueryOptions implements java.io.Serializable {
    public QueryOptions() { }
}
