package com.norbevia.mobile.task;

/**
 * Something that can be stopped from another thread: a running request, a scheduled task or a
 * monitored task.
 */
public interface ICancellable
{
	/**
	 * Null object used where nothing is running yet; cancelling it has nothing to stop.
	 */
	public static final ICancellable NULL = new ICancellable()
	{
		// Does nothing, so holders can call cancel without a null check.
		public void cancel() {}
	};

	public void cancel();
}
