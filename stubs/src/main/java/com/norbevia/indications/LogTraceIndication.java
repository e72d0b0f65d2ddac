// Stand-in for the BI server's trace log record: one bean per trace message.
package com.norbevia.indications;

public class LogTraceIndication {
    private final String component;
    private final int version;
    private int level;
    private String message;
    private String object;
    private byte action;
    private String requester;

    /** component is the emitting component (e.g. MOB), version the record layout version. */
    public LogTraceIndication(String component, int version) {
        this.component = component;
        this.version = version;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    /** The record as one log line's fields. */
    @Override
    public String toString() {
        return "component=" + component + " version=" + version + " level=" + level + " requester=" + requester
                + " action=" + action + " object=" + object + " message=" + message;
    }
}
