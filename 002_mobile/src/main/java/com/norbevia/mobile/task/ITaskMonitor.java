package com.norbevia.mobile.task;

/**
 * Progress and cancellation for a running task. The three descriptions are resource keys: two
 * lines of text and the caption of the cancel button.
 */
public interface ITaskMonitor
{
	/**
	 * Monitor for work that nobody watches; it shows nothing and is never cancelled.
	 */
	public static final ITaskMonitor NULL = new InvisibleTaskMonitor();

	/**
	 * Advances progress by one; it is measured against totalSteps for a SteppedMonitorableTask.
	 */
	public void nextStep();

	public void setDescriptions(String text1ID, String text2ID, String buttonTextID);

	/**
	 * Returns the three keys last set, in the order of setDescriptions.
	 */
	public String[] getDescriptions();

	/**
	 * The object cancelled together with the task, for example the request in flight;
	 * ICancellable.NULL when there is none.
	 */
	public void setCancellableObject(ICancellable cancellable);

	/**
	 * Throws CancellationException once the task has been cancelled.
	 */
	public void throwIfCancelled();

	/**
	 * Lets a task check for a cancel and stop on its own terms, where throwIfCancelled would
	 * throw.
	 */
	public boolean isCancelled();
}
