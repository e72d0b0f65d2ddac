/*
 * Handles a drill-through request and answers with an HTML page or with a render description built
 * as XML tags and converted to JSON. handleRequestImpl sends requests carrying an ActiveReport
 * context ID to a separate handler and goto requests to the goto page. Otherwise it reads the
 * context string, which sets two flags in a shared boolean array: whether the context came from
 * viewer parameters, and whether it is a package drill. Those flags and the platform's fidelity
 * setting for the target's item type choose the viewer path or the CMS path, converting the
 * context between viewer and active form when needed. Each path either looks up an earlier render
 * for the same user, target and parameters, or starts a new drill-through render through the
 * report manager.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.TempStoreHelper;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.drill.DrillContextConvertor;
import com.norbevia.mobile.server.drill.DrillHandlerHelper;
import com.norbevia.mobile.server.drill.IDrillContextConvertor;
import com.norbevia.mobile.server.drill.IDrillHandlerHelper;
import com.norbevia.mobile.server.factory.RSServiceFactory;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Holds collaborators that are built once in the constructor and reused for every request this
 * handler serves.
 */
public class DrillThrough3Handler extends BaseHandler
{
	private static final Class<DrillThrough3Handler> CLASS = DrillThrough3Handler.class;

	/**
	 * Slot indexes into the flag array that getDrillContextString fills in and handleRequestImpl
	 * reads.
	 */
	private final static int NOTESINDEX_IS_VIEWER_BASED = 0;
	private final static int NOTESINDEX_IS_PACKAGE_DRILL = 1;

	private final IConfiguration			configuration;
	private final IMobileDatabase				database;
	private final IInputStreamFactory			inputStreamFactory;
	private final IC8Configuration				c8Configuration;
	private final SCReportManager				reportManager;
	private final IPersistenceStore				tmpStore;
	private final IDrillHandlerHelper			drillHelper;
	private final IDrillContextConvertor		drillContextConvertor;

	protected Exception							m_exception;

	/**
	 * The report manager gets a new portal tree query machine factory and null as its third
	 * argument. The drill helper and the context convertor share the same stream factory and
	 * configuration, because the convertor wraps the helper.
	 */
	public DrillThrough3Handler(SCConfiguration configuration, IMobileDatabase database, IInputStreamFactory inputStreamFactory, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IThreadPool threadPool)
	{
		this.configuration = configuration;
		this.database = database;
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
		C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
		this.reportManager = new SCReportManager(inputStreamFactory, database, null, c8Configuration, tmpStore, configuration, threadPool, portalTreeQueryMachineFactory);
		this.tmpStore = tmpStore;
		this.drillHelper = new DrillHandlerHelper(inputStreamFactory, c8Configuration);
		this.drillContextConvertor = new DrillContextConvertor(drillHelper);
	}

	public String getName()
	{
		return "drill through vesion 3";
	}

	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
	{
		// handleRequestImpl returns either a ready SCResponse or a plain string such as the empty
		// render element, and buildResponse turns it into a response in the requested format.
		return BaseHandler.buildResponse(handleRequestImpl(session, request), request.getFormat());
	}
	
	public Object handleRequestImpl(SCUserSession session, ISCRequest request) throws Exception
	{

		// 0 : is viewer based
		// 1 : is package drill not authored drill

		String xtsPage = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_XTS_M, null);
		// Only the exact value "true" triggers the goto page. Any other value, or a missing
		// parameter, falls through to a normal drill.
		String invokeGoto = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_INVOKE_GOTO, null);
		// Both flags start false and can only be switched on inside getDrillContextString, so a
		// context from the context XML or context ID parameters leaves them false.
		boolean[] notes = new boolean[2];

		notes[NOTESINDEX_IS_VIEWER_BASED] = false;
		notes[NOTESINDEX_IS_PACKAGE_DRILL] = false;

		// An ActiveReport context ID takes precedence over every other parameter, including the
		// goto checks below.
		String arContextId = request.getStringParameter(CMUrlConstants.PARAM_AR_CONTEXT_ID, null);
		if (arContextId != null)
		{
			ActiveReportWebAppDrillHandler handler = new ActiveReportWebAppDrillHandler(database);
			return handler.handleRequest(request);
		}	
		// Only the exact page name "portal/goto2.xts" selects the goto page.
		if (xtsPage != null && "portal/goto2.xts".equals(xtsPage))
		{
			// use this to redirect the webview to the goto page
			return drillthroughWithGotoPage(session, request);
		}
		else if (invokeGoto != null && "true".equals(invokeGoto))
		{
			return drillthroughWithGotoPage(session, request);
		}
		else
		{
			// Throws CMException when no context parameter is present, so the context string is
			// never null past this point.
			String context = getDrillContextString(request, notes);

			IDrillthroughContext drillContext = getDrillContext(request, context, notes[NOTESINDEX_IS_VIEWER_BASED], notes[NOTESINDEX_IS_PACKAGE_DRILL]);
			// The target path comes from the parsed context, and the flags are passed so the
			// helper can resolve the target for viewer-based and package drills.
			C8.PortalItem drillTarget = getDrillTarget(session, request, notes[NOTESINDEX_IS_VIEWER_BASED], notes[NOTESINDEX_IS_PACKAGE_DRILL], drillContext.getTargetCmPath());

			//check if viewer is enabled
			boolean fidelityEnabled = false;
			OutputTypeManager oMgr = OutputTypeManager.getInstance();
			int itemType = drillTarget.itemType;

			// The four cases are: viewer-based with fidelity renders through the viewer unchanged;
			// viewer-based without fidelity converts to an active context for the CMS path;
			// non-viewer with fidelity converts to a viewer context; non-viewer without fidelity
			// goes to the CMS path with the original string.
			if (notes[NOTESINDEX_IS_VIEWER_BASED] == true)
			{
				fidelityEnabled = (oMgr.isFidelityEnabled(session.getPlatformID(), itemType) ? true : false);
				if (fidelityEnabled)
				{
					return drillthroughWithViewer(session, request, drillTarget, drillContext);
				}
				else
				{
					IDrillthroughContext activedrillContext = convertViewerToActive(request, drillContext, context);
					// The converted context's XML replaces the raw viewer string, so any context
					// saved for a later prompt round-trip is in the active form.
					return drillthroughWithCMS(session, request, drillTarget, activedrillContext, activedrillContext.toXML());
				}
			}
			else
			{
				fidelityEnabled = (oMgr.isFidelityEnabled(session.getPlatformID(), itemType) ? true : false);
				if (fidelityEnabled)
				{
					IDrillthroughContext viewerdrillContext = convertActiveToViewer(request, drillContext, context);
					return drillthroughWithViewer(session, request, drillTarget, viewerdrillContext);
				}
				return drillthroughWithCMS(session, request, drillTarget, drillContext, context);
			}
		}
	}

	/**
	 * Unlike the CMS path, the output format defaults to "json" here, so an absent format still
	 * allows the check-existing branch.
	 */
	private Object drillthroughWithViewer(SCUserSession session, ISCRequest request, C8.PortalItem drillTarget, IDrillthroughContext drillContext) throws CMException, UnsupportedEncodingException, Exception, IOException
	{
		String outputFormat = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, "json");
		String checking = request.getStringParameter(CMUrlConstants.PARAM_RENDER_CHECK_EXISTING, "false");
		
		// Default PARAM_WAITFOR to its minimum value
		String waitfor = request.getStringParameter(CMUrlConstants.PARAM_WAITFOR, CMUrlConstants.PARAM_WAITFOR_MIN_VALUE);
		// Writes the effective wait value back under the first parameter name, so later readers of
		// this request see at least the minimum even when the client sent none.
		request.setStringParameter(CMUrlConstants.PARAM_WAITFOR[0], waitfor);
		
		// Check-only mode starts no render. With no earlier render the answer is a render element
		// with id 0 and the target's storeId, and no time or type tags.
		if (outputFormat != null && outputFormat.equals("json") && checking.equals("true"))
		{
			IRenderRow render = database.getLatestDrillTargetRender(session.getUserId(), drillTarget.storeID, drillContext.generateParmasString());

			int renderID = (render != null ? render.getIntField(RenderField.RENDERID) : 0);

			StringBuffer result = new StringBuffer();
			result.append(SLHelper.openTag("render"));
			result.append(SLHelper.openTag("id"));
			result.append(renderID);
			result.append(SLHelper.closeTag("id"));
			result.append(SLHelper.openTag("storeId"));
			result.append(drillTarget.storeID);
			result.append(SLHelper.closeTag("storeId"));

			// conditionally add a render time tag
			if (renderID != 0)
			{
				appendRenderExtraInfo(render, result);
			}
			result.append(SLHelper.closeTag("render"));
						
			// Wrap the result in a json element
			return SCResponse.xml2json(result.toString(), false);
		}
		else
		{
			// The connection is built from a copy of the request, so changes made while talking to
			// the dispatcher do not touch the incoming request.
			C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy());
			IRenderRow renderRow = null;

			// No prompt answers are passed, so values come only from the drill context.
			renderRow = reportManager.runDrillThroughReport("html", request, c8Connection, inputStreamFactory, null, drillTarget, drillContext, true, false);

			if (renderRow != null)
			{
				// rethrow possible cms exceptions
				CMException ex = (CMException) renderRow.getException();
				if (ex != null)
				{
					throw ex;
				}
			}

			if (renderRow != null)
			{
				if (renderRow.getException() == null)
				{
					int renderIDInt = renderRow.getIntField(RenderField.RENDERID);
					// A prompt page is served only when the render has finished and its row is
					// flagged as a prompt page. Otherwise the normal render description is
					// returned, even while the render is still running.
					if (RenderWatcher.isRenderComplete(renderIDInt, 0) && renderRow.getBooleanField(RenderField.IS_PROMPT_PAGE))
					{
						try
						{
							String page = obtainPromptPage(renderIDInt, tmpStore, request.getSession().isWebApp(), c8Configuration.getC8GatewayUrl(), c8Configuration.getC8DispatcherUrl());
							return SCResponse.fromHtml(page);
						}
						catch (IOException e)
						{
							VM.log(CLASS, 3, "error retrieving prompt page from temporary store for render:" + renderRow.getIntField(RenderField.RENDERID));
							throw e;
						}
					}
					else
					{
						String response = generateRenderResponse(renderRow);
						// adds 'inProgress' status to json if render is still in progress
						return addInProgToResponse(renderRow, response, waitfor);
					}
				}
				else
				{
					throw renderRow.getException();
				}
			}
		}
		
		// Reached only when no render row came back. This plain string is returned without JSON
		// wrapping.
		String nullRenderResponse = "<render id=\"0\"/>";

		return nullRenderResponse;
	}

	private SCResponse drillthroughWithGotoPage(SCUserSession session, ISCRequest request) throws CMException, UnsupportedEncodingException, Exception, IOException
	{
		// The goto page stream is read fully into a string and returned as HTML.
		String page = CMStringHelper2.streamToString(getGotoPage(request));
		return SCResponse.fromHtml(page);
	}

	/**
	 * Stores the context's prompt answers on a per-request RS service, gets a prompt ID, and
	 * resolves it to prompt values before starting a render with forceCMS set. When the render
	 * reports a prompt exception, the context string is saved to the temp store and its ID is
	 * returned as ctxID, which a follow-up request can send back as the context ID parameter.
	 */
	private SCResponse drillthroughWithCMS(SCUserSession session, ISCRequest request, C8.PortalItem drillTarget, IDrillthroughContext drillContext, String context) throws CMException, UnsupportedEncodingException, Exception, IOException
	{
		String outputFormat = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
		String checking = request.getStringParameter(CMUrlConstants.PARAM_RENDER_CHECK_EXISTING, "false");


		if (null == drillTarget)
		{
			throw new CMException(1000, "drill through target is null");
		}
		// The format has no default here, so a request without a format never takes this
		// check-only branch.
		if (outputFormat != null && outputFormat.equals("json") && checking.equals("true"))
		{
			IRenderRow render = database.getLatestDrillTargetRender(session.getUserId(), drillTarget.storeID, drillContext.generateParmasString());

			int renderID = (render != null ? render.getIntField(RenderField.RENDERID) : 0);

			StringBuffer result = new StringBuffer();
			result.append(SLHelper.openTag("render"));
			result.append(SLHelper.openTag("id"));
			result.append(renderID);
			result.append(SLHelper.closeTag("id"));

			// conditionally add a render time tag
			if (renderID != 0)
			{
				appendRenderExtraInfo(render, result);
			}
			result.append(SLHelper.closeTag("render"));

			// Wrap the result in a json element
			return SCResponse.xml2json(result.toString(), false);		

		}

		String promptID = null;
		String storeID = drillTarget.storeID;
		String label = drillTarget.defaultName;
		
		C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8Configuration.getC8DispatcherUrl(), request.createRequestCopy());

		// The service is created per request from the cookie hash and this request's connection.
		RSService rs = RSServiceFactory.getInstance().create(request.getCookies().getHash(), c8Connection);
		
		if (drillContext != null)
		{
			if (drillContext.toPromptAnswer() != null && null == promptID)
			{
				String promptAnswers = drillContext.toPromptAnswer();
				VM.log(CLASS, 0, "promptAnswers from drillContext:" + promptAnswers);
				rs.storePromptAnswers(promptAnswers);
			}
		}

		// Generated after the answers are stored, so the ID can refer to those answers.
		promptID = rs.generatePromptID();

		String prompts = "";
		if (promptID != null)
		{
			// interactive report
			if (drillTarget.itemType == 57)
			{
				// For item type 57, which appendRenderExtraInfo names interactiveReport, the
				// prompt ID itself is passed on instead of resolved answers.
				prompts = promptID;
			}
			else
			{
				try
				{
					prompts = rs.getPromptAnswersFromPromptID(promptID);
				}
				catch (Exception e)
				{
					VM.log(CLASS, 0, "Error getting prompt answers from prompt ID:" + promptID);
					throw e;
				}
			}
		}
		
		boolean forceCMS = true;
		// Unlike the viewer path, prompts are passed and forceCMS is true.
		IRenderRow renderRow = reportManager.runDrillThroughReport("html", request, c8Connection, inputStreamFactory, prompts, drillTarget, drillContext, false, forceCMS);

		if (renderRow.hasPromptException())
		{
			// The saved context lets the client answer the prompts and then repeat the drill by
			// ctxID without resending the context.
			String contextID = tmpStore.createTempPath("ctx", "", "", true);
			TempStoreHelper.saveString(tmpStore, contextID, context);
			VM.log(CLASS, 3, "drillthrough 3:" + renderRow.getException().getMessage());

			StringBuffer result = new StringBuffer();

			result.append(SLHelper.openTag("DrillThrough"));
			result.append(SLHelper.openTag("storeId"));
			result.append(storeID);
			result.append(SLHelper.closeTag("storeId"));
			result.append(SLHelper.openTag("label"));
			result.append(label);
			result.append(SLHelper.closeTag("label"));
			result.append(SLHelper.openTag("promptId"));
			result.append(promptID);
			result.append(SLHelper.closeTag("promptId"));
			result.append(SLHelper.openTag("ctxID"));
			result.append(contextID);
			result.append(SLHelper.closeTag("ctxID"));
			result.append(SLHelper.closeTag("DrillThrough"));
			
			// Wrap the result in a json element
			return SCResponse.xml2json(result.toString(), false);		
		}
		else
		{
			StringBuffer result = new StringBuffer();
			result.append(SLHelper.openTag("render"));
			result.append(SLHelper.openTag("id"));
			result.append(renderRow.getIntField(RenderField.RENDERID));
			result.append(SLHelper.closeTag("id"));

			// conditionally add a render time tag
			if (renderRow.getIntField(RenderField.RENDERID) != 0)
			{
				result.append(SLHelper.openTag("renderTime"));
				result.append(CMStringHelper2.formatDateTime(renderRow.getRenderTime()));
				result.append(SLHelper.closeTag("renderTime"));
			}
			result.append(SLHelper.closeTag("render"));
			
			// Wrap the result in a json element
			return SCResponse.xml2json(result.toString(), false);		
		}		
	}

	// adds render time, type and item type tags
	private void appendRenderExtraInfo(IRenderRow render, StringBuffer result)
	{
		result.append(SLHelper.openTag("renderTime"));
		result.append(CMStringHelper2.formatDateTime(render.getRenderTime()));
		result.append(SLHelper.closeTag("renderTime"));
		result.append(SLHelper.openTag("type"));
		// Item type 57 maps to the active report type, and every other value maps to the plain
		// report type.
		String type = (render.getIntField(RenderField.PORTALITEM_TYPE) == 57) ? UserHandler.ACTIVE_REPORT_TYPE : UserHandler.REPORT_TYPE;
		result.append(type);
		result.append(SLHelper.closeTag("type"));
		result.append(SLHelper.openTag("itemType"));
		// Maps known item types to names, so 56 gives "dashboard" and 54 gives "reportView". Any
		// type not listed, including 0, gives "report".
		String itemType = (render.getIntField(RenderField.PORTALITEM_TYPE) == 57) ? "interactiveReport" : (render.getIntField(RenderField.PORTALITEM_TYPE) == 56) ? "dashboard"
					: (render.getIntField(RenderField.PORTALITEM_TYPE) == 52) ? "query" : (render.getIntField(RenderField.PORTALITEM_TYPE) == 53) ? "analysis" : (render.getIntField(RenderField.PORTALITEM_TYPE) == 55) ? "shortcut"
							: (render.getIntField(RenderField.PORTALITEM_TYPE) == 54) ? "reportView" : (render.getIntField(RenderField.PORTALITEM_TYPE) == 65) ? "activeReportView" : "report";
		result.append(itemType);
		result.append(SLHelper.closeTag("itemType"));
	}

	/**
	 * Tries the context XML parameter first, then a context saved in the temp store under the
	 * given context ID. Only when both are missing does it fall back to the authored-drill and
	 * package-drill viewer parameters, which set the flags. For example, with only an
	 * authored-drill value the flags become viewer-based true and package drill false.
	 */
	private String getDrillContextString(ISCRequest request, boolean[] notes) throws CMException, IOException
	{
		String context = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_XML, null);
		if (null == context)
		{
			String ctxID = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_ID, null);
			if (null != ctxID)
			{
				context = TempStoreHelper.readString(tmpStore, ctxID, true);
			}
		}
		if (context != null)
		{

			String outputFormat = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
			// Decoding happens only when a format is given and is not "xml". A "json" format
			// decodes the string, and a missing format leaves it unchanged. Viewer parameter
			// contexts are never decoded here.
			if (outputFormat != null && !outputFormat.equals("xml"))
			{
				context = URLDecoder.decode(context, "UTF-8");
			}
		}
		else
		{

			context = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_AUTHORED_DRILL, null);

			// context is null, so go to package_drill
			if (context == null)
			{

				context = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_PACKAGE_DRILL, null);

				if (context != null)
				{
					// A package drill is always viewer-based as well, so both flags are set
					// together.
					notes[NOTESINDEX_IS_PACKAGE_DRILL] = true;
					notes[NOTESINDEX_IS_VIEWER_BASED] = true;
				}
			}
			else
			{
				notes[NOTESINDEX_IS_VIEWER_BASED] = true;

			}

		}

		// Reached only when none of the four sources gave a value.
		if (null == context)
		{
			throw new CMException(1000, "drill through context is null");
		}

		return context;

	}

	/**
	 * These wrappers pass their arguments unchanged to the drill helper.
	 */
	private IDrillthroughContext getDrillContext(ISCRequest request, String context, boolean viewerBased, boolean packageDrill) throws CMException, IOException
	{
		return drillHelper.getDrillContext(request, context, viewerBased, packageDrill);
	}

	private C8.PortalItem getDrillTarget(SCUserSession session, ISCRequest request, boolean viewerBased, boolean packageDrill, String targetCMPath) throws CMException, IOException
	{
		return drillHelper.getDrillTarget(session, request, viewerBased, packageDrill, targetCMPath);
	}

	private InputStream getGotoPage(ISCRequest request)
	{
		return drillHelper.getGotoPage(request);
	}

	/**
	 * These wrappers pass their arguments unchanged to the context convertor, including the raw
	 * context string, which the convertor receives alongside the parsed context.
	 */
	private IDrillthroughContext convertViewerToActive(ISCRequest request, IDrillthroughContext viewer, String ctxString) throws CMException, IOException
	{
		return drillContextConvertor.convertViewerToActive(request, viewer, ctxString);
	}

	private IDrillthroughContext convertActiveToViewer(ISCRequest request, IDrillthroughContext active, String sActiveContext) throws CMException, IOException
	{
		return drillContextConvertor.convertActiveToViewer(request, active, sActiveContext);
	}

}
