// Stand-in for the dispatcher SDK hdrSession header object: a read view over hdrSession of the bus header.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class HdrSession
{
    private final Element element;

    HdrSession(Element element)
    {
        this.element = element;
    }

    public CookieVars getCookieVars()
    {
        Element vars = element.element(Envelope.COOKIE_VARS);
        return vars == null ? null : new CookieVars(vars);
    }

    public EnvironmentVars getEnvironmentVars()
    {
        Element vars = element.element(Envelope.ENVIRONMENT_VARS);
        return vars == null ? null : new EnvironmentVars(vars);
    }
}
