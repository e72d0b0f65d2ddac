package com.norbevia.mobile.task;

/**
 * Thrown when the user cancels a monitored task; unchecked, so it passes through methods that
 * declare only CMException.
 */
public class CancellationException extends RuntimeException
{
	/**
	 * Thrown without a message by InvisibleTaskMonitor.throwIfCancelled.
	 */
	public CancellationException()
	{
		super();
	}

	public CancellationException(String message)
	{
		super(message);
	}
}
