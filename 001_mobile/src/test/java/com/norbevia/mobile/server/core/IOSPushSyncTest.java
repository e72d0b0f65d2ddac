/*
 * Checks that IOSPushSync.pushSync sends an APNS notification frame to the host and port named in
 * its settings. A loopback listener plays the gateway, and the test parses the single frame it
 * receives. The frame is a command byte, a length-prefixed device token and a length-prefixed JSON
 * payload. The report name is long enough that it must be shortened to fit the 256-byte limit.
 */
package com.norbevia.mobile.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.apns.APNSFactory;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class IOSPushSyncTest {

	private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	@Test
	public void pushReachesTheGatewayCutToTheLimitAsValidJson() throws Exception {
		try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			gateway.setSoTimeout(20000);
			SCConfiguration settings = new SCConfiguration(DocumentHelper.parseText("<settings>"
					+ "<setting name='ApplePushNotification.Host'>localhost</setting>"
					+ "<setting name='ApplePushNotification.Port'>" + gateway.getLocalPort() + "</setting>"
					+ "<setting name='ApplePushNotification.Level'> name </setting></settings>"), "test settings");
			// The database answers only browseRenders, with no rows, and the test expects a badge
			// of 0; any other call fails with the method name.
			IMobileDatabase database = (IMobileDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IMobileDatabase.class }, (proxy, method, args) -> {
						if (method.getName().equals("browseRenders"))
							return new IRenderRow[0];
						throw new UnsupportedOperationException(method.getName());
					});
			Device device = new Device();
			device.pushID = TOKEN;
			StringBuilder reportName = new StringBuilder();
			// Sixty rounds of quotes, escaped as two bytes each, and two-byte accented letters
			// make a name far beyond 256 bytes.
			for (int i = 0; i < 60; i++)
				reportName.append("Sales \"Q").append(i).append("\" \u00e9t\u00e9 ");

			new IOSPushSync(database, settings, new APNSFactory(null, settings, database, null, null).createFacade())
					.pushSync(new User("CAMID(\"u1\")", 7, "uuid-7"), device, 42, reportName.toString());

			// Accepting after pushSync has returned works because the listening socket queues the
			// connection in its backlog of one.
			try (Socket received = gateway.accept()) {
				DataInputStream in = new DataInputStream(received.getInputStream());
				assertEquals(0, in.readByte());
				// The 64-character hex token must arrive as 32 raw bytes, each preceded by a
				// two-byte unsigned length.
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				assertEquals(32, token.length);
				assertEquals((byte) 0xef, token[31]);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				assertTrue(payload.length <= 256, "payload of " + payload.length + " bytes");

				JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
				JSONObject alert = json.getJSONObject("aps").getJSONObject("alert");
				assertEquals("IOS_011", alert.getString("loc-key"));
				String shortenedName = alert.getJSONArray("loc-args").getString(0);
				// The shortened name must be a non-empty prefix of the original, so it is
				// truncated, not rewritten.
				assertTrue(shortenedName.length() > 0 && reportName.toString().startsWith(shortenedName), shortenedName);
				assertEquals(0, json.getJSONObject("aps").getInt("badge"));
				// ri carries the 42 passed to pushSync, and uu carries the User's third
				// constructor argument.
				assertEquals(42, json.getInt("ri"));
				assertEquals("uuid-7", json.getString("uu"));
			}
		}
	}
}
