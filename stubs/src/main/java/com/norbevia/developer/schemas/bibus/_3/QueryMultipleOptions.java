// Stand-in for the BI bus SDK bean QueryMultipleOptions: options of a cached multiple query.
package com.norbevia.developer.schemas.bibus._3;

public class QueryMultipleOptions implements java.io.Serializable {
    public QueryMultipleOptions() { }
}
