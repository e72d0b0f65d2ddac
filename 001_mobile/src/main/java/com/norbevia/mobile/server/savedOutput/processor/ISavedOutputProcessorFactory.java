/*
 * Declares how a saved output processor is obtained for a request, an output format and a portal
 * item.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;

public interface ISavedOutputProcessorFactory {

	SavedOutputProcessor getSavedOutputProcessor(ISCRequest request, String format, C8.PortalItem item) throws CMException;
}
