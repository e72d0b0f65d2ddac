/*
 * Passes a user's feedback or report to an admin notifier. It gathers user and device details from
 * the session, adds the render ID, client timestamp and comments when the request carries them,
 * and sends them as one ordered map. Whatever the notifier returns becomes the reply in the
 * request's format.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;

import java.util.LinkedHashMap;

public class NotificationHandler extends BaseHandler
{
    
    private final IAdminNotifier notifier;
    
    public NotificationHandler(IAdminNotifier notifier)
    {
        this.notifier = notifier;
    }
    
    public String getName()
    {
        return "notification";
    }
    
    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
        
        // Attaching the caller's session lets later code that reads the session from the request
        // find it. A session the request already holds is kept.
        if (request.getSession() == null)
        {
            request.setSession(session);
        }
        
        return buildResponse(handleRequestImpl(session, request), request.getFormat());
    }
    
    private Object handleRequestImpl(SCUserSession session, ISCRequest request) throws Exception
    {
        // Insertion order is kept, so the notifier sees the four session fields first. The render
        // ID, client timestamp and comments follow, each only when its parameter is present.
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        info.put("User Name", session.getDisplayName());
        info.put("CAM ID", session.getUserName());
        info.put("Unique User ID", session.getUUID());
        info.put("Device ID", session.getDeviceID());
        
        String renderId = request.getStringParameter(CMUrlConstants.PARAM_RENDERID, null);
        if (renderId != null)
        {
            info.put("Render ID", renderId);
        }
        
        String clientTimeStamp = request.getStringParameter(CMUrlConstants.PARAM_CLIENT_TIMESTAMP, null);
        if (clientTimeStamp != null)
        {
            info.put("Client Timestamp", clientTimeStamp);
        }
        
        // get user comments from params
        String comments = request.getStringParameter(CMUrlConstants.PARAM_CONTENT_BODY, null);
        if (comments != null)
        {
            info.put("Comments", comments);
        }
        
        // send the collected user, device and request details along with any comments; a
        // notifier without a result (the mail notifier) is answered with an empty reply
        Object result = notifier.notify(info);
        return result == null ? SCResponse.fromXml("") : result;
    }
}
