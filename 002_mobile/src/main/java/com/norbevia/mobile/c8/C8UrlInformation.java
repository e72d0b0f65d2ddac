package com.norbevia.mobile.c8;

import com.norbevia.mobile.vm.VM;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * C8UrlInformation splits a fully qualified gateway URL into the web content URL, the script folder name and the
 * gateway name. See the method toString() to get exactly what could be used in this class.
 * 
 */
public class C8UrlInformation {

    private static Class<C8UrlInformation> CLASS = C8UrlInformation.class;

    private String webcontentURL;
    private String scriptFolderName;
    private String gatewayName;

    public C8UrlInformation(String fqGatewayURL) {
        try {
            final URL url = new URL(fqGatewayURL);

            // build webContentUrl
            StringBuilder sb = new StringBuilder();

            sb.append(url.getProtocol()).append("://").append(url.getHost());
            final int port = url.getPort();
            // getPort returns -1 when the URL gives no port, so the default port is left out.
            if (port > 0) {
                sb.append(':').append(port);
            }

            // Empty elements from leading or doubled slashes are skipped in both loops.
            String[] terms = url.getPath().split("/");
            int l;
            int skipped = 0;
            // walk back from the end: the last element is the gateway, the one before it the script folder
            for (l = terms.length - 1; l >= 0; l--) {
                if (terms[l].length() > 0) {
                    ++skipped;
                    if (skipped == 1) {
                        gatewayName = terms[l];
                    } else if (skipped == 2) {
                        scriptFolderName = terms[l] + "/";
                        break;
                    }
                }
            }

            // l is the index of the script folder, or -1 if the path has fewer than two elements,
            // which leaves the path out.
            for (int i = 0; i < l; ++i) {
                if (terms[i].length() > 0) {
                    sb.append('/').append(terms[i]);
                }
            }

            sb.append('/');
            webcontentURL = sb.toString();
        } catch (MalformedURLException e) {
            // Replaced only so the message reads clearly; the constructor still fails by throwing.
            if (fqGatewayURL == null) {
                fqGatewayURL = "<null>";
            }
            final String cause = String.format("Invalid gateway URL %s passed to C8UrlInformation", fqGatewayURL);
            VM.log(CLASS, 3, cause, e);
            scriptFolderName = null;
            gatewayName = null;
            webcontentURL = null;
            throw new RuntimeException(cause, e);
        }

    }

    /**
     * The WebContentURL has the format "protocol://host[:port]/{path elements before the script folder}/".
     * 
     * @return the web content URL
     */
    public String getWebContentURL() {
        return webcontentURL;
    }

    /**
     * Get the inner most script folder name, if any.
     * 
     * @return the script folder name followed by "/", or null
     */
    public String getScriptFolderName() {
        return scriptFolderName;
    }

    /**
     * get the gateway name.
     * 
     * @return the last path element of the gateway URL, or null
     */
    public String getGatewayName() {
        return gatewayName;
    }

    /*
     * This method forms a String containing all the fields of this class.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("webcontentURL: \"").append(webcontentURL).append("\", ").append("scriptFolderName: \"").append(scriptFolderName)
                .append("\", ").append("gatewayName: \"").append(gatewayName);

        return sb.toString();
    }
}
