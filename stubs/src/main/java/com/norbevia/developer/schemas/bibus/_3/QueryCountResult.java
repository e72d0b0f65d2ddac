// Stand-in for the BI bus SDK bean QueryCountResult: result of a content store query count.
package com.norbevia.developer.schemas.bibus._3;

public class QueryCountResult implements java.io.Serializable {
    public QueryCountResult() { }
}
