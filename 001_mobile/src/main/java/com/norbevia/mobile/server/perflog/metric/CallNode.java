/*
 * Builds a call tree in which each node records one class and method with its total time, call
 * count, min and max. Nodes are equal by class and method only. So setParent merges a leaf into a
 * matching sibling instead of adding a duplicate, and getAllCalls flattens the subtree into fresh
 * copies merged the same way. Indent text comes from the depth in the parent chain and is cached
 * on first use.
 */
package com.norbevia.mobile.server.perflog.metric;

import java.util.ArrayList;
import java.util.List;

public class CallNode implements IPerfMetricConstants
{
    private CallNode parent;

    private List<CallNode> children = new ArrayList<CallNode>();

    private String className;

    private String method;

    private String description;

    private String startTimestamp;

    private String endTimestamp;

    private int time;

    private int minTime;

    private int maxTime;

    /**
     * Starts at one; merging adds the merged node's count, and setTime resets min and max only
     * while the count is still one.
     */
    private int numCalls = 1;

    /**
     * Cached by getIndent and built once from the parent chain as it stands at that moment.
     */
    private String indent;

    public CallNode(String className, String method, String description)
    {
        this.className = className;
        this.method = method;
        this.description = description;
    }

    /**
     * Uses the same two fields as equals, so the list contains and indexOf calls here match on
     * class and method alone.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((method == null) ? 0 : method.hashCode());
        result = prime * result + ((className == null) ? 0 : className.hashCode());

        return result;
    }

    public boolean equals(Object obj)
    {
        CallNode other = (CallNode) obj;
        return other != null && className.equals(other.className) && method.equals(other.method);
    }

    public String getStartTimestamp()
    {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp)
    {
        this.startTimestamp = startTimestamp;
    }

    public String getEndTimestamp()
    {
        return endTimestamp;
    }

    public void setEndTimestamp(String endTimestamp)
    {
        this.endTimestamp = endTimestamp;
    }

    public String getStartEndTimestamp()
    {
        return startTimestamp == null || endTimestamp == null ? "" : startTimestamp + " - " + endTimestamp;
    }

    public int getMinTime()
    {
        return minTime;
    }

    public int getMaxTime()
    {
        return maxTime;
    }

    public int getNumCalls()
    {
        return numCalls;
    }

    public CallNode getParent()
    {
        return parent;
    }

    public List<CallNode> getChildren()
    {
        return children;
    }

    /**
     * Returns a flat list of every descendant, excluding this node, in depth-first order. Repeats
     * of the same class and method are merged into the first copy, e.g. two A children timed 10
     * and 30 yield one A with time 40, two calls, min 10 and max 30.
     */
    public List<CallNode> getAllCalls()
    {
        List<CallNode> nodes = new ArrayList<CallNode>();

        appendNodes(this, nodes);

        return nodes;
    }

    private void appendNodes(CallNode parent, List<CallNode> nodes)
    {
        CallNode newNode;
        CallNode existing;
        for (CallNode child : parent.children)
        {
            // Copies are made so that merging never alters the nodes of the live tree.
            newNode = new CallNode(child.className, child.method, child.getDescription());
            newNode.time = child.time;
            newNode.minTime = child.minTime;
            newNode.maxTime = child.maxTime;
            newNode.numCalls = child.numCalls;

            if (nodes.contains(newNode))
            {
                existing = nodes.get(nodes.indexOf(newNode));
                mergeNodeToExisting(newNode, existing);
            }
            else
            {
                nodes.add(newNode);
            }

            appendNodes(child, nodes);
        }
    }

    public String getClassName()
    {
        return className;
    }

    public String getMethod()
    {
        return method;
    }

    public String getDescription()
    {
        return description;
    }

    public int getTime()
    {
        return time;
    }

    public void setParent(CallNode parent)
    {
        // A node with children is always attached so its subtree is kept; a leaf is merged into an
        // equal sibling when one exists, and in that case it is not linked to the parent.
        if (hasChildren() || !parent.contains(this))
        {
            this.parent = parent;
            this.parent.addChild(this);
        }
        else
        {
            CallNode existing = parent.children.get(parent.children.indexOf(this));
            mergeNodeToExisting(this, existing);
        }
    }

    private void mergeNodeToExisting(CallNode newNode, CallNode existing)
    {
        existing.time += newNode.time;
        // Uses newNode's own min and max, so a merged node that already holds several calls
        // keeps its extremes.
        existing.minTime = Math.min(existing.minTime, newNode.minTime);
        existing.maxTime = Math.max(existing.maxTime, newNode.maxTime);
        // The merged node's end timestamp replaces the existing one, so the last merged call sets
        // the end.
        existing.setEndTimestamp(newNode.getEndTimestamp());
        // Adds every call that newNode holds.
        existing.numCalls += newNode.numCalls;
    }

    public void addChild(CallNode child)
    {
        children.add(child);
    }

    public void setTime(int time)
    {
        this.time = time;
        // After a merge the count exceeds one, so min and max keep their merged values.
        if (numCalls == 1)
        {
            maxTime = time;
            minTime = time;
        }
    }

    public boolean isRoot()
    {
        return parent == null;
    }

    public int getNumDirectCalls()
    {
        return children.size();
    }

    public int getNumAllCalls()
    {
        return children.size();
    }

    /**
     * Adds one XML_INDENT per ancestor, e.g. a node two levels below the root gets six spaces.
     */
    public String getIndent()
    {
        if (indent == null)
        {
            StringBuffer sb = new StringBuffer();
            appendIndent(this, sb);
            indent = sb.toString();
        }
        return indent;
    }

    private void appendIndent(CallNode node, StringBuffer sb)
    {
        CallNode parent = node.getParent();
        if (parent != null)
        {
            sb.append(XML_INDENT);
            appendIndent(parent, sb);
        }
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    private boolean contains(CallNode node)
    {
        return children.contains(node);
    }
    
    /**
     * The math is integer until the last step: time 100 over 3 calls gives 10000 / 3 = 3333, then
     * 33.33.
     */
    public double getAvgTime()
    {
        // average truncated to two decimal places
        return (time * 100 / numCalls) / 100.0;
    }
}
