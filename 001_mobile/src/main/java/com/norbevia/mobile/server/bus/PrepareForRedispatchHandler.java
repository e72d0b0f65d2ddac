/*
 * Turns the context's request envelope into one ready to be sent again. invokeImpl clears the
 * redispatch flag and makes the stored mobile SOAPAction the request's SOAPAction property, header
 * and b_action form field. It then copies the response envelope's headers onto the request
 * envelope and rebuilds the request's conversation context from its pps_tracking form value.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.pogo.handlers.tracking.ConversationContextRoundTripHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PrepareForRedispatchHandler extends BasicHandler {
    /**
     * One logger serves the class and is also handed to BasicHandler by the constructor.
     */
    private final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PrepareForRedispatchHandler.class
            .getName());

    public PrepareForRedispatchHandler() {
        super(cat);
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
        boolean isDebugLog = cat.isDebugEnabled();

        // Clear the re-dispatch flag.
        mc.setProperty("mob_redispatch", "false");

        // Get the mobile SOAPAction from the context properties and set it
        // as the request SOAPAction.
        String soapAction = mc.getStrProperty("mob_soap_action");
        if (isDebugLog) {
            cat.debug("setting SOAPAction to: " + soapAction);
        }
        mc.setProperty("request.soapaction", soapAction);

        // ... as well as insert into the request headers
        InternetHeaders headers = (InternetHeaders)mc.getProperty("request.headers");
        headers.setHeader("SOAPAction", soapAction);

        // Both envelopes must already be stored in the context as BIBusEnvelope values, since they
        // are cast and used without a null check.
        BIBusEnvelope responseEnv = (BIBusEnvelope)mc.getProperty("response.envelope");
        BIBusEnvelope requestEnv = (BIBusEnvelope)mc.getProperty("request.envelope");

        // Transfer header information from responseEnv to requestEnv
        responseEnv.transferHeaderTo(requestEnv);

        // Any b_action value already on the request is removed before the SOAPAction is set, so
        // the form field carries the new action.
        requestEnv.removeFormValue("b_action");
        requestEnv.setFormField("b_action", soapAction);

        // Transfer conversation context information by pulling information
        // from the pps_tracking form variable.
        String trackingVar = requestEnv.getFormValue("pps_tracking");
        // Returning here keeps every change made above; only the conversation context fields are
        // left unset by this handler.
        if (trackingVar == null || trackingVar.length() == 0) {
            cat.error("pps_tracking form var is missing or empty");
            return;
        }
        if (isDebugLog) {
            cat.debug("prepare conversation context from pps_tracking: " + trackingVar);
        }
        // The tracking string is parsed once, and its five parsed parts go onto the matching
        // conversation context fields of the request envelope.
        ConversationContextRoundTripHelper ccrth = new ConversationContextRoundTripHelper();
        ccrth.parseTrackingString(trackingVar);
        requestEnv.setConversationContextAffinityStrength(ccrth.getAffinityStrength());
        requestEnv.setConversationContextID(ccrth.getId());
        requestEnv.setConversationContextNodeID(ccrth.getNodeId());
        requestEnv.setConversationContextProcessID(ccrth.getProcessId());
        requestEnv.setConversationContextStatus(ccrth.getStatus());

    }

}
