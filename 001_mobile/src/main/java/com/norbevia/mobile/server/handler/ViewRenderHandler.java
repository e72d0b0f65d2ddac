/*
 * Serves one page of a stored render as an HTML response and records each successful view in the
 * database history log. The renderer and history logger are built once in the constructor from the
 * given configuration, database and stores, and are shared by every request.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IHistoryLogger;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.DBHistoryLogger;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ReportRenderer;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.task.IThreadPool;

public class ViewRenderHandler implements IHandler
{
    private final ReportRenderer reportRenderer;
    private final IHistoryLogger historyLogger;
    
	public static final String PROMPT_COMRESSION = "Debug.PromptCompression";
	
	public ViewRenderHandler(final SCConfiguration configuration, 
			final IMobileDatabase database, 
			final IInputStreamFactory inputStreamFactory, 
			final IC8Configuration c8Configuration, 
			final IPersistenceStore tmpStore, 
			final IThreadPool threadPool,
			final IPromptFiller promptFiller)
	{
		this.reportRenderer = new ReportRenderer(configuration, database, inputStreamFactory, c8Configuration, tmpStore);
		this.historyLogger = new DBHistoryLogger(database);
	}
    
    public String getName()
    {
        return "view render";
    }
    
    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
    	// The defaults are no render id (-1), output format html and page 1; of these, only a
    	// missing render id is rejected, with error 1136.
    	int renderID = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
        String reportOutputFormat = request.getStringParameter(CMUrlConstants.PARAM_RENDER_OUTPUT_FORMAT, "html");
        int page = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, 1);
        
    	if (renderID == -1)
    		throw new CMException(1136, new String[] { String.valueOf(renderID) }, "missing render ID");
    	
    	// The activity is logged only after getPage returns, so a render that throws leaves no
    	// history entry.
    	SCResponse response = SCResponse.fromHtml(reportRenderer.getPage(session, request, renderID, reportOutputFormat, page));
    	// activity type 4: render viewed
    	historyLogger.logActivity(session.getUserId(), 4, renderID, "");
                    
        return response;
    }
}
