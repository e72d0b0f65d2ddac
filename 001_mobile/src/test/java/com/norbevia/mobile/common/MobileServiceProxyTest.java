/*
 * Drives MobileServiceProxy over the standard edition requests against the started server, acting
 * as a device. device wires one VMOptions into the request factory, the Basic-authentication fault
 * handler and the cookie manager, so the URL, cookies and prompted credentials are held in one
 * place. When the server asks for credentials, the prompter fills the u and p form fields. The
 * first test then signs on, browses and runs a report, reading the new render from the inbox that
 * the listener receives. The second test expects bob to be refused at his first call.
 */
package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.event.ICookieManager;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.event.IServerResponseListener;
import com.norbevia.mobile.html.HTFormElement;
import com.norbevia.mobile.model.data.About;
import com.norbevia.mobile.model.data.PortalItem;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.request.BasicAuthenticationFaultHandler;
import com.norbevia.mobile.request.IRecoverableResponseHandler;
import com.norbevia.mobile.request.MobXmlFailureResponseHandler;
import com.norbevia.mobile.request.se.ServerRequestFactory;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.mobile.standardedition.SEResourceManager;
import com.norbevia.mobile.standardedition.SEXMLParserFactory;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.ISerializer;
import com.norbevia.mobile.vm.VMOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J60: the device client's protocol (MobileServiceProxy over the standard edition HTTP requests)
 * against the started server, reached at the gateway's mobile service URL. The device signs on
 * when the server asks for Basic credentials, keeps its cookies as the client Controller does
 * (the session cookie carries the device's platform) and then browses and runs a report.
 */
class MobileServiceProxyTest
{
    /** A device on the given platform, signing on as user/password when asked. */
    private static MobileServiceProxy device(String platform, String user, String password) throws Exception
    {
        // Turns the started server's .../dispatch/mobileService URL into .../dispatch/ext, the
        // gateway address the device is pointed at.
        String serviceUrl = TestServer.start().replace("/dispatch/mobileService", "/dispatch/ext");
        IResourceManager strings = new SEResourceManager(new String[0]);
        // An empty resource string array and the NULL event manager and serializer are enough
        // here, because the test inspects only results and exceptions.
        VMOptions options = new VMOptions(IEventManager.NULL, strings, ISerializer.NULL, "");
        options.setServerUrl(serviceUrl, false);
        ICredentialPrompter prompter = new ICredentialPrompter() {
            public String promptServerUrl(String serverUrl, Exception exception)
            {
                // Hands back the same URL, so a prompt about the server never moves the device
                // elsewhere.
                return serverUrl;
            }

            public int promptCredentials(String title, HTFormElement[] formElements, int displayOption)
            {
                // Only the fields named u and p are filled; any other field keeps its value, and
                // RESULT_OK makes the caller submit the form.
                for (HTFormElement element : formElements) {
                    if ("u".equals(element.getName())) {
                        element.setValue(user);
                    } else if ("p".equals(element.getName())) {
                        element.setValue(password);
                    }
                }
                return RESULT_OK;
            }
        };
        // The same prompter instance serves both the request factory and the Basic-authentication
        // handler; the second argument is null.
        MobileServiceProxy proxy = new MobileServiceProxy(new ServerRequestFactory(options, prompter), null, options, new SEXMLParserFactory(),
                IEventManager.NULL, new IRecoverableResponseHandler[] { new BasicAuthenticationFaultHandler(strings, options, prompter),
                        new MobXmlFailureResponseHandler(new SEXMLParserFactory()) });
        proxy.setCookieManager(new ICookieManager() {
            public void setCookie(String name, String value)
            {
                // Every cookie is stored first; only the arrival of mob_session adds the platform
                // properties, e.g. p=ANDROID and di=device-ANDROID, to the session cookie.
                options.setCookie(name, value);
                if (name.equals("mob_session")) {
                    options.setSessionCookieProperty("p", platform);
                    options.setSessionCookieProperty("di", "device-" + platform);
                }
            }

            public String getCookiesHeader()
            {
                // Requests read their Cookie header back from the same options that setCookie
                // filled.
                return options.getCookiesHeader();
            }
        });
        return proxy;
    }

    @Test
    void aDeviceSignsOnBrowsesAndRunsAReport() throws Exception
    {
        MobileServiceProxy proxy = device("ANDROID", "alice", "alice1");

        // The first call carries no cookies, so sign-on happens here; afterwards the proxy must
        // report itself online.
        About about = proxy.getAbout(ITaskMonitor.NULL, false);
        assertNotNull(about.versionMajor, "about");
        assertEquals(MobileServiceProxy.CONNECTION_ONLINE, proxy.getConnectionState());

        List<String> labels = new ArrayList<String>();
        for (PortalItem item : proxy.browsePortal("/Public Folders/Sales", ITaskMonitor.NULL)) {
            labels.add(item.label);
        }
        // Both item labels must appear among the folder's entries; the order and any other entries
        // are not checked.
        assertTrue(labels.contains("Revenue by Region") && labels.contains("Orders Query"), labels.toString());

        // A one-element array, because the anonymous listener can only capture an effectively
        // final local; the listener writes into the array and the test reads from it.
        CMIntSet[] inbox = new CMIntSet[1];
        // The listener is set before runReport so that it receives the inbox that arrives with
        // that call; setNextCall and setSettings are ignored.
        proxy.setServerResponseListener(new IServerResponseListener() {
            public void setNextCall(int nextCall)
            {
            }

            public void setS2Inbox(CMIntSet s2Inbox)
            {
                inbox[0] = s2Inbox;
            }

            public void setSettings(IConfiguration settings)
            {
            }
        });
        Render render = proxy.runReport("iRevenueReport", ITaskMonitor.NULL);
        assertTrue(render.renderID > 0, "render id " + render.renderID);
        // The render id taken from the run reply must appear in the inbox set that the server
        // returned during the same call.
        assertTrue(inbox[0].contains(render.renderID), "the device's inbox lists the new render: " + inbox[0]);
    }

    @Test
    void aUserWithoutTheMobileCapabilityIsRefused() throws Exception
    {
        // Bob's credentials are filled in as alice's are, yet getAbout fails with CMException code
        // 1175.
        CMException refused = assertThrows(CMException.class, () -> device("ANDROID", "bob", "bob1").getAbout(ITaskMonitor.NULL, false));
        assertEquals(1175, refused.getErrorCode(), refused.toString());
    }
}
