/*
 * Supplies cancellation checkers so that callers can swap the implementation.
 */
package com.norbevia.mobile.server.runner;

public interface RunCanceledCheckerFactory {

	public RunCanceledChecker createRunCanceledChecker();
}
