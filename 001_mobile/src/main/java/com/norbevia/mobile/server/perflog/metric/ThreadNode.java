/*
 * Holds one thread's name, the root CallNode of its call tree, and its start and end timestamps as
 * strings; ServerNode orders these nodes by start timestamp.
 */
package com.norbevia.mobile.server.perflog.metric;

public class ThreadNode {

    private String thread;
    private CallNode callRoot;
    private String startTimestamp;
    private String endTimestamp;

    public ThreadNode(final String thread) {
        this.thread = thread;
    }

    public String getThread() {
        return thread;
    }

    public CallNode getCallRoot() {
        return callRoot;
    }

    public void setCallRoot(final CallNode callRoot) {
        this.callRoot = callRoot;
    }

    public void setStartTimestamp(final String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(final String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    /**
     * Returns "start - end" only when both timestamps are set; if either is missing it returns an
     * empty string rather than a partial range.
     */
    public String getStartEndTimestamp() {
        if ((startTimestamp != null) && (endTimestamp != null)) {
            return startTimestamp + " - " + endTimestamp;
        }

        return "";
    }
}
