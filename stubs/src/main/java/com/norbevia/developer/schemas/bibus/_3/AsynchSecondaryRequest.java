// Stand-in for the BI bus SDK bean AsynchSecondaryRequest: a follow-up request that an asynchronous reply offers (getOutput, nextPage...).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchSecondaryRequest implements java.io.Serializable {
    private String name;

    public AsynchSecondaryRequest() { }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
