// Stand-in for the BI bus SDK bean AsynchDetail: the base of the details of an asynchronous reply.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetail implements java.io.Serializable {
    public AsynchDetail() { }
}
