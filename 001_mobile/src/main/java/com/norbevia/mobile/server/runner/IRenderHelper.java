/*
 * Answers two yes/no questions about how a render was requested.
 */
package com.norbevia.mobile.server.runner;

public interface IRenderHelper {

	boolean isSinglePageOrActiveReport();

	boolean isScheduledOrRunWithOptions();
}
