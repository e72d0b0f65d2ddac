/*
 * Forwards a tree-prompt request to the service at the dispatcher URL plus "/rds" and returns the
 * resulting prompt node. The result is XML, or JSON when the format parameter is json in any
 * letter case. Prompt answers come from the request body and the conversation id from the
 * report-path parameter, and either may be null.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.vm.VM;

import org.dom4j.Element;

public class BrowseTreePromptHandler implements IHandler {

	private static final Class CLASS = BrowseTreePromptHandler.class;

	private final IC8Configuration c8Configuration;
	private final IInputStreamFactory inputStreamFactory;

	public BrowseTreePromptHandler(IC8Configuration configuration, IInputStreamFactory inputStreamFactory) {
		this.c8Configuration = configuration;
		this.inputStreamFactory = inputStreamFactory;
	}

	public String getName() {
		return "browse tree prompt";
	}

	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception {
		String conversationId = request.getStringParameter(CMUrlConstants.PARAM_REPORT_PATH, null);
		String promptAnswers = request.getStringParameter(CMUrlConstants.PARAM_CONTENT_BODY, null);
		String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
		if (promptAnswers != null) {
			// Answers are pretty-printed into the log only when present.
			VM.log(CLASS, 0, "prompt answers: " + DOM4JUtil.prettyPrint(promptAnswers));
		}
		// A new client is created for each request from the request itself, its cookie hash and
		// the dispatcher URL with "/rds" appended.
		CCSService ccs = new CCSService(request, request.getCookies().getHash(), c8Configuration.getC8DispatcherUrl() + "/rds", inputStreamFactory);
		Element prompt = ccs.treePromptNode(promptAnswers, conversationId);

		if ((fmt != null) && fmt.equalsIgnoreCase("json")) {
			return SCResponse.xml2json(DOM4JUtil.prettyPrint(prompt), true);
		} else {
			return SCResponse.fromXml(DOM4JUtil.prettyPrint(prompt));
		}
	}
}
