// Stand-in for the dispatcher SDK CAM exception header object: a read view over CAM/exception of the bus header.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class CAMException
{
    private final Element element;

    CAMException(Element element)
    {
        this.element = element;
    }

    public String getErrorCodeString()
    {
        return Envelope.childText(element, Envelope.ERROR_CODE_STRING);
    }
}
