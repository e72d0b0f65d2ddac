/*
 * Contract for generating a render's extension resources onto a response writer.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.ISCWriter;

public interface ExtensionResourceGenerator {
	void generate(IRenderRow renderRow, ISCWriter responseWriter) throws CMException;
}
