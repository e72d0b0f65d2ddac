package com.norbevia.mobile.task;

import com.norbevia.mobile.common.CMException;

/**
 * Runs a task with a visible monitor (client UI) and returns what the task returns.
 */
public interface IMonitorableTaskRunner
{
	/**
	 * The task's initial text IDs are what the monitor shows first.
	 */
	public Object run(IMonitorableTask task) throws CMException;
}
