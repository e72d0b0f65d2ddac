// Stand-in for the BI bus SDK bean Sort: a sort key of a content store query.
package com.norbevia.developer.schemas.bibus._3;

public class Sort implements java.io.Serializable {
    private PropEnum propName;
    private OrderEnum order;

    public Sort() { }

    public PropEnum getPropName() { return propName; }
    public void setPropName(PropEnum propName) { this.propName = propName; }

    public OrderEnum getOrder() { return order; }
    public void setOrder(OrderEnum order) { this.order = order; }
}
