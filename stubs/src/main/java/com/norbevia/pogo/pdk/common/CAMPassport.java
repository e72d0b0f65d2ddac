// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.common.CAMPassport: a read view over CAM/CAMPassport of the bus header.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class CAMPassport
{
    private final Element element;

    CAMPassport(Element element)
    {
        this.element = element;
    }

    public String getId()
    {
        return Envelope.childText(element, Envelope.ID);
    }

    /**
     * True when the passport carries an "anonymous" child with the text "true".
     */
    public boolean isAnonymous()
    {
        String anonymous = Envelope.childText(element, Envelope.ANONYMOUS);
        return anonymous != null && "true".equalsIgnoreCase(anonymous.trim());
    }
}
