/*
 * Tells a BlackBerry device that content is ready by POSTing an XML response document to each
 * configured MDS push server. pushSync reads the host count and per-host settings from
 * configuration, builds the body from the sync strategy's extra content and calls pushData for
 * each host. pushData opens the URL built by getPushURL, reports success as a boolean and adds
 * failure messages to a shared list. The detailed failures are logged only when no host succeeded.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.handler.SLHelper;
import com.norbevia.mobile.vm.VM;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Packages up a notification message and PUSHes it to the MDS.
 * Push URL is assembled from configuration keys and fallback defaults,
 * http://[MDSHOST]:[MDSPORT]/push?DESTINATION=[DEVICEPIN]&PORT=100&REQUESTURI=/
 */
public class RimPushSync implements IPushSync {

    private final Class CLASS = RimPushSync.class;

    private final S2SyncStrategy syncStrategy;
    private final IConfiguration configuration;

    public RimPushSync(S2SyncStrategy syncStrategy, IConfiguration configuration) {
        this.syncStrategy = syncStrategy;
        this.configuration = configuration;
    }

    @Override
    public void pushSync(User user, Device device, int renderID, String reportName) throws CMException {
        // Device IDs are expected in a prefix:pin form, and the part after the first colon is the
        // PIN; for example "RIM:ABC" gives "ABC", and an ID without a colon makes the index access
        // throw.
        String deviceID = device.getDeviceID().split(":", 2)[1];
        //if MDS URLs aren't configured, there's no point in proceeding
        int MDSHostsCount = configuration.getInt("MDS.HostCount", 0);
        // A missing or zero MDS.HostCount only logs a notice, and no push is attempted.
        if (MDSHostsCount == 0) {
            VM.log(CLASS, 1, "Report content is available for BlackBerry device " + deviceID +
                " but no MDS Push URLs are configured. Please provide the Push URLs for your BlackBerry Enterprise Server in 'Norbevia Configuration > Environment > Mobile BlackBerry Settings > MDS host names and port numbers' to provide faster content delivery to your BlackBerry users.");
        } else {
            //try each configured MDS host and count the successful pushes
            int succeeded = 0;
            ArrayList<String> errors = new ArrayList<String>();
            VM.log(CLASS, 0, "attemping push to " + MDSHostsCount + " MDS servers");
            // Hosts are read as MDS.Host0 up to one less than the count; for example a count of 2
            // reads MDS.Host0 and MDS.Host1 with ports MDS.Port0 and MDS.Port1.
            for (int i = 0; i < MDSHostsCount; i++) {
                String MDSHost = configuration.getString("MDS.Host" + i, null);
                // A missing host entry is skipped but still counts toward the total in the summary
                // log.
                if (MDSHost == null) {
                    VM.log(CLASS, 0, "could not find MDS settings for MDS.Host" + i);
                } else {
                    // The port defaults to 8080; a non-numeric value makes parseInt throw
                    // NumberFormatException out of pushSync.
                    String MDSPort = configuration.getString("MDS.Port" + i, "8080");
                    int port = Integer.parseInt(MDSPort);

                    // The body is rebuilt for each host, so the sync strategy is queried once per
                    // configured host.
                    String data = SLHelper.openTag("response", "status", "success");
                    data += syncStrategy.getAdditionalContentForResponse(user.userID, "RIM", true);
                    data += SLHelper.closeTag("response");
                    VM.log(CLASS, 0, "attemping push data to MDS server " + MDSHost + ":" + port);
                    if (pushData(MDSHost, port, deviceID, data, errors)) {
                        succeeded++;
                    }
                }
            }
            // Collected errors are logged only when every attempt failed; partial success logs
            // just the count, so one success out of three hosts gives "1/3 acknowledged receipt".
            if (succeeded == 0) {
                VM.log(CLASS, 3, "Couldn't push content notification to device " + deviceID + "; tried " + MDSHostsCount + " MDS push servers");
                for (int i = 0; i < errors.size(); i++) {
                    VM.log(CLASS, 2, errors.get(i));
                }
            } else {
                VM.log(CLASS, 1, "Pushed content notification to device " + deviceID + "; " + succeeded + "/" + MDSHostsCount + " acknowledged receipt");
            }
        }
    }

    private boolean pushData(String MDSHost, int MDSPort, String devicePIN, String data, ArrayList<String> errors) {
        // Starts at 200 so the error message names an HTTP code only when the server answered with
        // another code before the failure.
        int httpResponse = 200;
        try {
            URL url = getPushURL(MDSHost, MDSPort, devicePIN);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            // The response code is read before the body; for error codes getInputStream then
            // throws, and the attempt counts as failed.
            httpResponse = conn.getResponseCode();

            InputStream ins = conn.getInputStream();
            int contentLength = conn.getContentLength();
            // The body is read only when the server sends a positive Content-Length.
            if (contentLength > 0) {
                byte[] response = new byte[contentLength];
                DataInputStream dins = new DataInputStream(ins);
                dins.readFully(response);
                VM.log(CLASS, 0, "push response:" + response);
            }

            conn.disconnect();
            VM.log(CLASS, 0, "pushed data to device:" + devicePIN + data);
        } catch (IOException e) {
            // Any IOException from connecting, writing or reading ends the attempt as a failure;
            // when errors is null nothing is recorded.
            if (errors != null) errors.add("BES Push failed at MDSHost: " + MDSHost + " MDSPort: " + MDSPort + " deviceID: " + devicePIN + (httpResponse == 200 ? "" : " with HTTP code " + httpResponse) + " : " + e.toString());
            return false;
        }
        // True means the POST and the response handling finished without an IOException.
        return true;
    }

    private URL getPushURL(String mdsHost, int mdsPort, String DevicePin) {
        URL pushURL = null;
        try {
            // A null or empty PIN is logged, but the URL is still built.
            if (DevicePin == null || DevicePin.length() == 0) {
                VM.log(CLASS, 3, "BES Push failed: Invalid device pin number");
            }

            pushURL = new URL("http", mdsHost, mdsPort,
                "/push?DESTINATION=" + DevicePin + "&PORT=" + "100" + "&REQUESTURI=/");

        } catch (MalformedURLException e) {
            // A malformed URL is logged, and null is returned.
            VM.log(CLASS, 3, "BES push failed at MDSHost: " + mdsHost + " MDSPort: " + mdsPort + " deviceID: " + DevicePin + " : " + e.toString());
        }

        return pushURL;
    }
}
