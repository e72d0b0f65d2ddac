/*
 * Runs each connection and query against the server that TestServer starts once for the JVM,
 * signing on as the home folder's alice. personalItems goes through the CM port stub, and
 * C8ContentManagerQueryCommand goes through the bus command. A connection made from credentials
 * logs on only when first used. A connection made from an envelope carries a passport from a
 * separate sign-on. The dump test points the static dump directory at a temporary folder and then
 * reads back the request and response files.
 */
package com.norbevia.mobile.c8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.biserver.SignOn;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.nio.file.Files;
import java.rmi.RemoteException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J59: the library's access to the BI server's bus: connections from credentials and from a
 * request's passport, Content Manager queries through the port stubs and through the bus
 * commands, and the message dumps that Debug.DumpBusMessages turns on.
 */
class C8ConnectionTest
{
    private static String dispatcher() throws Exception
    {
        return TestServer.start().replace("/mobileService", "");
    }

    /** Names of the objects in the user's own folder, queried through the connection's CM port. */
    private static List<String> personalItems(C8Connection connection) throws Exception
    {
        ContentManagerService_PortType cm = connection.getCMService();
        // Called on the stub before the query for its effect on that stub; the returned header is
        // not kept.
        connection.getBiBusHeader(cm);
        List<String> names = new ArrayList<String>();
        // Only defaultName is requested, with an empty Sort array and default options, so the
        // names come back in the server's own order.
        for (BaseClass item : cm.query(new SearchPathMultipleObject("~/*"), new PropEnum[] { PropEnum.defaultName }, new Sort[0], new QueryOptions())) {
            names.add(item.getDefaultName().getValue());
        }
        return names;
    }

    @Test
    void aConnectionFromCredentialsQueriesAsThatUserUntilItLogsOff() throws Exception
    {
        C8Connection connection = C8Connection.fromCredentials(dispatcher(), "local", "alice", "alice1");
        assertEquals(List.of("My Revenue View"), personalItems(connection));
        connection.logoff();
        // The same connection, used again after logoff, must fail at the query with a
        // RemoteException carrying the CAM message, not sign on afresh.
        RemoteException ended = assertThrows(RemoteException.class, () -> personalItems(connection));
        assertTrue(ended.getMessage().startsWith("CAM-AAA-0101"), "after the logoff the passport is gone: " + ended);
    }

    @Test
    void aWrongPasswordFailsTheLogon() throws Exception
    {
        // fromCredentials does not reject a wrong password; the logon error only surfaces at the
        // first getCMService, as CMException code 1103.
        C8Connection connection = C8Connection.fromCredentials(dispatcher(), "local", "alice", "wrong");
        assertEquals(1103, assertThrows(CMException.class, connection::getCMService).getErrorCode());
    }

    @Test
    void aFailedLogonIsTriedAgainByTheNextCall() throws Exception
    {
        C8Connection connection = C8Connection.fromCredentials(dispatcher(), "local", "alice", "wrong");
        assertThrows(CMException.class, connection::getCMService);
        // The second call must fail with the same 1103 code, so a failed logon is attempted again
        // rather than remembered.
        assertEquals(1103, assertThrows(CMException.class, connection::getCMService).getErrorCode());
    }

    @Test
    void aConnectionFromARequestUsesItsPassport() throws Exception
    {
        BIBusEnvelope request = new BIBusEnvelope();
        // The passport comes from a separate Basic sign-on (null second argument); the envelope
        // carries only that id, and the connection gets no user name or password.
        request.setPassportID(SignOn.signOn(TestServer.basic("alice", "alice1"), null).getPassportId());
        assertEquals(List.of("My Revenue View"), personalItems(C8Connection.fromBiBusEnvelope(dispatcher(), request)));
    }

    @Test
    void aQueryCommandIsDumpedWhenBusMessagesAreDumped(@TempDir Path dumps) throws Exception
    {
        // The command is built without a URL, so the server must already be running; start also
        // sets the mobile.dispatcher.url system property.
        TestServer.start();
        C8ContentManagerQueryCommand query = new C8ContentManagerQueryCommand("/content/folder[@name='Sales']/*");
        query.addQueryPropertyName("defaultName");
        // The directory is set through a static method, so it would outlive this test; the finally
        // block puts null back even when execute throws.
        C8BIBusCommand.setDebugMessageDumpDirectory(dumps.toString());
        try {
            query.execute();
        } finally {
            C8BIBusCommand.setDebugMessageDumpDirectory(null);
        }
        // A lower bound rather than an exact count, since the Sales folder only has to hold at
        // least these eight items.
        assertTrue(query.getResultSetSize() >= 8, "the Sales folder's items: " + query.getResultSetSize());
        List<String> files;
        try (Stream<Path> list = Files.list(dumps)) {
            files = list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
        assertEquals(2, files.size(), files.toString());
        // Exactly one exchange is dumped; sorting places request before response because q sorts
        // before s, e.g. msg-17-request.txt then msg-17-response.txt.
        assertTrue(files.get(0).matches("msg-\\d+-request\\.txt") && files.get(1).equals(files.get(0).replace("request", "response")), files.toString());
        assertTrue(Files.readString(dumps.resolve(files.get(0))).contains("/content/folder[@name='Sales']/*"));
        assertTrue(Files.readString(dumps.resolve(files.get(1))).contains("Revenue by Region"));
    }
}
