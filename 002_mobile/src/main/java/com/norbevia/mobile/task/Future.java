package com.norbevia.mobile.task;

import com.norbevia.mobile.common.CMException;

/**
 * The result of an asynchronous computation.
 */
public interface Future
{
	/**
	 * Blocks until the computation has completed and returns its result, or throws the
	 * CMException or runtime exception it ended with.
	 */
	public Object get() throws CMException;

	/**
	 * True once the computation has ended, normally or with an exception. After that, get does not
	 * block.
	 */
	public boolean isDone();
}
