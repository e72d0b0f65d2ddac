/*
 * Declares the drill-through services the server uses: parsing a context string into a drill
 * context, finding the target item in the session's portal tree, and producing the go-to page as a
 * stream.
 */
package com.norbevia.mobile.server.drill;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;

import java.io.IOException;
import java.io.InputStream;

public interface IDrillHandlerHelper {

	public abstract IDrillthroughContext getDrillContext(ISCRequest request, String context, boolean viewerBased, boolean packageDrill) throws CMException, IOException;

	public abstract C8.PortalItem getDrillTarget(SCUserSession session, ISCRequest request, boolean viewerBased, boolean packageDrill, String targetCMPath) throws CMException, IOException;

	public abstract InputStream getGotoPage(ISCRequest request);

}
