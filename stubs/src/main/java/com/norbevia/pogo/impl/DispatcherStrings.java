// Stand-in for the dispatcher SDK class com.norbevia.pogo.impl.DispatcherStrings: the dispatcher's message texts by key.
package com.norbevia.pogo.impl;

import java.util.HashMap;
import java.util.Map;

public class DispatcherStrings
{
    private static final DispatcherStrings INSTANCE = new DispatcherStrings();

    private final Map<String, String> strings = new HashMap<String, String>();

    private DispatcherStrings()
    {
        strings.put("BIBusCommand.badMIMEType", "The reply is not of type text/xml: ");
        strings.put("BIBusCommand.missingHeader", "The reply header has no element ");
        strings.put("BIBusCommand.soapFaultFound", "The reply is a SOAP fault: ");
    }

    public static DispatcherStrings getInstance()
    {
        return INSTANCE;
    }

    /**
     * The text for the key, or the key itself when there is none.
     */
    public String getString(String key)
    {
        String s = strings.get(key);
        return s != null ? s : key;
    }
}
