// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.BasicHandler: base of a handler the dispatcher loads, drives through its life cycle and hands each request to.
package com.norbevia.pogo.pdk;

import org.apache.log.Logger;

public abstract class BasicHandler
{
    private final Logger logger;
    private volatile boolean startable = true;

    /**
     * @param logger the handler's LogKit logger; may be null
     */
    public BasicHandler(Logger logger)
    {
        this.logger = logger;
    }

    public abstract void invokeImpl(MessageContext mc) throws PogoException;

    /**
     * Marks the handler as unable to serve; the dispatcher asks isStartable before routing to it.
     */
    public void flagNotStartable()
    {
        startable = false;
        if (logger != null) {
            logger.error(getClass().getName() + " flagged as not startable");
        }
    }

    public boolean isStartable()
    {
        return startable;
    }

    // Life-cycle steps in the order the dispatcher calls them. A handler without resources of
    // its own has nothing to do at these steps; handlers that hold resources override them.

    public void compose_impl(PogoEngine engine) throws PogoException
    {
    }

    public void configure(Configuration configuration)
    {
    }

    public void initialize()
    {
    }

    public void start()
    {
    }

    public void suspend(boolean immediate)
    {
    }

    public void resume()
    {
    }

    public void reconfigure(Configuration configuration)
    {
    }

    public void stop()
    {
    }

    public void dispose()
    {
    }
}
