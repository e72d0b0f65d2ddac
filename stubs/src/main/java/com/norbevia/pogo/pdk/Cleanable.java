// Stand-in for the dispatcher SDK interface com.norbevia.pogo.pdk.Cleanable: something that frees its resources once the dispatcher has sent the reply of a message context.
package com.norbevia.pogo.pdk;

public interface Cleanable
{
    void clean(MessageContext mc);
}
