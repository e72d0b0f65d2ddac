package com.norbevia.mobile.server.bus;

import java.util.concurrent.TimeUnit;

/**
 * A one-way gate: it starts blocking, can be opened once, and never closes again.
 */
public interface BlockAsyncFlag {
	/**
	 * Call this to change the flag to "non-blocking" state
	 */
	public void becomeNonBlocking();

	/**
	 * Call this to check if the flag is blocking. Any thread that calls this
	 * method with flag in blocking state will be suspended.
	 * 
	 * @param timeOut
	 *            maximum time to wait, in the given unit
	 * @return true if the block was cleared, false on timeout
	 */
	public boolean waitUntilBlockCleared(final long timeOut, final TimeUnit unit)
			throws InterruptedException;

	/**
	 * Link the two objects. Any changes to state of one will be reflected in
	 * state of the other
	 */
	public void merge(BlockAsyncFlag to);
}
