// Stand-in for the dispatcher SDK class com.norbevia.pogo.util.Check: argument checks.
package com.norbevia.pogo.util;

public class Check
{
    /**
     * @throws IllegalArgumentException when the argument is null
     */
    public static void notNull(Object argument)
    {
        if (argument == null) {
            throw new IllegalArgumentException("A required argument is null");
        }
    }
}
