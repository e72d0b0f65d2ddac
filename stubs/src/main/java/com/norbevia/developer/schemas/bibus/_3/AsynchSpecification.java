// Stand-in for the BI bus SDK bean AsynchSpecification: the specification handed to a runSpecification call.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchSpecification implements java.io.Serializable {
    private Specification value;

    public AsynchSpecification() { }

    public Specification getValue() { return value; }
    public void setValue(Specification value) { this.value = value; }
}
