/*
 * Serves every request under "/report/" by choosing one of four flows from the sub-path: the iOS
 * prompt flow, a drill-through run, a CCS prompt page, or the default run. Each flow finds a
 * portal item in the session's portal tree and gathers prompt answers from request parameters, a
 * prompt ID, the temporary store or a CCS session. It then runs the report through a per-request
 * SCReportManager and returns render XML, HTML or a redirect. The temporary store carries state
 * across requests: drill contexts are saved under a ctxID and widget prompt answers under
 * "tmpPath_index". Later requests, reached through the redirects built here, read that state back.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.BuxPromptHelper;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.TempStoreHelper;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.DrillContextAndTarget;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.input.ldx.LdxReport;
import com.norbevia.mobile.generator.output.html.HtmlDocument;
import com.norbevia.mobile.generator.output.html.HtmlGenerator;
import com.norbevia.mobile.location.Location;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.server.bus.MobileController;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.server.core.DrillthroughContextFactory;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.factory.RSServiceFactory;
import com.norbevia.mobile.server.prompts.PromptAnswers;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.standardedition.StringUtil;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

import groovy.text.SimpleTemplateEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Handler whose name "report" also forms every "/mobileService/report/..." redirect it builds. The
 * injected collaborators are held for the handler's lifetime, while each request builds its own
 * connection and report manager.
 */
public class ReportHandler extends BaseHandler {
	/**
	 * Used as the logging tag in every VM.log call.
	 */
	private static final Class<ReportHandler> CLASS = ReportHandler.class;
	private final MobileController controller;
	private final SCConfiguration scconfig;
	private final IMobileDatabase database;
	private final IInputStreamFactory isf;
	private final IC8Configuration c8config;
	/**
	 * Holds drill contexts, prompt pages and per-widget prompt answers between the requests of one
	 * prompt conversation.
	 */
	private final IPersistenceStore tmpStore;
	
	private final IThreadPool threadpool;
	/**
	 * Template engine passed to HtmlGenerator when a CCS prompt response is turned into an HTML
	 * prompt page.
	 */
	private final SimpleTemplateEngine gte;
	
	/**
	 * Only stores the references; no argument is checked here.
	 */
	public ReportHandler(MobileController controller, SCConfiguration scconfig, IMobileDatabase database, IInputStreamFactory isf, IC8Configuration c8config, IPersistenceStore tmpStore, IThreadPool threadpool, SimpleTemplateEngine gte)
			throws CMException {
		super();
		this.controller = controller;
		this.scconfig = scconfig;
		this.database = database;
		this.isf = isf;
		this.c8config = c8config;
		this.tmpStore = tmpStore;
		this.threadpool = threadpool;
		this.gte = gte;
	}
	
	/**
	 * Name/value pair for one request parameter that counts as a prompt answer; name keeps the
	 * full parameter key, such as "p_Year".
	 */
	private class Prompt {
		public Prompt (String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public String name = null;
		public String value = null;
	}
	
	/**
	 * Returns everything after the first "store:" up to the end, slashes included, or null when
	 * there is no "store:" or nothing follows it. For "ios/store:abc/x" this gives "abc/x".
	 */
	protected String getStoreID(String subPath) {
		Pattern pattern = Pattern.compile("store:(.+)"); 
		Matcher matcher = pattern.matcher(subPath);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	
	/**
	 * Parses the widget form "wid:W|store:S|tid:T" that processCCS writes into its form action.
	 * The result is always a three-element array, all null when the pattern is not found. The tid
	 * group stops at the first slash, so "wid:2|store:abc|tid:t9/reportPrompts/x" yields ["2",
	 * "abc", "t9"].
	 */
	protected String[] getIDs(String subPath) {
		String[] response = new String[3];
		
		Pattern pattern = Pattern.compile("wid:(.+)\\|store:(.+)\\|tid:([^/]+)"); 
		Matcher matcher = pattern.matcher(subPath);
		if (matcher.find()) {
			response[0] = matcher.group(1);
			response[1] = matcher.group(2);
			response[2] = matcher.group(3);
		}
		return response;
	}
	
	/**
	 * Keeps entries whose key starts with "p_" or is a search-and-select control key; a null map
	 * gives an empty list, and order follows the map's iteration order.
	 */
	protected List<Prompt> collectPrompts(Map<String, String> args) {
	    List<Prompt> prompts = new ArrayList<Prompt>();
		if (args != null)
			for (Map.Entry<String, String> entry : args.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith("p_") || searchAndSelectKey(key)) {
				    prompts.add(new Prompt(entry.getKey(), entry.getValue()));
				} 	              			                
			}
		return prompts;
	}
	
	/**
	 * Keeps each full parameter name, so "p_Year" with value 2020 becomes "p_Year=2020"; this form
	 * is used by processCCS and processDefault.
	 */
	protected List<String> generatePromptStrings(List<Prompt> prompts) {
	    List<String> promptAnswers = new ArrayList<String>();
	    if (prompts != null) {
	        for (Iterator<Prompt> iterator = prompts.iterator(); iterator.hasNext();) {
                Prompt prompt = iterator.next();
                promptAnswers.add(prompt.name+"="+prompt.value);
            }
	    }
	    return promptAnswers;

	}
	
	/**
	 * Cuts each name at its last underscore, so "p_Year" becomes "p" and "p_Year_1" becomes
	 * "p_Year", while "srchval" stays whole. Only the iOS flow uses this form.
	 */
	protected List<String> generatePromptAnswers(List<Prompt> prompts) {
        List<String> promptAnswers = new ArrayList<String>();
        if (prompts != null) {
            for (Iterator<Prompt> iterator = prompts.iterator(); iterator.hasNext();) {
                Prompt prompt = iterator.next();
                promptAnswers.add((prompt.name.lastIndexOf("_") < 0 ? prompt.name : prompt.name.substring(0, prompt.name.lastIndexOf("_")))+"="+prompt.value);
            }
        }
        return promptAnswers;
    }
	
	/**
	 * Only "p_" keys count here; search-and-select keys alone do not mark the request as answering
	 * prompts.
	 */
	protected boolean hasPrompt(Map<String, String> args) {
		if (args != null)
			for (Map.Entry<String, String> entry : args.entrySet()) {
			    String key = entry.getKey();
			    if (key.startsWith("p_")) {
			        return true;
			    }
			}
		return false;
	}
	
	/**
	 * True for exactly these six control keys, compared case-sensitively.
	 */
	protected boolean searchAndSelectKey(String key) {
	    if (key.equals("srchval") || key.equals("pname") ||
	        key.equals("swsID") || key.equals("mtchAny") || key.equals("mtchAll") || key.equals("nocase"))
	        return true;
	    return false;
	}
	
	/**
	 * Appends "/" only when it is missing: "gw" becomes "gw/" and "gw/" is returned unchanged.
	 */
	protected String forceEndingSlash(String url) {
		String pathFix = "/";
		if (url.endsWith("/")) pathFix = "";
		return url + pathFix;
	}

    @Override
    public String getName() {
        // This value is embedded in the redirect and form-action URLs below, so changing it
        // changes where those requests come back.
        return "report";
    }

    @Override
    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception {
        // The chosen flow returns either an SCResponse or a plain string; buildResponse wraps it
        // for the format the request asked for.
        return buildResponse(handleRequestImpl(session, request), request.getFormat());
    }

    private Object handleRequestImpl(SCUserSession session, ISCRequest request) throws Exception {
        StoreIdExtractor storeIdExtractor = new StoreIdExtractor();
        String storeID = storeIdExtractor.getStoreId(request);
        String promptID = request.getStringParameter(CMUrlConstants.PARAM_PROMPT_ID, null);
        String renderID = request.getStringParameter(CMUrlConstants.PARAM_RENDERID, null);
        String sourcePath = null;
        String reportPath = null;
        Map<String, String> args = request.getParameters();
        String[] pathInfo = request.getPathInfo();
        String path = pathInfo[SCRequest.PathVars.PATHPARAM_PATH.getParamType()];
        // Falls back to the minimum wait value and writes the effective value back under the
        // parameter's name, so later code reading the request sees it.
        String waitfor = request.getStringParameter(CMUrlConstants.PARAM_WAITFOR, CMUrlConstants.PARAM_WAITFOR_MIN_VALUE);
        request.setStringParameter(CMUrlConstants.PARAM_WAITFOR[0], waitfor);
        // Sub-path after "/report/"; its prefix selects both the item lookup and the flow.
        String subPath = removePathPrefix("/report/", path);
        
        // A "source:" or "cm:" prefix fills sourcePath or reportPath; any other sub-path leaves
        // both null, so the lookup relies on the store id.
        if (subPath.startsWith("source:")) {
        	sourcePath = subPath.substring("source:".length(), subPath.length());
        } else if (subPath.startsWith("cm:")) {
        	reportPath = subPath.substring("cm:".length(), subPath.length());
        }
        
        // The connection is built from a copy of the request, so later changes to the request do
        // not reach it.
        C8Connection c8Connection = C8Connection.fromBiBusEnvelope(c8config.getC8DispatcherUrl(), request.createRequestCopy());
        C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
        // A new manager is made per request with no drill context; drill flows pass their context
        // to its run methods instead.
        SCReportManager reportManager = new SCReportManager(isf, database, (DrillContextAndTarget) null, c8config, tmpStore, scconfig, threadpool, portalTreeQueryMachineFactory);
        Object response = null;
        // The patterns are tried in this order and the first match wins; sub-paths matching none
        // go to processDefault.
        if (StringUtil.isMatch(subPath, "ios\\/(.*?)")||StringUtil.isMatch(subPath, "ios2\\/(.*?)")) { // handle any path with ios in the name
        	response = processIOS(subPath, session, storeID, reportPath, sourcePath, reportManager, request, c8Connection, waitfor, promptID, renderID, args);
        }
        else if (StringUtil.isMatch(subPath, "drillthrough\\/(.*?)")) {
        	response = processDrillthrough(request, session, reportManager, c8Connection);
        } else if (StringUtil.isMatch(subPath, "ccs\\/(.*?)")) {
        	response = processCCS(request, subPath, storeID, session, reportPath, sourcePath, args);
        } else {
        	response = processDefault(session, storeID, reportPath, sourcePath, request, args, reportManager, c8Connection, waitfor);
        }
        return response;
    }
        
    /**
     * Runs the item as HTML and rethrows any stored exception. A finished render flagged as a
     * prompt page returns the stored prompt page; any other row returns render XML with progress
     * added. A null row gives an id-0 render element.
     */
    private Object processViewerRun(String storeID,
    		String waitFor,
    		String sourcePath,
    		String renderId,
			C8.PortalItem portalItem,
			C8Connection c8Connection, 
			SCReportManager reportManager,
			ISCRequest request) throws Exception	{
		IRenderRow renderRow = null;
		String reportPath = null;
		renderRow = reportManager.runReport("html", request, c8Connection, this.isf, (String) null, portalItem, true, null);
		if (renderRow != null) {
			// The stored exception is cast to CMException and rethrown before any result is built.
			CMException ex = (CMException)renderRow.getException(); 
			if (ex != null) {
				throw ex;
			}
			if (renderRow != null) {
	            if (renderRow.getException() == null) {
	            	// a completed prompt page render returns the stored prompt page
					int renderIDInt = renderRow.getIntField(RenderRow.RenderField.RENDERID);
					// Completion is checked by render id; a prompt page can only be read from the
					// store once the render is done.
					if (RenderWatcher.isRenderComplete(renderIDInt, 0) && renderRow.getBooleanField(RenderRow.RenderField.IS_PROMPT_PAGE)) {
						try {
							return SCResponse.fromHtml(obtainPromptPage(renderIDInt, this.tmpStore, request.getSession().isWebApp(), this.c8config.getC8GatewayUrl(), this.c8config.getC8DispatcherUrl()));
						} catch (IOException e) {
							VM.log(CLASS, 3, "error retrieving prompt page from temporary store for render:" + renderId);
							throw e;
						}
					} else
					{
						String response = generateRenderResponse(renderRow);
						return addInProgToResponse(renderRow, response, waitFor);
					}
				} else {
	                throw renderRow.getException();
	            }
			}
		}
		// Placeholder the client receives when the manager returned no row at all.
		String nullRenderResponse = "<render id=\"0\"/>";
		return nullRenderResponse;

	}
    
    // handles the prompt flow for ios and ios2 paths; fidelity-enabled items go through the viewer run
    private Object processIOS( String subPath, SCUserSession session, String storeID, String reportPath, String sourcePath, SCReportManager reportManager, ISCRequest request, C8Connection c8Connection, String waitfor, String promptID, String renderID, Map args) throws Exception{

    	// The store id comes from the path when no parameter gave one, or has its "store:" prefix
    	// stripped: subPath "ios2/store:abc" gives "abc".
    	if (storeID == null && subPath.contains("store:")) {
    		storeID = getStoreID(subPath);
    	}
    	
    	else if (storeID != null && storeID.contains("store:")) {
    		storeID = getStoreID(storeID);
    	}

    	
    	C8.PortalItem portalItem = null;
    	// When the store id equals the report-path parameter name, the item is looked up by that
    	// parameter's path instead, with the store id cleared.
    	if (storeID.equals(CMUrlConstants.PARAM_REPORT_PATH[0])) {
    		storeID = null;
    		reportPath = request.getStringParameter(CMUrlConstants.PARAM_REPORT_PATH, null);
    		portalItem = request.getSession().getC8PortalTree().findItem(storeID, reportPath, sourcePath);

    	} else if (storeID.startsWith("cm:")|| storeID.startsWith("source:") || storeID.startsWith("store:"))
    	{
    		// Prefixed ids are resolved with find; the first hit is used, no hit raises
    		// CMException 1105, and storeID becomes the item's own store id.
    		C8.PortalItem[] items =  request.getSession().getC8PortalTree().find(storeID);
    		if (items.length > 0) 
    			portalItem = items[0];
    		else
    			throw new CMException(1105, "Error retrieving information on portal item: " + storeID);
    		storeID = portalItem.storeID;
    	} else {
    		portalItem = request.getSession().getC8PortalTree().findItem(storeID, reportPath, sourcePath);
    	}
		
		// Fidelity-enabled items skip the prompt flow below entirely.
		if (OutputTypeManager.getInstance().isFidelityEnabled(session.getPlatformID(),portalItem.itemType)) {
			return processViewerRun(storeID, waitfor, sourcePath, renderID, portalItem, c8Connection, reportManager, request);
		}
		
    	IRenderRow renderRow = null;
		
		// Stays true unless the path starts with "ios2/store:"; when false, the result is a
		// redirect page to the web index instead of render XML.
		boolean ios = true;
		String ctxID = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_ID, null);
		
		C8.PortalItem item = null;	
		
		// Looks the item up again; this item, not portalItem, is the one run and placed in the
		// URLs below.
		if (storeID.startsWith("cm:")|| storeID.startsWith("source:") || storeID.startsWith("store:"))
    	{
			item = session.getC8PortalTree().find(storeID)[0];	
			storeID = item.storeID;
    	} else {
			item = session.getC8PortalTree().findItem(storeID, reportPath, sourcePath);
    	}		
		
		if (subPath.contains("store:")) {
			ios = subPath.startsWith("ios2/store:")?false:true;
		}
	
		// Each flag counts as set only when its value is exactly "1"; both default to "0".
		String cancel = request.getStringParameter(CMUrlConstants.PARAM_PROMPT_CANCEL, "0");
		String finish = request.getStringParameter(CMUrlConstants.PARAM_PROMPT_FINISH, "0");
		
		String prompts = null;
		
		RSService rs = RSServiceFactory.getInstance().create(request.getCookies().getHash(), c8Connection);
		
		// The request parameter overrides the promptID argument passed in.
		promptID = request.getStringParameter(CMUrlConstants.PARAM_PROMPT_ID, null);
		
		if (promptID != null) {
		    // the prompt ID sometimes arrives with a trailing #
	        if (promptID.endsWith("#")) promptID = promptID.substring(0, promptID.length()-1);
		}
		
		// Prompts are assumed in this order: a prompt ID other than "0", then "p_" arguments, then
		// asking the RS service. Only when all three say no is the report run at once. A
		// PROMPT_ERROR message or error code 1113 clears the row so the loop below handles
		// prompting; any other error is thrown.
		boolean hasPrompt = (promptID != null && !promptID.equals("0"));
		if (!hasPrompt) {
			if (hasPrompt(args))
				hasPrompt = true;
			else
				hasPrompt = rs.hasPrompt(storeID);

			if (!hasPrompt) {
				renderRow = reportManager.runReport("html", request, c8Connection, isf, prompts, item, true);
				CMException ex = (CMException)renderRow.getException(); 
				if (ex != null) {
					if (ex.getMessage().indexOf("PROMPT_ERROR") != -1) {
						renderRow = null;
					} else if (ex.getErrorCode() == 1113) {
						renderRow = null;
					} else {
						throw ex;
					}
				}
			}	
		}

		// Each pass either returns a response or leaves a non-null row, which ends the loop;
		// errors from the runs inside are thrown rather than retried.
		while (renderRow == null) {
			// Prompting is still needed only while prompts exist and the client has neither
			// finished nor cancelled.
			boolean needPrompt = (hasPrompt && !finish.equals("1") && !cancel.equals("1"));
			
			List<Prompt> inlinePrompts = collectPrompts(args);
			
			// Page whose script sends the client to its finishCollectPrompts URL for this item's
			// store id.
			String finishCollectPrompts = "<html> <body> <script language='javascript'> window.location='cogmob://finishCollectPrompts?storeId=" + item.storeID +
					"' </script></body></html>";
			
			if (needPrompt) {
			    boolean hasDefaultPromptPage = rs.hasDefaultPromptPage();
			    // With a default prompt page and no inline answers, one run is tried; on success
			    // the continue re-tests the loop condition and exits with that row.
			    if (hasDefaultPromptPage && (inlinePrompts == null || inlinePrompts.isEmpty())) {
			        renderRow = reportManager.runReport("html", request, c8Connection, isf, prompts, item, false);
			        if (renderRow.getException() == null)
		                continue;
			    }
			    
				boolean promptsAutoFilled = false;
				// When location-based filling applies, a request without a location whose client
				// reports location available gets "location-needed" so it can retry with one. With
				// a location, the filled values are stored through the RS service and the prompt
				// redirect is skipped.
				IPromptFiller promptFiller = this.controller.getLocationPromptFiller();
				if (promptFiller != null) {
					ArrayList<String> autoFillPromptParmNames = (ArrayList<String>) promptFiller.getAutoFillPromptNames(rs.getPromptParameterNames());
					if (autoFillPromptParmNames.size() > 0) {
						Location location = request.getLocation();
						if (location == null) { // if no location sent in to us and client has location available, wait for a client (location) driven run
							if (request.getBooleanParameter(CMUrlConstants.PARAM_LOCATION_AVAILABLE, false)) {
								SCResponse returnResult = SCResponse.fromXml("location-needed","");
								return returnResult;
							}
						} else {						
							ArrayList<String> autoFillValues = (ArrayList<String>) promptFiller.getAutoFillPromptValues(location.latitude, location.longitude, autoFillPromptParmNames);
							promptsAutoFilled = rs.storeSimplePromptValues(autoFillPromptParmNames, autoFillValues);
						}
					}
				}

				// A prompt ID of "0" is treated like a missing one and replaced with a fresh ID.
				if (promptID == null || promptID.equals("0"))
					promptID = rs.generatePromptID();

				// With nothing filled and no inline answers, the client is sent to the mobile
				// prompt URL for this store id. Any ctxID is URL-encoded onto it so the drill
				// context survives the round trip.
				if (!promptsAutoFilled && (inlinePrompts == null || inlinePrompts.isEmpty())) {
					String redirectURL = rs.formMobilePromptURL(c8config.getC8GatewayUrl(), "storeID(\"" + item.storeID + "\")", promptID, ios);
					if (ctxID != null) {
						redirectURL += "&ctxID=" + URLEncoder.encode(ctxID, "UTF-8");
					}
					SCResponse response = SCResponse.fromHtml("<html> <body> <script language='javascript'> window.location='" + redirectURL +
							"' </script></body></html>");
					try {
						// An out-of-sync passport marks the response to clear the client's
						// passport. A CMException during this check is only logged, and the
						// redirect is still returned.
						if ( rs != null && rs.passportOutOfSync() ) {
							VM.log(CLASS, 3, "CAM passport is out of sync between CMS and RSVP. The session has likely expired. Clearing CAM passport on client.");
							response.setClearCAMPassport(true);
						}
					} catch (CMException e) {
						VM.log(CLASS, 3, "ERROR! Could not verify if CAM passport is in sync between CMS and RSVP:", e);
					}
					return response;
				} else if ((inlinePrompts == null || inlinePrompts.isEmpty()) && ios)
					return SCResponse.fromHtml(finishCollectPrompts);
			} else if (!finish.equals("1") && ios && (inlinePrompts == null || inlinePrompts.isEmpty())) {
				return SCResponse.fromHtml(finishCollectPrompts);
			}

			// A real prompt ID with no inline answers supplies the answers. For item type 57 the
			// ID itself is passed; otherwise the answers are fetched from RS, with failures logged
			// and rethrown. Inline answers are converted with the suffix-stripping names into RDS
			// form. Otherwise prompts keeps its earlier value.
			if (!(!hasPrompt || (promptID == null || promptID.equals("0")) || (inlinePrompts != null && !inlinePrompts.isEmpty()))) {
			    if (item.itemType == 57)
			        prompts = promptID;
			    else {
    			    try {
    			        prompts = rs.getPromptAnswersFromPromptID(promptID);
    			    } catch (Exception e) {
    			        VM.log(CLASS, 3, "Error getting prompt answers from prompt ID: " + promptID);
    			        throw e;
    			    }
			    }
			} else if (inlinePrompts != null && !inlinePrompts.isEmpty()) {
			    PromptAnswers promptAnswersObj = new PromptAnswers(generatePromptAnswers(inlinePrompts));
			    prompts = promptAnswersObj.asRDS();
			}

			// A ctxID other than "0" runs a drill-through prompt using the stored context. The
			// signature is derived from the prompt ID and stays empty without one.
			if (ctxID != null && !ctxID.equals("0")) {
				String context = TempStoreHelper.readString(this.tmpStore, ctxID, false);
				String signature = "";
				if (promptID != null && !promptID.equals("0")) {
					signature = rs.geneatePromptSignature(promptID);
				}
				
				VM.log(CLASS, 0, "drill prompt signature:" + signature);
				
				IDrillthroughContext iDrillContext = DrillthroughContextFactory.parseDrillthroughContext(context);	
				renderRow = reportManager.runDrillThroughPrompt("html", request, request.getCookies().getHash(), session, c8Connection, isf, prompts, item, iDrillContext, true, signature, false);
			} else {
				renderRow = reportManager.runReport("html", request, c8Connection, isf, prompts, item, true);
			}
			if (renderRow.getException() != null) {
				throw renderRow.getException();
			}
		}
		
		// iOS clients get render XML. Otherwise the gateway URL gets a slash only if missing:
		// gateway "gw", render 12 and store "S" give "gw/../../m/index.html?wg_rdid=12&wg_stid=S".
		if (ios) {
			String response = generateRenderResponse(renderRow);
			return addInProgToResponse(renderRow, response, waitfor);
		}
		else {
			
			String pathFix = "/";
			if (c8config.getC8GatewayUrl().endsWith("/")) pathFix = "";
			String redirectURL = c8config.getC8GatewayUrl() + pathFix + "../../m/index.html?" + "wg_rdid" + "=" + renderRow.getIntField(RenderRow.RenderField.RENDERID) + "&" + "wg_stid" + "=" + item.storeID;	
			return "<html> <body> <script language='javascript'> window.location='" + redirectURL +
					"' </script></body></html>";			
		}			
    }

    /**
     * Runs a drill-through target from a context given in the request or saved under a ctxID. A
     * json existence check can return the user's latest matching render instead. A run that needs
     * prompts saves the context and redirects to the CCS prompt page, whose return path, built in
     * processCCS, comes back here with the same ctxID.
     */
    private Object processDrillthrough(ISCRequest request, SCUserSession session, SCReportManager reportManager, C8Connection c8Connection) throws Exception {
    	String context = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_XML, null);
    	String checking = request.getStringParameter(CMUrlConstants.PARAM_RENDER_CHECK_EXISTING, null);
    	String outputFormat = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
    	String ccsSession = request.getStringParameter(CMUrlConstants.PARAM_CCS_SESSION, null);
		// Without an inline context, it is read from the temporary store under ctxID and stays
		// null if neither is present.
		if (context == null) {
			String ctxID = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_ID, null);
			VM.log(CLASS, 0, "ctxID:" + ctxID);
			if (ctxID != null) {
				context = TempStoreHelper.readString(this.tmpStore, ctxID, true);
			}
			
			VM.log(CLASS, 0, "context:" + context);
		}
		if (context != null) {
			// The context is URL-decoded unless the format is "xml"; a null format also skips
			// decoding.
			if (outputFormat != null && !outputFormat.equals("xml")) {
				context = URLDecoder.decode(context, "UTF-8");
			}

			C8.PortalItem item = null;

			IDrillthroughContext drillContext = DrillthroughContextFactory.parseDrillthroughContext(context);

			// The drill target is found by its CM path alone.
			item = session.getC8PortalTree().findItem(null, drillContext.getTargetCmPath(), null);

			// Only a json request with the check-existing flag "true" uses the database lookup,
			// keyed by user, store id and the context's parameter string.
			if (outputFormat != null && outputFormat.equals("json") && checking != null && checking.equals("true")) {
				IRenderRow renderRow = this.database.getLatestDrillTargetRender(session.getUserId(), item.storeID, drillContext.generateParmasString());
				if (renderRow != null) {
					String response = generateRenderResponse(renderRow);
					return response;
				}
				else {
					String nullRenderResponse = "<render id=\"0\"/>";
					return nullRenderResponse;
				}

			}

			CCSService ccs = new CCSService(request, request.getCookies().getHash(), c8config.getC8DispatcherUrl() + "/rds", this.isf, true);

			String promptAnswers = null;
			String query = null;
			// A first call takes answers and query string from the context. A CCS callback fetches
			// answers from the CCS session path with "/forward" removed, only when the target has
			// prompts, and leaves query null.
			if (ccsSession == null) {
				if (drillContext != null) {
					promptAnswers = drillContext.toPromptAnswer();
					query = drillContext.toQueryString();
				}
			}
			else {
				VM.log(CLASS, 0, "drillthrough call back:");
				boolean hasPrompts = ccs.getPromptResponseElement("/reportPrompts/report/" + item.storeID, (Map<String, String>) null).hasMixedContent();

				if (hasPrompts) {
					InputStream prompts = ccs.askCCSDirectly(ccsSession.replace("/forward", ""), null);

					promptAnswers = DOM4JUtil.prettyPrint(prompts);
					VM.log(CLASS, 0, "drillthrough GOT PROMPTS: " + promptAnswers);
				}
			}


			IRenderRow renderRow = null;

			item = session.getC8PortalTree().findItem(null, drillContext.getTargetCmPath(), null);
			renderRow = reportManager.runDrillThroughReport(outputFormat, request, c8Connection, this.isf, promptAnswers, item, drillContext, false, false);


			// A prompt exception saves the decoded context under a new "ctx" temp path and
			// redirects to the prompt page, carrying that path as ctxID plus the query. Any other
			// exception is rethrown.
			if (renderRow.getException() != null) {
				if (renderRow.hasPromptException()) {
					String tmpPath = this.tmpStore.createTempPath("ctx", "", "", true);
					TempStoreHelper.saveString(this.tmpStore, tmpPath, context);
					return SCResponse.fromRedirect(request.getEnvironmentVars().get("SCRIPT_NAME") + "/mobileService/" + this.getName() + "/ccs/store:" + item.storeID + "/reportPrompts/report/" + item.storeID + ".html?ctxID=" + tmpPath + "&" + query, null);
				}
				throw renderRow.getException();
			}
			if (renderRow != null) {
				String response = generateRenderResponse(renderRow);
				return response;
			}
			else {
				String nullRenderResponse = "<render id=\"0\"/>";
				return nullRenderResponse;
			}

		} else {

			// Reached when neither the request nor the temporary store supplied a context.
			throw new CMException(1000,
					"drill through context is null");
		}    	
    }
    

    
    /**
     * Builds the HTML prompt page for a CCS prompt path, or, once CCS has no prompt layout left,
     * redirects back to the run that asked for prompts. The sub-path can carry a ctxID or a
     * widget/store/temp triple that overrides the matching request parameters.
     */
    private Object processCCS(ISCRequest request, String subPath, String storeID, SCUserSession session, String reportPath, String sourcePath, Map args) throws CMException, IOException  {
    	String ccspath = request.getStringParameter(CMUrlConstants.PARAM_CCS_PATH, null);
        // Drops "ccs/" so the path can begin with the "ctxID:" or "wid:" markers this method
        // writes into its form actions.
        subPath = removePathPrefix("ccs/", subPath);
        if (storeID != null && storeID.contains("store:")) {
    		storeID = getStoreID(storeID);
    	}    	
    	String ctxID = request.getStringParameter(CMUrlConstants.PARAM_CONTEXT_ID, null);
    	// The ctxID runs to the first slash or the end: "ctxID:t42/reportPrompts/x" gives "t42".
    	if (subPath.startsWith("ctxID:")) {
	    	int end = subPath.indexOf('/');
	    	if (end == -1) {
	    		end = subPath.length();
	    	}
	    	ctxID = subPath.substring("ctxID:".length(), end);
	    }
    	
    	String widgetID = request.getStringParameter(CMUrlConstants.PARAM_WIDGETID, null);
    	String widgetStoreID = request.getStringParameter(CMUrlConstants.PARAM_BUX_WIDGET_STOREID, null);
    	String tmpID = request.getStringParameter(CMUrlConstants.PARAM_BUX_TEMPID, null);
	    if (subPath.startsWith("wid:")) {
	    	String[] ids = getIDs(subPath);
	    	widgetID = ids[0];
	    	storeID = ids[1];
	    	tmpID = ids[2];
	    	VM.log(CLASS, 0, "ccs widget index:" + widgetID + " storeId:" + storeID + " tmpID:" + tmpID);
	    }
	    
	    // A drill context supplies the store id of its target and overrides every earlier source.
	    if (ctxID != null) {
			String context = TempStoreHelper.readString(this.tmpStore, ctxID, false);
			IDrillthroughContext drillContext = DrillthroughContextFactory.parseDrillthroughContext(context);
			C8.PortalItem item = session.getC8PortalTree().findItem(null, drillContext.getTargetCmPath(), null);
			storeID = item.storeID;
		}
	    String widgetItemDefaultName = "";
	    // The widget's default name goes into the form's dfName attribute and stays empty when the
	    // widget item is absent.
	    if (widgetStoreID != null) {	    	
	    	C8.PortalItem widgetPortalItem = session.getC8PortalTree().findItem(widgetStoreID, null, null);
	    	if (widgetPortalItem != null) {
		    	widgetItemDefaultName = widgetPortalItem.defaultName;
	    	}
	    }
	    C8.PortalItem item = session.getC8PortalTree().findItem(storeID, reportPath, sourcePath);
        CCSService ccs = new CCSService(request, request.getCookies().getHash(), c8config.getC8DispatcherUrl() + "/rds", this.isf);
        List<Prompt> inlinePrompts = collectPrompts(args);
        
        // Inline answers keep their full names here and are sent as "xmlData" only when the RDS
        // conversion yields a value.
        PromptAnswers promptAnswersObj = new PromptAnswers(generatePromptStrings(inlinePrompts));
		String convertedPrompt = promptAnswersObj.asRDS();       
        Element prompt = null;
        Map<String, String> promptHash = new Hashtable<String, String>();
        if (convertedPrompt != null) {
			promptHash.put("xmlData", convertedPrompt);
            prompt = ccs.getPromptResponseElement("/" + ccspath, promptHash);        	
        }
        else {
        	prompt = ccs.getPromptResponseElement("/" + ccspath, (Map<String,String>)null);
        }
        // Only a response with mixed content in a namespace containing "layoutData" is rendered as
        // a prompt page; anything else means prompting is over.
        if (prompt.hasMixedContent() && prompt.getNamespace().getURI().contains("layoutData")) {
			ReportCompiler reportCompiler = new ReportCompiler(this.isf, this.tmpStore);
	        // The prompt XML is fed through the LDX report and HTML generator as if it were report
	        // output, then reparsed as XHTML so head and body can be edited.
	        LdxReport report = new LdxReport(0, (String) null, this.c8config.getC8GatewayUrl(),
	        		this.c8config.getC8DispatcherUrl(), item.storeID, item.cmPath, 1, "", (String) null, 0, item.defaultDescription, reportCompiler, (IReportOutputProcessor) null, new HtmlDocument (null, reportCompiler));
	        
	        
	        String out = DOM4JUtil.prettyPrint(prompt);
	        InputStream reportIS = new ByteArrayInputStream(out.getBytes("UTF-8"));
	        IRunResponse runResponse = new RunResponse(reportIS);
	        report.processReportOutput(0, runResponse, false);

			try {
				HtmlGenerator generator = new HtmlGenerator(this.gte, true, reportCompiler, null);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Document reportDoc = (HtmlDocument)report.getDocument();
				generator.generate(reportDoc, new PrintStream(baos, false, "UTF-8"));

				baos.close();
				VM.log(CLASS, 0, "Generated HTML: \n" + baos.toString("UTF-8"));

				org.dom4j.Document ldx = DOM4JUtil.readDocumentFromXHTML(baos.toString("UTF-8"));
			
				Element headNode = (Element)ldx.selectSingleNode("//head");
			
				Map<String, String> attributes = new HashMap<String, String>(2);
				// A meta element ReportType=prompt is added so the page is marked as a prompt
				// page.
				attributes.put("name", "ReportType");
				attributes.put("content", "prompt");
				headNode.add(DOM4JUtil.createElement("meta", attributes));

				
				Element bodyNode = (Element)ldx.selectSingleNode("//body");
				
				String action = null;
				// Everything up to the first "/rds/" in the source is replaced with this handler's
				// ccs path, carrying ctxID first, then the widget triple, then the store id.
				// Source "x/rds/reportPrompts/report/abc/conversationID/c7" with store "abc"
				// becomes
				// "/mobileService/report/ccs/store:abc/reportPrompts/report/abc/conversationID/c7".
				if (ctxID != null) {
					action = prompt.attribute("source").getValue().replaceFirst(".*?/rds/", "/mobileService/" + this.getName() + "/ccs/ctxID:" + ctxID  + "/");
				}
				else if (widgetID != null) {
		    		action = prompt.attribute("source").getValue().replaceFirst(".*?/rds/", "/mobileService/" + this.getName() + "/ccs/wid:" + widgetID  + "|store:"+ storeID + "|tid:"+tmpID + "/");		    		
				}
				else {
					action = prompt.attribute("source").getValue().replaceFirst(".*?/rds/", "/mobileService/" + this.getName() + "/ccs/store:" + storeID  + "/");
				}
				
				attributes = new HashMap<String, String>(5);
				attributes.put("dfName", widgetItemDefaultName);
				attributes.put("id", "prompts");
				attributes.put("action", action);
				attributes.put("method", "post");
				// Text after "/conversationID/" in the action; in the example above that is "c7".
				attributes.put("conversationId", action.substring(action.indexOf("/conversationID/") + "/conversationID/".length()));
				
				Element form = DOM4JUtil.createElement("form", attributes);
				
				Iterator iterator = bodyNode.elements().iterator();
				// remove all the elements, and add them back in to the form
				while(iterator.hasNext()) {			
				    // Each child is detached before being added, since a dom4j node may have only
				    // one parent.
				    Element element = (Element) iterator.next();
				    element.detach();
				    form.add(element);
				}
				
				bodyNode.add(form);
				return SCResponse.fromHtml(DOM4JUtil.prettyPrintAsXHTML(ldx.getRootElement()).getBytes("UTF-8"));
			}catch (Exception ex) {
				// A failure while building the page is logged and not rethrown.
				VM.log(CLASS, 3, ex);
			}
       } else if (ctxID == null) {
    	   VM.log(CLASS, 0, "BACK TO RUNNING REPORT!");
			// Prompting done outside a drill: the client returns to the store's json run with the
			// CCS path, minus "/forward", in the ccs parameter. Widget runs also carry wid and tid
			// so processDefault can continue the widget sequence.
			if (widgetID != null) {
	    		String redirectURL = request.getEnvironmentVars().get("SCRIPT_NAME") + "/mobileService/report/" + "store:" + storeID + ".json?wid=" + URLEncoder.encode(widgetID, "UTF-8") +  "&tid=" + URLEncoder.encode(String.valueOf(tmpID), "UTF-8") + "&ccs=" + URLEncoder.encode("/" + ccspath.replace("/forward", ""), "UTF-8");
	    		VM.log(CLASS, 0, "back to running report " + redirectURL);
	    		return SCResponse.fromRedirect(redirectURL, null);    			
			}
			else {
	    		String redirectURL = request.getEnvironmentVars().get("SCRIPT_NAME") + "/mobileService/report/" + "store:" + storeID + ".json?ccs=" + URLEncoder.encode("/" + ccspath.replace("/forward", ""), "UTF-8");
	    		return SCResponse.fromRedirect(redirectURL, null);
			}
       } else {
    	   VM.log(CLASS, 0, "BACK TO drill through RUNNING REPORT");
    	   // Prompting done inside a drill: the client returns to the drill-through flow with the
    	   // same ctxID and the CCS path.
    	   String redirectURL = request.getEnvironmentVars().get("SCRIPT_NAME") + "/mobileService/report/" + "drillthrough/1.json?ctxID=" + URLEncoder.encode(ctxID, "UTF-8") + "&ccs=" + URLEncoder.encode("/" + ccspath.replace("/forward", ""), "UTF-8");	
		   return SCResponse.fromRedirect(redirectURL, null);
       }
       
       return null;
    }

    /**
     * Runs the item directly when it has no prompts or inline answers were given. Otherwise it
     * asks CCS about the report's prompts and may run a default prompt page, fill prompts from
     * location, redirect to the CCS prompt page, or step through widget prompts. The final run
     * uses whatever answers were gathered.
     */
    private Object processDefault(SCUserSession session, String storeID, String reportPath, String sourcePath, ISCRequest request, Map args,
    		SCReportManager reportManager, C8Connection c8Connection, String waitfor) throws Exception {
    	C8.PortalItem item = session.getC8PortalTree().findItem(storeID, reportPath, sourcePath);
    	
    	// Fidelity-enabled items go straight to the viewer run with an empty render id.
    	if (OutputTypeManager.getInstance().isFidelityEnabled(session.getPlatformID(),item.itemType)) {
    		return processViewerRun(storeID, waitfor, sourcePath, "", item, c8Connection, reportManager, request);	
    	}

        String ccsSession = request.getStringParameter(CMUrlConstants.PARAM_CCS_SESSION, null);
        CCSService ccs = new CCSService(request, request.getCookies().getHash(), c8config.getC8DispatcherUrl() + "/rds", this.isf);
        IRenderRow renderRow = null;
        List<Prompt> inlinePrompts = null;
        String promptAnswers = null;
        String inline = request.getStringParameter(CMUrlConstants.PARAM_INLINE, null);
        // When the inline parameter is present, inlinePrompts becomes non-null even if empty,
        // which forces the direct run below.
        if (inline != null) {
            inlinePrompts = collectPrompts(args);
            PromptAnswers promptAnswersObj = new PromptAnswers(generatePromptStrings(inlinePrompts));
            promptAnswers = promptAnswersObj.asRDS();
        }        
        
        if (!item.prompt || inlinePrompts != null) {
        	// A null row or a row with an exception is not returned; it falls through to prompt
        	// handling.
        	renderRow = reportManager.runReport("html", request, c8Connection, this.isf, promptAnswers, item, false, null);
        	if (renderRow != null && renderRow.getException() == null) {
        		String response = generateRenderResponse(renderRow);
        		return addInProgToResponse(renderRow, response, waitfor);       		
        	}
        }
        
        List buxPrompts = new java.util.ArrayList();
        try {
        	Element result = ccs.getPromptResponseElement("/reportPrompts/report/" + item.storeID, (Map<String,String>)null);
        	boolean hasPrompts = result.hasMixedContent();
        	
        	boolean isDefaultPromptPage = false;
        	// The report counts as having a default prompt page when its first page id, found
        	// through the c10 prefix, equals "defaultPromptPage".
        	Node xpathResult = DOM4JUtil.findInElement("/c10:document/c10:pages/c10:page/c10:id", result, "c10");
        	if (xpathResult != null) {
        		isDefaultPromptPage = xpathResult.getStringValue().equals("defaultPromptPage");
        	}
        	
        	buxPrompts = BuxPromptHelper.getStoreIDs(result);

		    if (hasPrompts) {
				if (isDefaultPromptPage) {
					renderRow = reportManager.runReport("html", request, c8Connection, this.isf, promptAnswers, item, false);
					if (renderRow != null && renderRow.getException() == null) {
						String response = generateRenderResponse(renderRow);
						return addInProgToResponse(renderRow, response, waitfor);
					}
				} 
				
		    	IPromptFiller promptFiller = this.controller.getLocationPromptFiller();
				// The filler may force a status response; otherwise its answers and prompts
				// replace the current ones.
				if (promptFiller != null) {
					Element promptsEl = ccs.describePrompts(item, null, false);
					IPromptFiller.FillPromptsResponse fpr = promptFiller.fillPrompts(request, promptsEl, promptAnswers);
					if (fpr.forcedResponseStatus != null) {
						return SCResponse.fromXml(fpr.forcedResponseStatus,"");
					}
					promptAnswers = fpr.promptAnswers;
					promptsEl = fpr.prompts;
					VM.log(CLASS, 0, "prompt filler GOT PROMPTS: " + promptAnswers);
				}
				
		        // With no answers yet, the first visit redirects to the CCS prompt page. The
		        // return visit, carrying a CCS session, reads the answers from that session with
		        // "/forward" removed.
		        if (promptAnswers == null) { 
		            if (ccsSession == null) {
		                return SCResponse.fromRedirect(request.getEnvironmentVars().get("SCRIPT_NAME") + "/mobileService/" + this.getName() + "/ccs/store:" + item.storeID + "/reportPrompts/report/" + item.storeID + ".html", null);
		            }
		            else {
		                InputStream prompts = ccs.askCCSDirectly(ccsSession.replace("/forward", ""), null);
		                promptAnswers = DOM4JUtil.prettyPrint(prompts);
		                // make range prompt answers inclusive
		                if (promptAnswers != null && promptAnswers.indexOf("inclusive>false<") > -1)
		                		promptAnswers = promptAnswers.replace("inclusive>false<", "inclusive>true<");
		            }
		        }
		    } else if (buxPrompts.size() > 0) {
		        // Widget index from the request, 0 when absent; the first visit creates a "bux"
		        // temp path and redirects to the first widget's prompt page with wid, tid and bid.
		        String buxWidgetID = request.getStringParameter(CMUrlConstants.PARAM_WIDGETID, null);
		        int curWidgetIdx = buxWidgetID != null ? Integer.parseInt(buxWidgetID) :  0;
		        String buxStoreID = (String)buxPrompts.get(curWidgetIdx);
		        
		        String tmpPath = null;
		        if (buxWidgetID == null) {
		            tmpPath = this.tmpStore.createTempPath("bux", "", "", true);
		            if (buxStoreID != null) 		                
		                return SCResponse.fromRedirect(request.getEnvironmentVars().get("SCRIPT_NAME") + "/mobileService/" + this.getName() + "/ccs/store:" + item.storeID + "/reportPrompts/report/" + buxStoreID + ".html?wid=" + curWidgetIdx + "&tid=" + tmpPath + "&bid=" + buxStoreID, null);
		        }
		        else { // check bux widget ID to see where we are at
		            // Each return saves that widget's answers under "tid_index", such as "t5_0",
		            // then redirects to the next widget. After the last widget, control falls
		            // through to the final run.
		            tmpPath = request.getStringParameter(CMUrlConstants.PARAM_BUX_TEMPID, null);
		            InputStream prompts = ccs.askCCSDirectly(ccsSession.replace("/forward", ""), null);
		            promptAnswers = DOM4JUtil.prettyPrint(prompts);
		            
		            //Store the prompt answers to temporary store
		            TempStoreHelper.saveString(this.tmpStore, tmpPath + "_" + curWidgetIdx, promptAnswers);
		            
		            // check next storeID and move on	
		            curWidgetIdx++;
		            
		            if (curWidgetIdx < buxPrompts.size()) { // move onto the next prompt
		                buxStoreID = (String)buxPrompts.get(curWidgetIdx);
		                if (buxStoreID != null) 	
		                    return SCResponse.fromRedirect(request.getEnvironmentVars().get("SCRIPT_NAME") + "/mobileService/" + this.getName() + "/ccs/store:" + item.storeID + "/reportPrompts/report/" + buxStoreID + ".html?wid=" + curWidgetIdx + "&tid=" + tmpPath + "&bid=" + buxStoreID, null);
		            }
		        }
		    }   
       }
       catch(IOException ex) {
    	   // A CCS failure is only logged, and the final run goes ahead with the answers gathered
    	   // so far.
    	   VM.log(CLASS, 3, "Couldn't chat with RDS.", ex);
       }
        reportManager.setThrowPromptException(false);
        String tempID = request.getStringParameter(CMUrlConstants.PARAM_BUX_TEMPID, null);
        // A saver is built only when widget prompts exist, from their store ids, the temp store
        // and the request's temp id.
        SCReportManager.BuxPromptSaver buxPromptSaver = buxPrompts.size() > 0 ? SCReportManager.BuxPromptSaver.createBuxPromptSaver(buxPrompts, this.tmpStore, tempID) : null;  
        
        // Exceptions from this last run are thrown; success returns render XML with progress
        // added.
        renderRow = reportManager.runReport("html", request, c8Connection, this.isf, promptAnswers, item, true, buxPromptSaver);
        if (renderRow.getException() != null) {
            throw renderRow.getException();
        }
        
        String response = generateRenderResponse(renderRow);
        return addInProgToResponse(renderRow, response, waitfor);       

    }
            
}
