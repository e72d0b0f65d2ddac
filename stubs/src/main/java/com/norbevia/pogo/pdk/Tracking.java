// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.Tracking: makes the session and request tracking ids written into the tracking element of a bus header.
package com.norbevia.pogo.pdk;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.Element;

public class Tracking
{
    private static final Tracking INSTANCE = new Tracking();

    private final String requestIDBaseName;
    private final AtomicLong counter = new AtomicLong();

    private Tracking()
    {
        // "<pid>@<host>" names this process; request ids add a running number to it.
        requestIDBaseName = ManagementFactory.getRuntimeMXBean().getName();
    }

    public static Tracking getInstance()
    {
        return INSTANCE;
    }

    public String getRequestIDBaseName()
    {
        return requestIDBaseName;
    }

    public void setSessionContext(Element tracking, String sessionContext)
    {
        setChildText(tracking, "sessionContext", sessionContext);
    }

    /**
     * Gives the tracking element a new request id, unique within this process.
     */
    public void setRequestContext(Element tracking)
    {
        setChildText(tracking, "requestContext", requestIDBaseName + "_" + counter.incrementAndGet());
    }

    private static void setChildText(Element parent, String name, String text)
    {
        Element e = parent.element(name);
        if (e == null) {
            e = parent.addElement(name);
        }
        e.setText(text);
    }
}
