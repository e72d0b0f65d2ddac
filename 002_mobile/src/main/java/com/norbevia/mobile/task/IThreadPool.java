package com.norbevia.mobile.task;

import com.norbevia.mobile.common.CMException;

/**
 * Worker threads with a normal queue, a background queue (one background task at a time) and a
 * scheduler for delayed and repeating background tasks.
 */
public interface IThreadPool
{
	public void execute(Runnable task) throws CMException;

	/**
	 * Runs after earlier background tasks, since only one background task runs at a time.
	 */
	public void executeBackground(Runnable task);

	/**
	 * Queues the task as a background task once, after the delay.
	 */
	public ICancellable executeBackground(Runnable task, int delayInMs);

	/**
	 * Queues the task as a background task at once and then every interval.
	 */
	public ICancellable executeIntervalBackground(Runnable task, int intervalInMs);

	/**
	 * The returned Future's get yields the value from task.call().
	 */
	public Future submit(Callable task);

	public void terminate();
}
