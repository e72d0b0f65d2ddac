// Stand-in for the BI server's node-to-GUID mapper (p2plb): finds the node that hosts a service.
package com.norbevia.p2plb.model;

public class NodeIdGuidMapper {

    /** The stand-in BI server hosts its Content Manager in the dispatcher process itself. */
    public static NodeID getContentManagerNID() {
        return NodeID.getSelf();
    }
}
