// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.common.CookieVars: the request cookies of hdrSession/cookieVars.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class CookieVars extends Vars
{
    CookieVars(Element element)
    {
        super(element);
    }
}
