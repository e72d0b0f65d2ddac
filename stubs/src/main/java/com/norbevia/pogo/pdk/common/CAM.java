// Stand-in for the dispatcher SDK CAM header object: a read view over the CAM element of the bus header.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class CAM
{
    private final Element element;

    CAM(Element element)
    {
        this.element = element;
    }

    public CAMPassport getCAMPassport()
    {
        Element passport = element.element(Envelope.CAM_PASSPORT);
        return passport == null ? null : new CAMPassport(passport);
    }

    /**
     * The CAM error reported in the header, or null when there is none.
     */
    public CAMException getException()
    {
        Element exception = element.element(Envelope.EXCEPTION);
        return exception == null ? null : new CAMException(exception);
    }
}
