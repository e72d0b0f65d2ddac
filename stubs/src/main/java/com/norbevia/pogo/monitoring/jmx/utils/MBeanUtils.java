// Stand-in for the dispatcher SDK class com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils: builds the JMX object names of the dispatcher's MBeans.
package com.norbevia.pogo.monitoring.jmx.utils;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class MBeanUtils
{
    public static final String DOMAIN = "com.norbevia.pogo";

    /**
     * The object name in the dispatcher's domain, e.g. "com.norbevia.pogo:type=x,service=y" from
     * "type=x,service=y".
     */
    public static String buildObjectName(String keyProperties)
    {
        return DOMAIN + ":" + keyProperties;
    }

    public static ObjectName createObjectNameInstance(String objectName) throws MalformedObjectNameException
    {
        return new ObjectName(objectName);
    }
}
