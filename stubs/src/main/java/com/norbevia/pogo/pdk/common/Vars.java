// Stand-in for the dispatcher SDK name/value variable lists of the bus header (cookies, environment): a read view over item/name, item/value children.
package com.norbevia.pogo.pdk.common;

import java.util.List;

import org.dom4j.Element;

public abstract class Vars
{
    private final Element element;

    Vars(Element element)
    {
        this.element = element;
    }

    public List<String> getNames()
    {
        return Envelope.itemNames(element);
    }

    /**
     * Value of the first item with that name, or null.
     */
    public String getValue(String name)
    {
        return Envelope.itemValue(element, name);
    }
}
