/*
 * Builds a fixed XML description of the server and returns it as an XML response, ignoring the
 * session and request. The root about element holds product and vendor text and a version element
 * whose major, minor, minor2, minor3 and build children come from integer literals, so changing a
 * reported value means editing this method.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;

/**
 * Return version and other metadata about the mobile server.
 */
public class AboutHandler implements IHandler {

	private static final long serialVersionUID = 0;

	public String getName() {
		return "about";
	}

	/**
	 * Tags are opened and closed by hand in matching order. Text values go through encodeXml,
	 * while the integers are appended as decimal digits, which need no escaping.
	 */
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException {
		StringBuffer result = new StringBuffer();
		result.append(SLHelper.openTag("about"));
		result.append(SLHelper.openTag("product"));
		result.append(SLHelper.encodeXml("IBM Norbevia Mobile"));
		result.append(SLHelper.closeTag("product"));
		result.append(SLHelper.openTag("vendor"));
		result.append(SLHelper.encodeXml("IBM Corp."));
		result.append(SLHelper.closeTag("vendor"));
		result.append(SLHelper.openTag("version"));
		result.append(SLHelper.openTag("major"));
		result.append(11);
		result.append(SLHelper.closeTag("major"));
		result.append(SLHelper.openTag("minor"));
		result.append(2);
		result.append(SLHelper.closeTag("minor"));
		result.append(SLHelper.openTag("minor2"));
		result.append(2);
		result.append(SLHelper.closeTag("minor2"));
		result.append(SLHelper.openTag("minor3"));
		result.append(2);
		result.append(SLHelper.closeTag("minor3"));
		result.append(SLHelper.openTag("build"));
		result.append(7);
		result.append(SLHelper.closeTag("build"));
		result.append(SLHelper.closeTag("version"));
		result.append(SLHelper.closeTag("about"));
		return SCResponse.fromXml(result.toString());
	}

}
