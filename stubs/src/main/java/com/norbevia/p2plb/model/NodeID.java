// Stand-in for the BI server's load-balancing node identity (p2plb NodeID): this process is the one dispatcher node.
package com.norbevia.p2plb.model;

import java.util.UUID;

public class NodeID {
    private static final NodeID SELF = new NodeID(UUID.randomUUID().toString());

    private final String guid;

    private NodeID(String guid) {
        this.guid = guid;
    }

    /** The node of this process; its GUID stays the same for the life of the process. */
    public static NodeID getSelf() {
        return SELF;
    }

    public String getGuid() {
        return guid;
    }

    /** The node's path in the dispatcher topology, used as a request's routing context. */
    public String getPath() {
        return "/" + guid;
    }
}
