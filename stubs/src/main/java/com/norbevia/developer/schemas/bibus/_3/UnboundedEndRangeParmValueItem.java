// Stand-in for the BI bus SDK bean UnboundedEndRangeParmValueItem: a range parameter value with no upper bound.
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedEndRangeParmValueItem extends ParmValueItem {
    private SimpleParmValueItem start;

    public UnboundedEndRangeParmValueItem() { }

    public SimpleParmValueItem getStart() { return start; }
    public void setStart(SimpleParmValueItem start) { this.start = start; }
}
