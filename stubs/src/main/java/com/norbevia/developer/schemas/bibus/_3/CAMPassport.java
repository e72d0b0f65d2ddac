// Stand-in for the BI bus SDK bean CAMPassport: the user passport in the bus header.
package com.norbevia.developer.schemas.bibus._3;

public class CAMPassport implements java.io.Serializable {
    private String id;

    public CAMPassport() { }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
