/*
 * Collects the ThreadNode entries recorded for one server without adding the same node twice, and
 * returns them ordered by start timestamp.
 */
package com.norbevia.mobile.server.perflog.metric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerNode {

    private String server;
    private List<ThreadNode> threadNodes = new ArrayList<ThreadNode>();

    public ServerNode(final String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    /**
     * Sorts the stored list in place on every call and returns that same list rather than a copy,
     * so callers see, and can change, the internal list. Timestamps are compared as plain strings.
     */
    public List<ThreadNode> getThreadNodes() {
        Collections.sort(threadNodes, new Comparator<ThreadNode>() {
            @Override
            public int compare(final ThreadNode o1, final ThreadNode o2) {
                return o1.getStartTimestamp().compareTo(o2.getStartTimestamp());
            }
        });

        return threadNodes;
    }

    /**
     * ThreadNode does not override equals, so contains only rejects the same instance being added
     * a second time.
     */
    public void addThreadNode(final ThreadNode threadNode) {
        if (!threadNodes.contains(threadNode)) {
            threadNodes.add(threadNode);
        }
    }
}
