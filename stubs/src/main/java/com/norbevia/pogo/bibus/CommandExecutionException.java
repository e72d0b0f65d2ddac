// Stand-in for the dispatcher SDK exception com.norbevia.pogo.bibus.CommandExecutionException: a bus command that could not be carried out.
package com.norbevia.pogo.bibus;

public class CommandExecutionException extends Exception
{
    public CommandExecutionException(String message)
    {
        super(message);
    }

    public CommandExecutionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
