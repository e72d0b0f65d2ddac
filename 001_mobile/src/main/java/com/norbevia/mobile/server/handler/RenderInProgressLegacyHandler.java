/*
 * Answers whether a render is still running, as a small renderInProgress XML document. The request
 * is first checked against this node: a non-absolute request that names another node's encoded
 * GUID gets an empty response asking the caller to redispatch it as mobileService.absolute.
 * Otherwise the handler reads the wait limit and tracking value, returns null on cancel, and asks
 * RenderWatcher whether the render is complete within that limit. It replies with either an
 * inProgress status plus this node's GUID and the tracking value, or a bare notInProgress status.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.base64;

public class RenderInProgressLegacyHandler implements IHandler
{
    private static Class CLASS = RenderInProgressLegacyHandler.class;

    public String getName()
    {
        return "renderInProgressLegacy";
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException
    {
        StringBuffer result = new StringBuffer();
        String guid = NodeID.getSelf().getGuid();
        // Encoded GUID of this node; it is compared with the target GUID the client sends and is
        // returned in the pp64guid element of an in-progress reply.
        String selfpp64guid = base64.encode(2, guid.getBytes());

        // A missing render ID becomes -1 and is passed to RenderWatcher unchanged.
        int renderID = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
        String b_action = request.getStringParameter(new String[] { "b_action" }, "");

        // Requests whose action ends in .absolute, like the mobileService.absolute action set on
        // redispatch below, skip the node check and are always answered here.
        if (!b_action.endsWith(".absolute"))
        {
            // if not an absolute request
            String targetpp64guid = request.getStringParameter(CMUrlConstants.PARAM_P64GUID, "");
            // An empty target means no node was named, so the request is treated as local.
            if (targetpp64guid != null && !targetpp64guid.isEmpty() && !selfpp64guid.equals(targetpp64guid))
            {
                // request is for another node.. redispatch it
                SCResponse response = new SCResponse();
                // The response carries no body; only these two context properties tell the caller
                // to resend the request.
                response.setMessageContextProperty("mob_redispatch", "true");
                response.setMessageContextProperty("mob_soap_action", "mobileService.absolute");

                return response;
            }
        }

        int timeLimit = request.getIntParameter(CMUrlConstants.PARAM_WAITFOR, -1);
        // Only the missing-value marker -1 is replaced by 10; any other value, including 0, is
        // passed to the watcher as sent.
        if (timeLimit == -1)
            timeLimit = 10;

        String ppsTrackingVal = request.getStringParameter(CMUrlConstants.PARAM_PPS_TRACKING, null);
        // Turning null into an empty string lets encodeXml always get a string, so an empty
        // pps_tracking element is written.
        if (ppsTrackingVal == null)
            ppsTrackingVal = "";

        boolean cancel = request.getBooleanParameter(CMUrlConstants.PARAM_RENDER_CANCEL, false);
        // A cancel returns null before the render is looked at, so no wait takes place.
        if (cancel)
        {
            return null;
        }

        // The tracking value is escaped with encodeXml, while the GUID is appended as it is.
        if (!RenderWatcher.isRenderComplete(renderID, timeLimit))
        {
            result.append(SLHelper.openTag("renderInProgress"));
            result.append(SLHelper.openTag("status"));
            result.append("inProgress");
            result.append(SLHelper.closeTag("status"));
            result.append(SLHelper.openTag("pp64guid"));
            result.append(selfpp64guid);
            result.append(SLHelper.closeTag("pp64guid"));
            result.append(SLHelper.openTag("pps_tracking"));
            result.append(SLHelper.encodeXml(ppsTrackingVal));
            result.append(SLHelper.closeTag("pps_tracking"));
            result.append(SLHelper.closeTag("renderInProgress"));
        }
        else
        {
            result.append(SLHelper.openTag("renderInProgress"));
            result.append(SLHelper.openTag("status"));
            result.append("notInProgress");
            result.append(SLHelper.closeTag("status"));
            result.append(SLHelper.closeTag("renderInProgress"));
        }
        return SCResponse.fromXml(result.toString());
    }
}
