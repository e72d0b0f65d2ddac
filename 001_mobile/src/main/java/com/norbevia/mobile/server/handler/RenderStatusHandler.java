/*
 * Reports the numeric state code of one render as a single renderStatus element, or an empty body
 * when no render ID is given. The code comes from the first status row that the database, supplied
 * to the constructor, returns for that ID. It stays -1 when there are no rows or the lookup
 * throws. It is also forced to -1 when the user's render list lacks this ID but holds a higher
 * one.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderStatus;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;

import java.util.List;

public class RenderStatusHandler implements IHandler
{
    private static Class CLASS = RenderStatusHandler.class;

    private final IMobileDatabase database;

    public RenderStatusHandler(IMobileDatabase database)
    {
        this.database = database;
    }

    public String getName()
    {
        return "renderStatus";
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException
    {
        StringBuffer result = new StringBuffer();
        // With no render ID, the whole block is skipped and an empty XML string is returned.
        int renderID = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
        int requestedRenderStatus = -1;

        if (renderID != -1)
        {
            try
            {
                // Only the first row's state is used; a failing lookup is logged and leaves the
                // status at -1, so a reply is still built.
                List statusList = database.findRenderStatusByRenderId(renderID);
                if (!statusList.isEmpty())
                {
                    requestedRenderStatus = ((RenderStatus) statusList.get(0)).getState().getCode();
                }
            }
            catch (Exception e)
            {
                VM.log(CLASS, 3,
                        "can't retrieve status for renderID: " + renderID + "Exception: " + e);
            }

            boolean renderExists = false;
            boolean newerRenderExists = false;

            // Lists the session user's renders, limited to output formats supported for the
            // session's platform.
            IRenderRow[] renders = database.browseRenders(session.getUserId(), true, OutputTypeManager.getInstance()
                    .getSupportedOutputFormatsForPlatform(session.getPlatformID()));

            // Null entries are skipped, and "newer" means a numerically higher ID: asked for 40
            // with a list of 41 and 42, renderExists stays false and newerRenderExists becomes
            // true, so the reply is -1.
            for (int i = 0; i < renders.length; i++)
            {
                if (renders[i] != null && renders[i].getIntField(RenderRow.RenderField.RENDERID) == renderID)
                {
                    renderExists = true;
                }

                if (renders[i] != null && renders[i].getIntField(RenderRow.RenderField.RENDERID) > renderID)
                {
                    newerRenderExists = true;
                }
            }

            // if a report is running on a device, and then the user runs the same
            // report again on another device, then the status of the first report is cancelled.
            if (!renderExists && newerRenderExists)
            {
                // This discards any state read from the status rows above, even a valid one.
                requestedRenderStatus = -1;
                VM.log(CLASS, 3,
                        "Running same report on multiple devices under same userID simultaneously. RenderID: "
                                + renderID);
            }

            result.append(SLHelper.openTag("renderStatus"));
            // The code is turned into text before escaping, e.g. -1 becomes "-1".
            result.append(SLHelper.encodeXml("" + requestedRenderStatus));
            result.append(SLHelper.closeTag("renderStatus"));
        }

        return SCResponse.fromXml(result.toString());
    }
}
