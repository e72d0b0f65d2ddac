/*
 * Declares a cancellation check for a render row, which signals cancellation by throwing
 * CMException.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IRenderRow;

public interface RunCanceledChecker {
	public void checkCancel(IC8Configuration c8Configuration,IRenderRow renderRow) throws CMException;
}
