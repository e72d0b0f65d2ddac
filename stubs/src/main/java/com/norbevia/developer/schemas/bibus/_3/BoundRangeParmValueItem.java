// Stand-in for the BI bus SDK bean BoundRangeParmValueItem: a bounded range parameter value.
package com.norbevia.developer.schemas.bibus._3;

public class BoundRangeParmValueItem extends ParmValueItem {
    private SimpleParmValueItem start;
    private SimpleParmValueItem end;

    public BoundRangeParmValueItem() { }

    public SimpleParmValueItem getStart() { return start; }
    public void setStart(SimpleParmValueItem start) { this.start = start; }

    public SimpleParmValueItem getEnd() { return end; }
    public void setEnd(SimpleParmValueItem end) { this.end = end; }
}
