// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.Configuration: the configuration handed to a handler, giving access to the startup configuration.
package com.norbevia.pogo.pdk;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

public class Configuration
{
    public Configuration()
    {
    }

    public ICCLConfiguration getICCLConfiguration() throws CCLConfigurationException
    {
        return CCLConfigurationFactory.getInstance();
    }
}
