// Stand-in for the BI bus SDK bean AsynchOptionInt: an integer option of an asynchronous call.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionInt extends Option {
    private AsynchOptionEnum name;
    private int value;

    public AsynchOptionInt() { }

    public AsynchOptionEnum getName() { return name; }
    public void setName(AsynchOptionEnum name) { this.name = name; }

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
