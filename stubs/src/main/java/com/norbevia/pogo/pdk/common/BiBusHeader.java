// Stand-in for the dispatcher SDK bus header object (returned by getBiBusHeader()): a read view over the bus:biBusHeader element of an envelope.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class BiBusHeader
{
    private final Element element;

    BiBusHeader(Element element)
    {
        this.element = element;
    }

    /**
     * Null when the header carries no CAM element.
     */
    public CAM getCam()
    {
        Element cam = element.element(Envelope.CAM);
        return cam == null ? null : new CAM(cam);
    }

    public HdrSession getHdrSession()
    {
        Element session = element.element(Envelope.HDR_SESSION);
        return session == null ? null : new HdrSession(session);
    }

    public UserCapabilityCache getUserCapabilityCache()
    {
        Element cache = element.element(Envelope.USER_CAPABILITY_CACHE);
        return cache == null ? null : new UserCapabilityCache(cache);
    }
}
