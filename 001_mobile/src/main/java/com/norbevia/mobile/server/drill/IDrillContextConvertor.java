/*
 * Declares the two-way conversion between Viewer and active drill-through contexts. Each method
 * takes the request, the existing context and its XML string, and returns the converted context.
 */
package com.norbevia.mobile.server.drill;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.core.ISCRequest;

import java.io.IOException;

public interface IDrillContextConvertor
{
	IDrillthroughContext convertViewerToActive(ISCRequest request, IDrillthroughContext viewer, String ctxString) throws CMException, IOException;

	IDrillthroughContext convertActiveToViewer(ISCRequest request, IDrillthroughContext active, String sActiveContext) throws CMException, IOException;
}
