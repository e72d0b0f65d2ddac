// Stand-in for the BI bus SDK bean QueryReply: one reply of a multiple query.
package com.norbevia.developer.schemas.bibus._3;

public class QueryReply implements java.io.Serializable {
    public QueryReply() { }
}
