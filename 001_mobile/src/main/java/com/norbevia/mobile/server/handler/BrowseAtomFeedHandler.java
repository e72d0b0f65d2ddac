/*
 * Fetches an atom entry from the content service for the link given in the request, using the
 * caller's cookies and the configured dispatcher URL. It returns the entry as pretty-printed XML
 * or, when the format parameter is json in any letter case, as JSON.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.server.bus.CPSService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.DOM4JUtil;

import org.dom4j.Element;

public class BrowseAtomFeedHandler implements IHandler {
	private final IC8Configuration c8Configuration;
	private final IInputStreamFactory inputStreamFactory;

	public String getName() {
		return "Browse Atom Feed";
	}

	public BrowseAtomFeedHandler(IC8Configuration configuration,  IInputStreamFactory inputStreamFactory) {
		this.c8Configuration = configuration;
		this.inputStreamFactory = inputStreamFactory;
	}

	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception {
		// A missing link is passed on as an empty string, and a missing format is null, which
		// selects XML.
		String atomLink = request.getStringParameter(CMUrlConstants.PARAM_ATOM_LINK, "");
		String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
		// A new service client is built for each request from that request's cookie hash, so each
		// call carries that caller's cookies.
		CPSService cps = new CPSService(request.getCookies().getHash(), c8Configuration.getC8DispatcherUrl(), inputStreamFactory);
		Element response = cps.getAtomEntry(atomLink);
		if (fmt != null && fmt.equalsIgnoreCase("json")) {
			return SCResponse.xml2json(DOM4JUtil.prettyPrint(response), true);
		} else {
			return SCResponse.fromXml(DOM4JUtil.prettyPrint(response));
		}
	}
}
