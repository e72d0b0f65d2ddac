// Stand-in for the dispatcher SDK class com.norbevia.pogo.contentmanager.coordinator.ActiveCMControl: told of the SOAP faults that suggest the active Content Manager is unavailable.
package com.norbevia.pogo.contentmanager.coordinator;

import java.util.logging.Logger;

public class ActiveCMControl
{
    private static final ActiveCMControl INSTANCE = new ActiveCMControl();
    private static final Logger LOG = Logger.getLogger(ActiveCMControl.class.getName());

    private int faultCount;

    public static ActiveCMControl getInstance()
    {
        return INSTANCE;
    }

    /**
     * Notes a fault that may mean the Content Manager is in standby or its store is down. With a
     * single Content Manager there is no other to switch to, so the notice is logged.
     */
    public synchronized void soapFaultNotify()
    {
        faultCount++;
        LOG.warning("Content Manager reported as unavailable (" + faultCount + " time(s) so far)");
    }
}
