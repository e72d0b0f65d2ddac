/*
 * Checks the interactive report monitor MBean from two sides. The first test registers a request
 * directly through the MobileHandler's monitoring controller and finds it in the MBean's Reports
 * attribute. It then cancels the request through cancelReports and checks that the run-cancel
 * checker throws. The second test runs a saved-output report over HTTP to its end and checks it is
 * no longer listed. Both look the MBean up in the PogoMBeanServer under an object name built from
 * the same key string.
 */
package com.norbevia.mobile.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.ReportRunClient;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.mobile.server.bus.MobileHandler;
import com.norbevia.mobile.server.runner.RunCanceledCheckerImpl;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.Test;

/**
 * J44: the server's interactive report monitor MBean lists the running report requests and lets an
 * administrator cancel one; the report's runner then stops with 1172. A finished run leaves it.
 */
class MobileInteractiveReportMonitorFactoryTest
{
    /**
     * Flattens each CompositeData row into 'requestID state', for example '990001 inProgress', so
     * the tests can use plain string checks.
     */
    private static List<String> reports(MBeanServer server, ObjectName monitor) throws Exception
    {
        List<String> reports = new ArrayList<String>();
        for (CompositeData report : (CompositeData[]) server.getAttribute(monitor, "Reports")) {
            reports.add(report.get("requestID") + " " + report.get("state"));
        }
        return reports;
    }

    @Test
    void administratorCancelsARunningReportThroughTheMonitor() throws Exception
    {
        // Ensures the test server is running before its handler and the MBean server are used.
        TestServer.start();
        MobileHandler handler = MobileHandler.getInstance();
        // An id used only by this test; nothing is run for it, the request is only registered with
        // the monitoring controller.
        int renderID = 990001;
        BIBusEnvelope request = new BIBusEnvelope();
        request.setPassportID("monitor-test-passport");
        C8.PortalItem report = new C8.PortalItem();
        report.cmPath = "/content/folder[@name='Sales']/report[@name='Revenue by Region']";
        // as the report manager registers a report request and its run starts
        handler.getMonitoringController().createPendingRequest(renderID, request, report);
        // After promotion the request must be listed in the inProgress state, which the check
        // below relies on.
        handler.getMonitoringController().promoteToInProgressRequest(renderID);

        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        ObjectName monitor = MBeanUtils.createObjectNameInstance(MBeanUtils.buildObjectName("type=interactveReportMonitor,service=mobileService"));
        List<String> running = reports(server, monitor);
        assertTrue(running.contains(renderID + " inProgress"), running.toString());

        // cancelReports takes the request ids, a second string array passed as null, and a
        // passport; the signature array must name these three parameter types for the MBean server
        // to choose the operation.
        String[] cancelled = (String[]) server.invoke(monitor, "cancelReports",
                new Object[] { new String[] { Integer.toString(renderID), "990002" }, null, "admin-passport" },
                new String[] { String[].class.getName(), String[].class.getName(), String.class.getName() });

        // Only the id that was running comes back; 990002 was never registered, so it must be left
        // out of the result.
        assertArrayEquals(new String[] { Integer.toString(renderID) }, cancelled);
        assertFalse(reports(server, monitor).contains(renderID + " inProgress"));
        // The checker gets a bare RenderRow with only the render id set; after the cancel it must
        // throw CMException with code 1172 instead of returning.
        CMException stopped = assertThrows(CMException.class, () -> new RunCanceledCheckerImpl().checkCancel(handler,
                new RenderRow().setField(RenderRow.RenderField.RENDERID, renderID)));
        assertEquals(1172, stopped.getErrorCode());
    }

    @Test
    void finishedSavedOutputIsNoLongerListed() throws Exception
    {
        int renderID = ReportRunClient.renderId(ReportRunClient.get("?mob_op=Saved%20Output&mob_nac=1&mob_waitfor=10&rStoreId=iRevenueReport&soStoreId=iRevenueSavedPDF&platform=IOS"));
        // awaitRender blocks until the render has ended, so the monitor is read only after the run
        // finished.
        ReportRunClient.awaitRender(renderID);
        List<String> reports = reports(PogoMBeanServer.getInstance().getServer(),
                MBeanUtils.createObjectNameInstance(MBeanUtils.buildObjectName("type=interactveReportMonitor,service=mobileService")));
        // Matched on the id followed by a space so that, for example, id 12 would not match a
        // listed 123.
        assertFalse(reports.stream().anyMatch(report -> report.startsWith(renderID + " ")), reports.toString());
    }
}
