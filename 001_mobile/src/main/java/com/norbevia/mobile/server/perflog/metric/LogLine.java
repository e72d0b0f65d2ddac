/*
 * Holds one parsed performance log entry; every field is set once in the constructor and only read
 * afterwards.
 */
package com.norbevia.mobile.server.perflog.metric;

public class LogLine
{
    private String server;

    private String thread;

    private String timestamp;

    private String logger;

    private String className;

    private String status;

    /**
     * Elapsed time, parsed as an integer from the log's time column.
     */
    private int time;

    private String description;
    
    private String method;

    public LogLine(String server, String thread, String timestamp, String logger, String className, String status,
            int time, String description)
    {
        super();
        this.server = server;
        this.thread = thread;
        this.timestamp = timestamp;
        this.logger = logger;
        this.className = className;
        this.status = status;
        this.time = time;
        this.description = description;
        // The method name is the trimmed text before the first hyphen, e.g. "runReport - run
        // regular report: Sales" gives "runReport". Without a hyphen the whole trimmed description
        // is used, and a null description throws.
        this.method = this.description.split("-")[0].trim();
    }

    public String getServer()
    {
        return server;
    }

    public String getThread()
    {
        return thread;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public String getLogger()
    {
        return logger;
    }

    public String getClassName()
    {
        return className;
    }

    public String getStatus()
    {
        return status;
    }

    public int getTime()
    {
        return time;
    }

    public String getDescription()
    {
        return description;
    }
    
    public String getMethod()
    {
        return method;
    }
}
