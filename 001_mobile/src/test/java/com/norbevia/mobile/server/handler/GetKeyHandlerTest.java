/*
 * Calls getKey with a device id in the mob_session cookie and a platform in mob_res, then checks
 * the X-Mob-Key-Type header and the key bytes. An IOS device gets 32 AES256 bytes, the same for
 * the same device and different for another device. A request that carries the platform only in
 * the cookie gets the stored key back unchanged. RIM gets NONE with an empty body, and a request
 * without a device gets error code 2017. getKey asserts HTTP 200 before returning, so a refusal
 * also arrives as a normal body.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;
import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * J23: the storage key of a device (session cookie "di"), of the type the settings give its
 * platform (Cache.IOSStorageEncryption = AES256 in the shipped settings).
 */
class GetKeyHandlerTest
{
    private static HttpURLConnection getKey(String device, String platform) throws Exception
    {
        // The platform travels inside mob_res as a query string of its own.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + "?mob_op=getKey&mob_res=/?platform=" + platform).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        // A null device sends no cookie at all, which is the case requestWithoutDeviceIsRefused
        // covers.
        if (device != null) {
            connection.setRequestProperty("Cookie", "mob_session=\"di=" + device + "\"");
        }
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    @Test
    void iosDeviceKeepsItsOwnAesKey() throws Exception
    {
        HttpURLConnection first = getKey("keyDeviceA", "IOS");
        assertEquals("application/x-mob-key", first.getContentType());
        assertEquals("AES256", first.getHeaderField("X-Mob-Key-Type"));
        byte[] key = ReportRunClient.read(first.getInputStream());
        // An AES256 key is 256 bits, so 32 bytes.
        assertEquals(32, key.length);

        assertArrayEquals(key, ReportRunClient.read(getKey("keyDeviceA", "IOS").getInputStream()), "the stored key is given again");
        assertFalse(Arrays.equals(key, ReportRunClient.read(getKey("keyDeviceB", "IOS").getInputStream())), "another device has another key");
    }

    @Test
    void requestWithoutPlatformKeepsTheSessionPlatformAndTheKey() throws Exception
    {
        byte[] key = ReportRunClient.read(getKey("keyDeviceD", "IOS").getInputStream());
        HttpURLConnection again = (HttpURLConnection) new URL(TestServer.start() + "?mob_op=getKey&mob_res=/").openConnection();
        again.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        // The platform is given only by the p field of the session cookie, after the device id and
        // a bar.
        again.setRequestProperty("Cookie", "mob_session=\"di=keyDeviceD|p=IOS\"");
        assertEquals("AES256", again.getHeaderField("X-Mob-Key-Type"));
        assertArrayEquals(key, ReportRunClient.read(again.getInputStream()));
        // The cookie-only request must not have replaced the key stored for the device.
        assertArrayEquals(key, ReportRunClient.read(getKey("keyDeviceD", "IOS").getInputStream()), "the stored key is kept");
    }

    @Test
    void blackBerryGetsNoKey() throws Exception
    {
        HttpURLConnection connection = getKey("keyDeviceC", "RIM");
        assertEquals("NONE", connection.getHeaderField("X-Mob-Key-Type"));
        assertEquals(0, ReportRunClient.read(connection.getInputStream()).length);
    }

    @Test
    void requestWithoutDeviceIsRefused() throws Exception
    {
        String reply = new String(ReportRunClient.read(getKey(null, "IOS").getInputStream()), StandardCharsets.UTF_8);
        assertTrue(reply.contains("<code>2017</code>"), reply);
    }
}
