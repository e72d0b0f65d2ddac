// Stand-in for the BI bus SDK bean QueryRequest: one request of a multiple query.
package com.norbevia.developer.schemas.bibus._3;

public class QueryRequest implements java.io.Serializable {
    public QueryRequest() { }
}
