/*
 * Serves one drill context of an active report to a web-app session as JSON. handleRequest checks
 * the context and render ids, loads the drill-context resource stored for that render and the
 * render row itself, and parses the resource with a parser built from the render's CM path. It
 * then returns the array entry at the requested index. The handler keeps only the database it is
 * given and holds no per-request state.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.server.bbl.BBLActiveReportDrillContextParser_rp1;
import com.norbevia.mobile.server.bbl.BBLData;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.ibm.json.java.JSONArray;

public class ActiveReportWebAppDrillHandler {
	private final IMobileDatabase database;
	/**
	 * Resource name that getContextInfoXML looks up together with a render id.
	 */
	private static String DRILL_CONTEXT_INFO_XML = "drillContextInfo.xml";

	public ActiveReportWebAppDrillHandler(IMobileDatabase database) {
		this.database = database;
	}
	
	/**
	 * Any database failure is reported as code 1137 instead of being passed on, so a bad render id
	 * and a missing render surface as the same error code.
	 */
	private IRenderRow loadSourceRender(int srcRenderId) throws CMException{
		IRenderRow srcRender;
		try {
			srcRender = this.database.loadRender(srcRenderId);
		} catch (Exception e) {
			String details = "invalid source render id: " + srcRenderId;
			throw new CMException(1137, details);
		}
		if (srcRender == null) {
			String details = "Source render is null. source render:" + srcRender;
			throw new CMException(1137, details);
		}
		
		return srcRender;
	}
	
	/**
	 * Returns null when no resource row exists for the render; otherwise the bytes are fetched by
	 * the row's hash.
	 */
	private byte[] getContextInfoXML(int renderId) throws CMException {
		ResourceRow row = this.database.getResource(DRILL_CONTEXT_INFO_XML, renderId);
		byte[] bytes = null;
		if (row != null) {
			bytes = this.database.getResourceBytes(row.getHash());
		}
		return bytes;
	}
	
	/**
	 * Both ids default to -1 when absent, so -1 marks a missing parameter. The request is also
	 * refused unless its session is a web app.
	 */
	private boolean validateParams(ISCRequest request) {
		int contextId = request.getIntParameter(CMUrlConstants.PARAM_AR_CONTEXT_ID, -1);
		int renderId = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
		return ((contextId != -1) && (renderId != -1) && request.getSession().isWebApp());		
	}
	
	public SCResponse handleRequest(ISCRequest request) throws CMException{		
		if(!validateParams(request))
		{
			throw new CMException(1137, "invalid parameters");
		}
		int contextId = request.getIntParameter(CMUrlConstants.PARAM_AR_CONTEXT_ID, -1);
		int renderId = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
		byte[] bytes = getContextInfoXML(renderId);
		IRenderRow render = loadSourceRender(renderId);
		BBLActiveReportDrillContextParser_rp1 parser = new BBLActiveReportDrillContextParser_rp1(
				render.getCMPath());
		try {
			JSONArray drillContexts = parser.parse(BBLData.withBytes(bytes));
			// The context id indexes the parsed array: with three contexts, ids 0 to 2 are
			// accepted and 3 is not.
			if ((contextId >= 0) && (contextId < drillContexts.size())) {
				JSONArray context = (JSONArray) drillContexts.get(contextId);
				String jsonString = context.toString();
				return SCResponse.fromBytes(jsonString.getBytes(),
						"application/json");
			} else{
				throw new CMException(1137, "invalid context id");
			}
		} catch (Exception e) {			
			throw new CMException(1000, "failed to parse drill context info");
		}	
	}	
}
