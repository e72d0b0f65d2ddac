/*
 * Adapts an IExceptionalRunner to Runnable, catching every Throwable it raises and passing it,
 * with this wrapper's toString text, to the application's onException.
 */
package com.norbevia.mobile.client;

import com.norbevia.mobile.common.IExceptionalRunner;

public final class ExceptionalRunner implements Runnable {
	private final IClientApplication app;
	private final IExceptionalRunner runnable;

	public ExceptionalRunner(IClientApplication app, IExceptionalRunner runnable) {
		this.runnable = runnable;
		this.app = app;
	}

	public final void run() {
		try {
			runnable.run();
		} catch (Throwable t) {
			app.onException(this.toString(), t);
		}
	}
}
