/*
 * Declares a leveled logger with debug, info, warn, error and fatal levels. Each level has an
 * enabled check and four writers: exception only, exception with format and parameters, format
 * with parameters, and plain message.
 */
package com.norbevia.mobile.server.bbl;

public interface IBBLLogger
{
    boolean isDebugEnabled();
    
    boolean isInfoEnabled();
    
    boolean isWarnEnabled();
    
    boolean isErrorEnabled();
    
    boolean isFatalEnabled();
    
    void debugEx(Exception e);

    /**
     * The v forms take a format string with varargs; JSONObjectUtil.put passes %s placeholders to
     * warnv.
     */
    void debugvEx(Exception e, String format, Object ... parameters);

    void debugv(String format, Object ... parameters);
    
    void debug(String msg);
    
    void infoEx(Exception e);

    void infovEx(Exception e, String format, Object ... parameters);

    void infov(String format, Object ... parameters);
    
    void info(String msg);
    
    void warnEx(Exception e);

    void warnvEx(Exception e, String format, Object ... parameters);

    void warnv(String format, Object ... parameters);
    
    void warn(String msg);
    
    void errorEx(Exception e);

    void errorvEx(Exception e, String format, Object ... parameters);

    void errorv(String format, Object ... parameters);
    
    void error(String msg);
    
    void fatalEx(Exception e);

    void fatalvEx(Exception e, String format, Object ... parameters);

    void fatalv(String format, Object ... parameters);

    void fatal(String msg);
}
