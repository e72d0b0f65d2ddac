// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.MessageContext: the named properties of one request/response exchange (request.envelope, response.envelope, ...), its fault and response name.
package com.norbevia.pogo.pdk;

import java.util.HashMap;
import java.util.Map;

public class MessageContext
{
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private Fault fault;
    private String responseName;

    public synchronized Object getProperty(String name)
    {
        return properties.get(name);
    }

    /**
     * A null value removes the property.
     */
    public synchronized void setProperty(String name, Object value)
    {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /**
     * The property as text (its toString), or null when it is not set.
     */
    public synchronized String getStrProperty(String name)
    {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public synchronized Map<String, Object> getProperties()
    {
        return new HashMap<String, Object>(properties);
    }

    public synchronized Fault getFault()
    {
        return fault;
    }

    public synchronized void setFault(Fault fault)
    {
        this.fault = fault;
    }

    public synchronized boolean isFaulted()
    {
        return fault != null;
    }

    public synchronized String getResponseName()
    {
        return responseName;
    }

    public synchronized void setResponseName(String responseName)
    {
        this.responseName = responseName;
    }
}
