// Stand-in for the BI bus SDK bean UnboundedStartRangeParmValueItem: a range parameter value with no lower bound.
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedStartRangeParmValueItem extends ParmValueItem {
    private SimpleParmValueItem end;

    public UnboundedStartRangeParmValueItem() { }

    public SimpleParmValueItem getEnd() { return end; }
    public void setEnd(SimpleParmValueItem end) { this.end = end; }
}
