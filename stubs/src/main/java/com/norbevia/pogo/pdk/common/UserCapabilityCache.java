// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.common.UserCapabilityCache: the user's capabilities listed in userCapabilityCache/item.
package com.norbevia.pogo.pdk.common;

import java.util.Iterator;

import org.dom4j.Element;

public class UserCapabilityCache
{
    private final Element element;

    UserCapabilityCache(Element element)
    {
        this.element = element;
    }

    public boolean hasItem(String capability)
    {
        for (Iterator it = element.elementIterator(Envelope.ITEM); it.hasNext();) {
            if (capability.equals(((Element) it.next()).getTextTrim())) {
                return true;
            }
        }
        return false;
    }
}
