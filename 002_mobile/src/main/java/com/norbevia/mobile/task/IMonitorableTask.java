package com.norbevia.mobile.task;

import com.norbevia.mobile.common.CMException;

/**
 * A task run by an {@link IMonitorableTaskRunner}, which shows a monitor while it runs. The
 * initial texts are resource keys shown before the task sets its own descriptions.
 */
public interface IMonitorableTask
{
	public String getInitialText1ID();

	public String getInitialText2ID();

	public String getInitialButtonTextID();

	/**
	 * Its return value is what IMonitorableTaskRunner.run hands back.
	 */
	public Object run(ITaskMonitor taskMonitor) throws CMException;

	/**
	 * A task that knows how many times it calls nextStep, so the monitor can show real progress.
	 */
	public interface SteppedMonitorableTask extends IMonitorableTask
	{
		/**
		 * Must match the number of nextStep calls, or the shown progress is off.
		 */
		public int totalSteps();
	}
}
