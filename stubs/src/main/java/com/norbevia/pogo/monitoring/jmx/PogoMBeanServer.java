// Stand-in for the dispatcher SDK class com.norbevia.pogo.monitoring.jmx.PogoMBeanServer: the MBean server the dispatcher's monitors are registered in (the platform MBean server).
package com.norbevia.pogo.monitoring.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class PogoMBeanServer
{
    /**
     * Set to true to run without JMX monitoring.
     */
    public static final String NO_JMX_PROPERTY = "pogo.nojmx";

    private static final PogoMBeanServer INSTANCE = new PogoMBeanServer();

    public static PogoMBeanServer getInstance()
    {
        return INSTANCE;
    }

    public static boolean isNoJMX()
    {
        return Boolean.getBoolean(NO_JMX_PROPERTY);
    }

    public MBeanServer getServer()
    {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
