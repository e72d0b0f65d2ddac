/*
 * Serves drill-through requests. It parses the drill-through context from the request and finds
 * the target portal item. It then does one of three things: reports the latest existing drill
 * render, returns a prompt description, or runs the target report. The SCReportManager built in
 * the constructor runs reports and builds the render responses. A CCSService bound to the
 * dispatcher's "/rds" endpoint describes the target's prompts. Drill prompt answers are merged
 * into the request's own answers before prompting or running, and the optional prompt filler can
 * supply answers or force a reply.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.server.core.DrillthroughContextFactory;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.dom4j.Element;

public class DrillThroughHandler implements IHandler
{
    protected Exception m_exception;

    /**
     * Tag passed to VM.log for every message this handler writes.
     */
    private final static Class<DrillThroughHandler> CLASS = DrillThroughHandler.class;
    
    private final SCConfiguration configuration;
	private final IMobileDatabase database;
	private final IInputStreamFactory inputStreamFactory;
	private final IC8Configuration c8Configuration;
	/**
	 * May be null; prompts are then sent back to the client without being filled.
	 */
	private final IPromptFiller promptFiller;
	private final SCReportManager reportManager;

    public DrillThroughHandler(SCConfiguration configuration, IMobileDatabase database, IInputStreamFactory inputStreamFactory, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IThreadPool threadPool, IPromptFiller promptFiller)
    {
        this.promptFiller = promptFiller;
        this.configuration = configuration;
		this.database = database;
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
		C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
		// One report manager is built per handler and is shared by every request it serves.
		this.reportManager = new SCReportManager(inputStreamFactory, database, null, c8Configuration, tmpStore, configuration, threadPool, portalTreeQueryMachineFactory);
    }

    @Override
	public String getName() {
        return "drill through";
    }

    @Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
        // Read before branching, so the prompt answers the request carried are available to both
        // the prompting and the running steps.
        String context = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_XML, null);
        String outputFormat = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
        String checking = request.getStringParameter(CMUrlConstants.PARAM_RENDER_CHECK_EXISTING, "false");
        String promptAnswers = reportManager.extractPromptAnswers(request);

        // The context is URL-decoded for any format other than "xml"; when the format is absent or
        // "xml" the parameter is parsed unchanged.
        if(outputFormat != null && !outputFormat.equals("xml"))
        {
            context = URLDecoder.decode(context, "UTF-8");
        }
        		
        IDrillthroughContext drillContext = DrillthroughContextFactory.parseDrillthroughContext(context);

        // The target is looked up by the drill context's CM path alone, with the store ID and
        // third argument passed as null.
        C8.PortalItem item = session.getC8PortalTree().findItem(null, drillContext.getTargetCmPath(), null);

        // A JSON check-existing request only asks whether a render already exists for this user,
        // target store ID and drill parameter string; nothing is run. Example: with no earlier
        // render, renderID is 0 and the reply carries only the renderID element.
        if(outputFormat != null && outputFormat.equals("json") && checking.equals("true"))
        {
            IRenderRow render = database.getLatestDrillTargetRender(session.getUserId(), item.storeID, drillContext.generateParmasString());
             
            int renderID = (render != null) ? render.getIntField(RenderRow.RenderField.RENDERID) : 0;
            
            StringBuffer result = new StringBuffer();
            result.append(SLHelper.openTag("render"));
            result.append(SLHelper.openTag("renderID"));
            result.append(renderID );
            result.append(SLHelper.closeTag("renderID"));
            // A renderID of 0 means no render was found, so the render time is added only for a
            // real render.
            if(renderID != 0)
            {
                result.append(SLHelper.openTag("renderTime"));
                result.append(CMStringHelper2.formatDateTime(render.getRenderTime()));
                result.append(SLHelper.closeTag("renderTime"));
            }
            
            result.append(SLHelper.closeTag("render"));
            
            return SCResponse.xml2json(result.toString(), false);
        }
        
		// The CCSService uses the dispatcher URL with "/rds" appended and the request's cookie
		// hash; below it is used only to describe the target's prompts.
		CCSService ccs = new CCSService(request, request.getCookies().getHash(), c8Configuration.getC8DispatcherUrl() + "/rds", inputStreamFactory, true);
		
        try 
        {
            // Drill-through values are turned into prompt answers and merged with the request's
            // answers, so both the prompt description and the run see them.
            if (drillContext != null  && drillContext.toPromptAnswer() != null)
            {
                String drillPrompt = drillContext.toPromptAnswer();
                promptAnswers = CCSService.mergeDrillPrompts(promptAnswers, drillPrompt);
                VM.log(CLASS, 0, "merging drill-through promptAnswers:" + drillPrompt);
            }
            
            // For any format but JSON, a synchronous run that does not reuse an existing render is
            // tried first. On success its render response is returned at once; if the render row
            // holds an exception, control falls through to the prompt step.
            if((outputFormat == null) || !outputFormat.equals("json"))
            {
                C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy());
                item = session.getC8PortalTree().findItem(null, drillContext.getTargetCmPath(), null);
                IRenderRow renderRow =  reportManager.runDrillThroughReport(outputFormat, request, c8Connection, inputStreamFactory, promptAnswers, item, drillContext, false /*isAsync*/, false /*useExisting*/);

                if(renderRow.getException() == null)
                {
                    return SCResponse.fromXml(reportManager.getRunRenderResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID)));
                }
            }
            
			// Asks for the target's prompts given the answers gathered so far.
			Element promptsEl = ccs.describePrompts(item, promptAnswers, false);
			if (CCSService.hasPromptItems(promptsEl) && promptFiller != null)
            {
                IPromptFiller.FillPromptsResponse fpr = this.promptFiller.fillPrompts(request, promptsEl, promptAnswers);
                // A non-null forced status ends the request with that XML; otherwise the filler's
                // answers and prompts replace the current ones.
                if (fpr.forcedResponseStatus != null)
                {
                	return SCResponse.fromXml(fpr.forcedResponseStatus, "");
                }
                promptAnswers = fpr.promptAnswers;
                promptsEl = fpr.prompts;
            }
            // Prompt items still open after filling are returned for the client to answer, instead
            // of running the report.
            if (CCSService.hasPromptItems(promptsEl))
            {
            	String promptDescription = DOM4JUtil.prettyPrint(promptsEl);
            	// Compression defaults to on when the Debug.PromptCompression setting is absent.
            	// The pretty-printed XML is compressed as UTF-8 bytes and sent with the
            	// compressed-prompt content type; otherwise it is sent as plain XML.
            	if(Boolean.TRUE==configuration.getBoolean("Debug.PromptCompression", Boolean.TRUE))
            	{
            		ByteArrayOutputStream baos = new ByteArrayOutputStream();
            		byte[] compressedPromptDesc = CompressionHelper.compress(promptDescription.getBytes("UTF-8")); 
            		return SCResponse.fromBytes(compressedPromptDesc, CMUrlConstants.CONTENT_TYPE_MOB_PROMPT_COMPRESSED);
            	}
            	return SCResponse.fromXml(promptDescription);
            }
        }
        catch (IOException e)
        {
            // A failure while describing or filling prompts is only logged; the report still runs
            // below with the answers collected up to that point.
            VM.log(CLASS, 3, "Couldn't chat with RDS.", e);
        }

		if (promptAnswers != null)
		{
			VM.log(CLASS, 0, "prompt answers: " + promptAnswers);
		}

		C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy() );
        // JSON requests run synchronously and all other formats run asynchronously; in both cases
        // the reply is built from the render row's ID.
        boolean async = (outputFormat == null) || !outputFormat.equals("json");
        IRenderRow renderRow = reportManager.runDrillThroughReport(outputFormat, request, c8Connection,inputStreamFactory,promptAnswers, item, drillContext, async, false /*useExisting*/);
        
        if((outputFormat != null) && outputFormat.equals("json"))
        {
            // For JSON, a failed run is rethrown to the caller rather than answered with a render
            // response.
            if(renderRow.getException() != null)
            {
                throw renderRow.getException();
            }
            
            int renderID = (renderRow != null) ? renderRow.getIntField(RenderRow.RenderField.RENDERID) : 0;
            return SCResponse.xml2json(reportManager.getRunRenderResponse(renderID), false);
        }            
        
        // Non-JSON formats get the render response as XML.
        return SCResponse.fromXml(reportManager.getRunRenderResponse(renderRow.getIntField(RenderRow.RenderField.RENDERID)));
    }

}
