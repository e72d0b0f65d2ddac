package com.norbevia.mobile.common;

/**
 * Simple interface for logging messages.
 */
public interface ILogger
{
    static public String SEPARATOR = "-------\n";

    /**
     * Do-nothing logger for callers that need an ILogger but want no output; every method ignores
     * its input.
     */
    static public ILogger NULL = new ILogger()
    {
        public void log(String message) {}
        public void log(byte[] data) {}
        public void next() {}
        public void dump(StringBuffer contents){}
    };

    /** 
     * Logs an entry.
     */
    public void log(String message);

    /**
     * Logs a detail entry.
     */
    public void log(byte[] data);

    /**
     * Moves on to the next log.
     */
    public void next();

    /**
     * Dumps the current Log to a String Buffer.
     *
     * @param contents the string buffer to append to.
     */
    public void dump(StringBuffer contents);
}
