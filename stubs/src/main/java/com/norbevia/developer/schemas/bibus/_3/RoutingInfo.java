// Stand-in for the BI bus SDK bean RoutingInfo: the routing part of the bus header.
package com.norbevia.developer.schemas.bibus._3;

public class RoutingInfo implements java.io.Serializable {
    private String routingServerGroup;

    public RoutingInfo() { }

    public String getRoutingServerGroup() { return routingServerGroup; }
    public void setRoutingServerGroup(String routingServerGroup) { this.routingServerGroup = routingServerGroup; }
}
