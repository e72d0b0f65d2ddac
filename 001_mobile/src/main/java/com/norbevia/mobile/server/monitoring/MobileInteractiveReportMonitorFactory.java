/*
 * Builds the monitor bean for the mobile service. With JMX enabled, it wraps the queued and
 * in-progress lists in general lists bound to the controller, builds an InteractiveReportMonitor
 * over them, registers that monitor with the shared MBean server and returns a wrapper around it.
 * With JMX off, or when registration throws a JMException, it returns a wrapper around the stub
 * instead, whose methods all return empty arrays. Callers therefore get a usable bean in both of
 * those cases.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import javax.management.JMException;
import javax.management.MBeanServer;

public class MobileInteractiveReportMonitorFactory implements InteractiveReportMonitorFactory 
{
    /**
     * Each call makes a fresh stub and wrapper, and nothing is registered.
     */
    protected MobileInteractiveReportMonitor createMobileInteractiveReportMonitorStub() {
        return new MobileInteractiveReportMonitor(new MobileInteractiveReportMonitorStub()); 
    }
    
    protected MobileInteractiveReportMonitor createMobileInteractiveReportMonitor(InteractiveReportList aQueuedReportsList, 
                                                                                  InteractiveReportList aInProgressReportsList,
                                                                                  InteractiveReportMonitoringController aMonitoringController)
    {
        MobileInteractiveReportMonitor mobileInteractiveReportMonitor = null;
        // Both general lists share the same controller, so a cancel issued through either list
        // reaches one set of request state.
        final InteractiveReportGeneralList queuedIRGL = new MobileInteractiveReportGeneralList(aQueuedReportsList, aMonitoringController);
        final InteractiveReportGeneralList inProgressListIRGL = new MobileInteractiveReportGeneralList(aInProgressReportsList, aMonitoringController);
        InteractiveReportMonitor interactiveReportMonitor = new InteractiveReportMonitor(queuedIRGL, inProgressListIRGL);
        mobileInteractiveReportMonitor = new MobileInteractiveReportMonitor(interactiveReportMonitor);
        
        final MBeanServer mBeanServer = PogoMBeanServer.getInstance().getServer();
        try 
        {
            final String mBeanObjectName = MBeanUtils.buildObjectName("type=interactveReportMonitor,service=mobileService");
            // The inner InteractiveReportMonitor is what gets registered, not the wrapper returned
            // to the caller; the wrapper only forwards to it.
            mBeanServer.registerMBean(interactiveReportMonitor, MBeanUtils.createObjectNameInstance(mBeanObjectName));
        } 
        catch (JMException registrationException) 
        {
            // Only JMException is caught, for example when a bean with that name is already
            // registered. The built monitor is then dropped and the stub-backed wrapper is
            // returned instead. Other exceptions propagate to the caller.
            mobileInteractiveReportMonitor = createMobileInteractiveReportMonitorStub();
        }
        
        return mobileInteractiveReportMonitor;
    }
    
    public InteractiveReportMonitorMBean createAndRegisterInteractiveReportMonitor(InteractiveReportList aQueuedReportsList, 
                                                                                   InteractiveReportList aInProgressReportsList,
                                                                                   InteractiveReportMonitoringController aMonitoringController)
    {
        MobileInteractiveReportMonitor mobileInteractiveReportMonitor = null;
        // The JMX switch is checked first, so with JMX disabled the MBean server is never touched.
        if (!PogoMBeanServer.isNoJMX()) 
        {
            mobileInteractiveReportMonitor = createMobileInteractiveReportMonitor(aQueuedReportsList, aInProgressReportsList, aMonitoringController);
        } 
        else 
        {
            mobileInteractiveReportMonitor = createMobileInteractiveReportMonitorStub();
        }
        
        return mobileInteractiveReportMonitor;
    }

}
