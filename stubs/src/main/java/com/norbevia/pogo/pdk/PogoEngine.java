// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.PogoEngine: the dispatcher engine handed to handlers when they are composed.
package com.norbevia.pogo.pdk;

public class PogoEngine
{
    public PogoEngine()
    {
    }
}
