// Stand-in for the dispatcher SDK environment variable list: the web server variables of hdrSession/environmentVars.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class EnvironmentVars extends Vars
{
    EnvironmentVars(Element element)
    {
        super(element);
    }
}
