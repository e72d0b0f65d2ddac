/*
 * Follows continue links of the form /<node>/renderinprogress/<id>, carrying a pps_tracking value.
 * A finished render is reported as notInProgress, both for this node and for another node string.
 * An unknown id is reported as doesNotExist. To get a reply while a run is still going, one test
 * holds an exclusive lock on MOB_RESOURCES in the server's Derby database so the run cannot finish
 * before the reply.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.base64;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * J17: the in-progress reply of a run that is not finished yet, and its continue link
 * (/<node>/renderinprogress/<id>) as a client follows it, with the tracking value and no b_action.
 */
class RenderInProgressHandlerTest
{
    private static String follow(String node, int renderId) throws Exception
    {
        // The tracking value has five semicolon-separated fields: 5, the render id, the node, 1
        // and working. This is the same shape that replyOfARunNotFinishedTracksItsRender expects
        // the server to write.
        return ReportRunClient.get("/" + node + "/renderinprogress/" + renderId + "?platform=ANDROID&mob_nac=1&mob_waitfor=30&pps_tracking=5;" + renderId + ";"
                + node + ";1;working");
    }

    private static String self()
    {
        // This node's GUID bytes, encoded with the project's base64 helper, form the same node
        // string the server writes into its tracking value.
        return base64.encode(2, NodeID.getSelf().getGuid().getBytes());
    }

    @Test
    void continueLinkOfThisNodeReportsTheFinishedRender() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iOrdersQuery", "ANDROID");
        String reply = follow(self(), renderId);
        assertTrue(reply.contains("<renderInProgress><status>notInProgress</status><render><renderID>" + renderId + "</renderID><storeId>iOrdersQuery</storeId>"),
                reply);
    }

    @Test
    void continueLinkOfAnotherNodeIsRedispatchedAndAnswered() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iOrdersQuery", "ANDROID");
        // A node string different from self(); the reply must still report the finished render.
        String reply = follow("b3RoZXJub2Rl", renderId);
        assertTrue(reply.contains("<status>notInProgress</status><render><renderID>" + renderId + "</renderID>"), reply);
    }

    @Test
    void replyOfARunNotFinishedTracksItsRender() throws Exception
    {
        // the server's Derby runs in this JVM; the run waits for the locked resources table
        TestServer.start();
        // Opens the embedded database as MOBILE, after TestServer.start() has brought the server
        // up in this JVM.
        try (Connection db = DriverManager.getConnection("jdbc:derby:mobiledb;user=MOBILE")) {
            db.setAutoCommit(false);
            // With autocommit off, the exclusive lock is held until the rollback, so the run
            // cannot finish while the request waits with mob_waitfor=1.
            db.createStatement().execute("LOCK TABLE MOB_RESOURCES IN EXCLUSIVE MODE");
            String reply = ReportRunClient.get("/report/ios/store:iOrdersQuery?platform=IOS&mob_nac=1&mob_waitfor=1");
            // Releasing the lock right after the reply lets the run finish and stops it from
            // blocking other tests.
            db.rollback();
            int renderId = ReportRunClient.renderId(reply);
            // The tracking value must name this render, this node and the working state.
            assertTrue(reply.contains("<pps_tracking>5;" + renderId + ";" + self() + ";1;working</pps_tracking>"), reply);
        }
    }

    @Test
    void unknownRenderDoesNotExist() throws Exception
    {
        // An id expected to be unknown, which the reply must echo in renderId.
        String reply = follow(self(), 999999);
        assertTrue(reply.contains("<renderInProgress><status>doesNotExist</status><renderId>999999</renderId></renderInProgress>"), reply);
    }
}
