/*
 * Serves a stored resource, named by its hash parameter, to the session's user. A non-empty hash
 * must be in the user's inbox or be a UI theme resource. Allowed resources are read as bytes from
 * the database. When none are stored, the reply redirects to the resource row's download URL.
 * Every failure path builds error 1165 through generateExceptionAndSendNotification, which also
 * sends a details map to the admin notifier. The resulting exception is kept in ex and thrown only
 * after the try blocks finish.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceHandler extends BaseHandler
{
    private static Class<ResourceHandler> CLASS = ResourceHandler.class;

    private final IMobileDatabase m_database;
    private final IAdminNotifier notifier;

    public ResourceHandler(IMobileDatabase database, IAdminNotifier notifier)
    {
        this.m_database = database;
        this.notifier = notifier;
    }

    public String getName()
    {
        return "resource";
    }

    @SuppressWarnings("unchecked")
    private SCResponse handleRequestImpl(SCUserSession session, final ISCRequest request)
            throws CMException
    {
        // Unchecked cast: every parameter value is read as a String.
        Map<String, String> args = (Map<String, String>) request.getParameters();
        String hash = args.get("hash");
        int renderID = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
        int userId = session.getUserId();

        // Each success path either replaces this empty default with stored bytes or returns a
        // redirect.
        byte[] result = new byte[] {};
        // Failures are recorded here rather than thrown at once, so each failing path builds its
        // exception and sends its notification a single time.
        CMException ex = null;
        try
        {
            // ("" + hash) turns a missing hash into the text "null", which still goes through the
            // access checks; only a hash given as an empty string skips them.
            if (!("" + hash).equals("") && !m_database.resourceHashIsInUsersInbox(hash, userId)
                    && !m_database.isUIThemeResource(hash))
            {
                // A resource outside the user's inbox that is not a theme resource is not served:
                // it fails with 1165 like a missing one.
                ex = generateExceptionAndSendNotification(1165,
                        "resource not found for user:" + userId + " render:" + renderID + " " + hash, null, session, request);
            }
            else
            {
                try
                {
                    byte[] blob = m_database.getResourceBytes(hash);

                    if (blob != null)
                    {
                        result = blob;
                    }
                    else
                    {
                        // No stored bytes: fall back to the URL recorded on the resource row.
                        String downloadURL = getDownloadURLForResource(hash);
                        if (downloadURL != null)
                        {
                            // The redirect uses the request's MIME type, as the byte reply does.
                            return SCResponse.fromRedirect(downloadURL, request.getMimeType());
                        }
                        else
                        {
                            ex = generateExceptionAndSendNotification(
                                    1165,
                                    "resource content not found for user:" + userId + " render:" + renderID + " "
                                            + hash, null, session, request);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Covers errors from reading bytes or the download URL; for example, if
                    // getResource returns null, the exception from rr.getDownloadURL lands here.
                    ex = generateExceptionAndSendNotification(
                            1165,
                            "resource content not found for user:" + userId + " render:" + renderID + " " + hash, e,
                            session, request);
                }
            }
        }
        catch (Exception e)
        {
            // Covers errors thrown by the inbox and theme checks themselves.
            ex = generateExceptionAndSendNotification(1165, "resource not found for user:"
                    + userId + " render:" + renderID + " " + hash, e, session, request);
        }

        if (ex != null)
        {
            throw ex;
        }

        return SCResponse.fromBytes(result, request.getMimeType());
    }
    
    /**
     * Returns whatever URL the row holds; null leads the caller to error 1165.
     */
    private String getDownloadURLForResource(String hash) throws CMException
    {
        ResourceRow rr = m_database.getResource(hash);
        return rr.getDownloadURL();
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request)
            throws Exception
    {
        return handleRequestImpl(session, request);
    }

    /**
     * Builds an insertion-ordered map of user, device and request details for the admin notifier.
     * Render ID, client timestamp, error details and comments are added only when present. The
     * CMException is returned, not thrown, and its cause is attached when one is given.
     */
    private CMException generateExceptionAndSendNotification(final int errorCode, final String details,
            final Throwable throwable, final SCUserSession session, final ISCRequest request)
    {
        final LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();

        info.put("User Name", session.getDisplayName());
        info.put("CAM ID", session.getUserName());
        info.put("Unique User ID", session.getUUID());
        info.put("Device ID", session.getDeviceID());

        final String renderId = request.getStringParameter(CMUrlConstants.PARAM_RENDERID, null);
        if (renderId != null)
        {
            info.put("Render ID", renderId);
        }

        final String clientTimeStamp = request.getStringParameter(CMUrlConstants.PARAM_CLIENT_TIMESTAMP, null);
        if (clientTimeStamp != null)
        {
            info.put("Client Timestamp", clientTimeStamp);
        }

        info.put("Error Code", Integer.toString(errorCode));
        info.put("Error Message", details);

        if (throwable != null)
        {
            // The entry is added even when the throwable's message is null.
            info.put("Error Details", throwable.getMessage());
        }

        final String comments = request.getStringParameter(CMUrlConstants.PARAM_CONTENT_BODY, null);
        if (comments != null)
        {
            info.put("Comments", comments);
        }

        // A failing notification is logged and swallowed, so the caller still gets its
        // CMException.
        try
        {
            notifier.notify(info);
        }
        catch (Exception e)
        {
            VM.log(CLASS, 2, "Failed admin notification", e);
        }

        if (throwable != null)
        {
            return new CMException(errorCode, details, throwable);
        }

        return new CMException(errorCode, details);
    }
}
