// Stand-in for the BI bus SDK bean QueryMultipleResult: result of a cached multiple query.
package com.norbevia.developer.schemas.bibus._3;

public class QueryMultipleResult implements java.io.Serializable {
    public QueryMultipleResult() { }
}
