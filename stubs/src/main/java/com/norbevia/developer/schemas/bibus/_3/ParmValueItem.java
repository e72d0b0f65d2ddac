// Stand-in for the BI bus SDK bean ParmValueItem: the base of the items of a parameter value.
package com.norbevia.developer.schemas.bibus._3;

public class ParmValueItem implements java.io.Serializable {
    private boolean inclusive;

    public ParmValueItem() { }

    public boolean isInclusive() { return inclusive; }
    public void setInclusive(boolean inclusive) { this.inclusive = inclusive; }
}
