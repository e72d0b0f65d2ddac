/*
 * Answers a run-report request either by returning the prompts still to be answered or by starting
 * the report. After an execute-permission check, handleRequestWithCCS resolves the portal item and
 * runs it at once if it has no prompts. Otherwise it asks the RDS service for prompts. When the
 * report carries widgets with their own prompts, the widgets are walked in order from a
 * client-supplied index. Each answered widget's answers are kept under a temp-store path, and the
 * first widget that still has prompts is returned with the widget index, path and widget list, so
 * the next request can resume. Without widgets, the report's own prompts may be pre-filled by an
 * IPromptFiller before being returned. Once nothing is left to ask, the report runs through
 * SCReportManager, or directly through CCS when a format is requested.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.BuxPromptHelper;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.TempStoreHelper;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.server.bus.PermissionRetrieverImpl;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class RunReportHandler implements IHandler
{
    private static final Class<RunReportHandler> CLASS = RunReportHandler.class;
    /**
     * Configuration key that turns on compressed prompt responses; it is on when unset.
     */
    public static final String PROMPT_COMRESSION = "Debug.PromptCompression";
    
    private final SCConfiguration configuration;
    private final IInputStreamFactory inputStreamFactory;
    private final IC8Configuration c8Configuration;
    /**
     * May be null, in which case report prompts are never filled automatically.
     */
    private final IPromptFiller promptFiller;
    private final SCReportManager reportManager;
    private final IPersistenceStore tmpStore;
    
    public RunReportHandler(
        SCConfiguration configuration,
        IMobileDatabase database,
        IInputStreamFactory inputStreamFactory,
        IC8Configuration c8Configuration,
          IPersistenceStore tmpStore, 
        IThreadPool threadPool,
        IPromptFiller promptFiller,
        C8PortalTreeQueryMachineFactory portalQueryMachineFactory)
    {
        this.configuration = configuration;
        this.inputStreamFactory = inputStreamFactory;
        this.c8Configuration = c8Configuration;
        this.promptFiller = promptFiller;
        
        this.reportManager = new SCReportManager(inputStreamFactory, database, null,c8Configuration, tmpStore, configuration, threadPool, portalQueryMachineFactory);
        this.tmpStore=tmpStore;
    }
    
    @Override
    public SCResponse handleRequest(SCUserSession userSession, ISCRequest request) throws Exception
    {
        // Permission is checked from the same resource, path and source parameters used to find
        // the item, before any RDS call or run.
        checkExecutePermission(userSession, request);
        
        return handleRequestWithCCS(userSession, request);
    }

    /*
     * Handles the CCS part of run report, either returning a prompt page or
     * running the report.
     */
    private SCResponse handleRequestWithCCS(SCUserSession session, ISCRequest req) throws Exception
    {
        String reportPath = req.getStringParameter(CMUrlConstants.PARAM_REPORT_PATH, null);
        String reportSource = req.getStringParameter(CMUrlConstants.PARAM_REPORT_SOURCE, null);
        String storeID = req.getStringParameter(CMUrlConstants.PARAM_RESOURCE, null);
        String fmt = req.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
        String reportOutputFormat = req.getStringParameter(CMUrlConstants.PARAM_RENDER_OUTPUT_FORMAT, null);
        // Only values starting with a lowercase "t" turn reprompt on: "true" does, "True" does
        // not.
        boolean reprompt = req.getStringParameter(CMUrlConstants.PARAM_REPROMPT, "false").startsWith("t");

        // These answers apply to the first prompt description asked for; the widget loop and the
        // prompt filler may replace them later.
        String promptAnswers = reportManager.extractPromptAnswers(req);

        // FIND THE ITEM
        C8.PortalItem item = session.getC8PortalTree().findItem(storeID, reportPath, reportSource);
        
        // If we don't have prompts, we don't need to ask the prompt question.  We just jump right to
        // run it.  The only reason we really look at the prompt stuff at all is for being able to show
        // a prompt page at all.
        C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), req.createRequestCopy());
        // The RDS endpoint is the dispatcher URL plus "/rds", called with the request's cookie
        // hash.
        CCSService ccs = new CCSService(req, req.getCookies().getHash(), c8Configuration.getC8DispatcherUrl()+"/rds", inputStreamFactory);
        if (!item.prompt)
        {
            // Items without prompts run with no output format and the flag false, and the response
            // holds only the run response, not the status added on other paths.
            IRenderRow renderRow = reportManager.runReport(null, req, c8Connection, inputStreamFactory, promptAnswers, item, false);
            return SCResponse.fromXml(reportManager.getRunRenderResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID)));
        }

        // TRY ASKING FOR PROMPTS
        try {
            
            // CHECK FOR BUX PROMPTS.  That is, when a report has a widget on it that collects input through prompts that
            // we answer as a unit.
                        
            String tmpPath = req.getStringParameter(CMUrlConstants.PARAM_BUX_TEMPID, null);
            List<String> buxPrompts;
            String storeIDs = req.getStringParameter(CMUrlConstants.PARAM_WIDGET_STOREIDS, null);
            // A client resuming the widget walk sends back the widget list from the sids
            // attribute, which saves another RDS call; on the first request the list comes from
            // the report's prompt response.
            if (storeIDs != null)
            	buxPrompts = BuxPromptHelper.getStoreIDs(storeIDs);
            else{
            	Element promptsEl = ccs.getPromptResponseElement("/reportPrompts/report/" + item.storeID, (Map)null);
            	buxPrompts = BuxPromptHelper.getStoreIDs(promptsEl);
            }
                        
            // IF THERE ARE WIDGETS
            
            if (buxPrompts.size() > 0)
            {

                // DETERMINE WHICH WIDGET TO START FROM
                String buxWidgetID = req.getStringParameter(CMUrlConstants.PARAM_WIDGETID, null);
                               
                // The wid attribute returned earlier sets where to resume; the walk starts at 0
                // when it is absent. A non-numeric value makes parseInt throw
                // NumberFormatException.
                int curWidgetIdx = buxWidgetID != null ? Integer.parseInt(buxWidgetID) : 0;
                                
                // Start assembling the tempstore path if we haven't started it yet.
                if (tmpPath == null)
                    tmpPath = tmpStore.createTempPath("bux", "", "", true);
                
                // SEE WHICH WIDGETS HAVE PROMPTS
                for (; curWidgetIdx < buxPrompts.size(); ++curWidgetIdx)
                {
                    String buxStoreID = buxPrompts.get(curWidgetIdx);
                    C8.PortalItem buxItem = session.getC8PortalTree().findItem(buxStoreID, null, null);
                    
                    // REQUEST THE PROMPTS FOR THE BUX WIDGET
                    
                    Element promptsEl = null;
                    try {
                        promptsEl = ccs.describePrompts(buxItem, promptAnswers, reprompt);
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        // An RDS-ERR-1018 failure is taken to mean the widget has no prompts. Any
                        // other failure, including one with no message, is rethrown.
                        if (msg != null && msg.contains("RDS-ERR-1018")) {
                            // this is likely to be a report embedded in dashboard to get invoked in the bux prompting
                            // scenario. It may not have prompts. Ignore the error and continue
                            VM.log(CLASS, 2, "Trying to get prompts for a dashbaord embedded report (" + buxItem.storeID + ") " +
                                    "got RDS-ERR-1018 error. Ignore the error and assume the report does not have prompts. - " + msg);
                        } else {
                            throw e;
                        }
                    }
                    if(promptsEl != null){
                    	// IF THE WIDGET HAS PROMPTS THEN RETURN THEM
		                    if (CCSService.hasPromptItems(promptsEl))
		                    {
		                        // The resume attributes are added only when a prompts child
		                        // exists; the prompts are returned either way.
		                        Element pEl = promptsEl.element("prompts"); 
		                        if(pEl != null){
		                            DOM4JUtil.addAttribute(pEl, "wid", Integer.toString(curWidgetIdx));
		                            DOM4JUtil.addAttribute(pEl, "tid", tmpPath);
		                            DOM4JUtil.addAttribute(pEl, "sids", BuxPromptHelper.listToString(buxPrompts));	
		                        }
		                        String promptDescription = DOM4JUtil.prettyPrint(promptsEl);
		                        
		                        // When compression is on it wins over JSON, so fmt is ignored.
		                        if (Boolean.TRUE == configuration.getBoolean(PROMPT_COMRESSION, Boolean.TRUE))
			                    {
			                    	return SCResponse.fromBytes(SCResponse.compress(promptDescription), CMUrlConstants.CONTENT_TYPE_MOB_PROMPT_COMPRESSED);
			                    }
		                        
		                        // CONVERT TO JSON IF NECESSARY
		                        if (fmt != null)
		                            return SCResponse.xml2json(promptDescription, true);
		                        
		                        return SCResponse.fromXml(promptDescription);
		                    }
                    }
                    // Reached only when this widget has nothing left to ask. Its answers are
                    // stored as tid + "_" + index (path P and widget 2 give "P_2"). The answers
                    // are then cleared, so only the first widget visited receives the request's
                    // answers.
                    TempStoreHelper.saveString(tmpStore, tmpPath + "_" + curWidgetIdx, promptAnswers);
                    promptAnswers = null;
                }

				SCReportManager.BuxPromptSaver buxPromptSaver = buxPrompts.size() > 0 ? SCReportManager.BuxPromptSaver.createBuxPromptSaver(buxPrompts, tmpStore, tmpPath): null;

				// If the loop ran, promptAnswers is null here and the saver supplies the stored
				// widget answers. If the resume index was already past the list, the request's
				// answers are still passed.
				IRenderRow renderRow = runReportViaReportManager(session, req, promptAnswers, item, c8Connection, buxPromptSaver);
                
				//if job is synchronous, render may be completed
				//need to check the status and include it into the response also
				return SCResponse.fromXml(reportManager.getRunRenderResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID))+reportManager.getRunRenderStatus(renderRow.getIntField(RenderRow.RenderField.RENDERID)));
                
                
            } else {
	            
            	// THE REPORT / DASHBOARD HAS PROMPTS.  ASK THEM ABOUT THE PROMPTS.
            	Element promptsEl = ccs.describePrompts(item, promptAnswers, reprompt);
	            
    			// The filler is consulted only when real prompt items exist. Its answers and
    			// prompts replace the current ones, so the check below sees what the filler left
    			// unanswered.
    			if (CCSService.hasPromptItems(promptsEl) && promptFiller != null)
    			{
    			    IPromptFiller.FillPromptsResponse fpr = promptFiller.fillPrompts(req, promptsEl, promptAnswers);
    			    if (fpr.forcedResponseStatus != null) {
    			        // this means that the filler wants us to return its answer immediately
    			        return SCResponse.fromXml(fpr.forcedResponseStatus, "");
    			    }
    			    promptAnswers = fpr.promptAnswers;
    			    promptsEl = fpr.prompts;
    			}           	
            	
            	// IF THERE ARE PROMPTS RETURN THEM
            	if (CCSService.hasPromptItems(promptsEl))
            	{
                    String promptDescription = DOM4JUtil.prettyPrint(promptsEl);
                    
                    if (Boolean.TRUE == configuration.getBoolean(PROMPT_COMRESSION, Boolean.TRUE))
                    	return SCResponse.fromBytes(SCResponse.compress(promptDescription), CMUrlConstants.CONTENT_TYPE_MOB_PROMPT_COMPRESSED);
                    
                    // CONVERT TO JSON IF NECESSARY
                    if (fmt != null)
                        return SCResponse.xml2json(promptDescription, true);
                    
                    return SCResponse.fromXml(promptDescription);
            	}
            } 
        }
        catch (IOException ex) {
            // Only an IOException is swallowed: it is logged at level 3 and the report then runs
            // with the current answers. Other exceptions propagate.
            VM.log(CLASS, 3, "Couldn't chat with RDS.", ex);
        }

        // IF THERE ARE PROMPTS, DUMP THEM OUT
        if (promptAnswers != null)
        	VM.log(CLASS, 0, "prompt answers: "+promptAnswers);
        
        // RUN THE ITEM
        if (fmt == null)
        {
        	// Without fmt the run goes through the report manager, using the requested render
        	// output format, and the response carries both the run response and its status.
        	IRenderRow renderRow = reportManager.runReport(reportOutputFormat, req, c8Connection, inputStreamFactory, promptAnswers, item, true);
        	return SCResponse.fromXml(reportManager.getRunRenderResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID))+reportManager.getRunRenderStatus(renderRow.getIntField(RenderRow.RenderField.RENDERID)));
        }

        // With fmt the report runs directly through CCS, bypassing the report manager. The whole
        // output is read into memory and sent as "text/" + fmt, so "html" gives "text/html".
        IRunResponse runResponse = ccs.runReport(item.storeID, promptAnswers, fmt);
        byte[] bytes = inputStreamFactory.slurp(runResponse.getRunOutput());
        return SCResponse.fromBytes(bytes, "text/" + fmt);
    }
    
    protected IRenderRow runReportViaReportManager(
    		SCUserSession session, 
    		ISCRequest req, 
    		String promptAnswers,
    		C8.PortalItem item, 
    		C8Connection c8Connection, 
    		SCReportManager.BuxPromptSaver buxPromptSaver) throws CMException{
    	// Overridable hook: runs with no output format, the flag true and the widget prompt saver,
    	// which may be null.
    	return getReportManager().runReport(null, req, c8Connection, inputStreamFactory, promptAnswers, item, true, buxPromptSaver);
    }
    
    /**
     * Returns the manager built in the constructor; subclasses overriding
     * runReportViaReportManager can reach it through this accessor.
     */
    protected SCReportManager getReportManager(){
    	return this.reportManager;
    }
    
    /**
     * Returns the passport from the request's cookies.
     */
    protected String getPassport(ISCRequest request)
    {
        return request.getCookies().getPassport();
    }
    /**
     * Returns the cookies that should be passed to C8.
     */
    protected Hashtable<String,String> getCookies(ISCRequest request) throws CMException
    {
        return request.getCookies().getHash();
    }
    
    @Override
    public String getName()
    {
        return "run report";
    }
    
    private void checkExecutePermission(SCUserSession userSession, ISCRequest request) throws CMException
    {
        String storeID = request.getStringParameter(CMUrlConstants.PARAM_RESOURCE, null);
        String reportPath = request.getStringParameter(CMUrlConstants.PARAM_REPORT_PATH, null);
        String reportSource = request.getStringParameter(CMUrlConstants.PARAM_REPORT_SOURCE, null);
        PermissionRetrieverImpl.checkExecutePermission(userSession, storeID, reportPath, reportSource);
    }
}
