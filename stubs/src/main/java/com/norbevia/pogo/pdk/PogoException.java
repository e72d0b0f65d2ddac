// Stand-in for the dispatcher SDK exception com.norbevia.pogo.pdk.PogoException: a failure reported by a handler to the dispatcher.
package com.norbevia.pogo.pdk;

public class PogoException extends Exception
{
    public PogoException(String message)
    {
        super(message);
    }

    public PogoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
