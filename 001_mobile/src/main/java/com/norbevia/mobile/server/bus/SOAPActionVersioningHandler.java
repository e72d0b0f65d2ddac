/*
 * Rewrites each request's SOAP action to the versioned mobile service action, keeping any affinity
 * suffix the caller sent. The versioned prefix is built once per handler instance from the first
 * version the bridge handler reports, then cached in mVersionedMobileSoapAction. The result is
 * written back to the request.soapaction context property and, when request headers exist, to the
 * SOAPAction header as well.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.ibm.cognos.internal.ombridge.BridgeHandler;

import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class SOAPActionVersioningHandler extends BasicHandler {
    private static final String ABSOLUTE = ".absolute";
    private static final String CONTROL = ".control";
    private static final String HIGH = ".high";
    private static final String SESSION = ".session";
    private static final String SERVER = ".server";
    private static final String NONE = "";
    
    private static final Logger CAT = Hierarchy.getDefaultHierarchy().getLoggerFor(SOAPActionVersioningHandler.class.getName());
    private static final String VERSIONED_SOAP_ACTION_TEMPLATE = "http://www.ibm.com/xmlns/prod/norbevia/mobileService/%s/";
    
    private static final String EMPTY_BRIDGE_HANDLER_VERSIONS = "emptyBridgeHandlerVersions";
    private String mVersionedMobileSoapAction;
    
    public SOAPActionVersioningHandler() {
        super(CAT);
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
        String versionedSOAPAction = getLatestMobileServiceSoapAction();
        
        // apply versioning to mobile service endpoint
        // appending affinity that might already exist.
        String soapAction = (String)mc.getProperty("request.soapaction");
        // The original action is replaced, not extended: only its recognised suffix survives. An
        // action ending in '.session' becomes the versioned prefix followed by '.session', while a
        // null action, or one with any other ending, gets the bare prefix.
        soapAction = versionedSOAPAction + determineAffinity(soapAction);
        mc.setProperty("request.soapaction", soapAction);
        InternetHeaders headers = (InternetHeaders)mc.getProperty("request.headers");
        // Headers may be missing from the context; in that case only the property is updated.
        if(headers != null) {
            headers.setHeader("SOAPAction", soapAction);
        }
    }

    protected String determineAffinity(String soapAction) {
        if (soapAction != null) {
            if (soapAction.endsWith(ABSOLUTE)) {
                return ABSOLUTE;
            } else if (soapAction.endsWith(CONTROL)) {
                return CONTROL;
            } else if (soapAction.endsWith(HIGH)) {
                return HIGH;
            } else if (soapAction.endsWith(SESSION)) {
                return SESSION;
            } else if (soapAction.endsWith(SERVER)) {
                return SERVER;
            }
        }
        return NONE;
    }
    
    private String getLatestMobileServiceSoapAction() {
        // Computed on first use only; later calls reuse the cached string even if the platform's
        // version list changes.
        if (mVersionedMobileSoapAction == null) {
            List<String> latestSoapActionVersions = getLatestPlatformSoapActionVersions();
            // An empty version list puts the fixed placeholder text into the template instead of
            // failing on get(0).
            String soapActionVersion = (latestSoapActionVersions.isEmpty()) ? EMPTY_BRIDGE_HANDLER_VERSIONS : latestSoapActionVersions.get(0);
            mVersionedMobileSoapAction = String.format(VERSIONED_SOAP_ACTION_TEMPLATE, soapActionVersion);
        }
        return mVersionedMobileSoapAction;
    }
    
    /**
     * return the latest BridgeHandler message version that is available on the platform
     * The latest BridgeHandler versions are always ordered first in the versions list
     * 
     * @return the latest platform BridgeHandler version list
     */
    protected List<String> getLatestPlatformSoapActionVersions() {
        /* This is used to determine the latest BridgeHandler soap action version available. */
        return BridgeHandler.getSupportedVersions();
    }
}
