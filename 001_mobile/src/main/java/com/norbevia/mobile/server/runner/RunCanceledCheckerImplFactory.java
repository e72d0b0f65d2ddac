/*
 * Returns a new RunCanceledCheckerImpl on every call; that class has no fields, so instances share
 * nothing.
 */
package com.norbevia.mobile.server.runner;

public class RunCanceledCheckerImplFactory implements RunCanceledCheckerFactory {

	@Override
	public RunCanceledChecker createRunCanceledChecker() {
		return new RunCanceledCheckerImpl();
	}

}
