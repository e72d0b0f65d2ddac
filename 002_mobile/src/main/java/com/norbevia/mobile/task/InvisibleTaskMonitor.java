package com.norbevia.mobile.task;

/**
 * A monitor that shows nothing. It keeps the descriptions and the cancellable object so that a
 * cancel still stops the work in flight.
 */
public class InvisibleTaskMonitor implements ITaskMonitor
{
	/**
	 * Three entries in setDescriptions order, all null until set.
	 */
	private String[] descriptions = new String[3];
	/**
	 * Volatile, because cancel is called from another thread than the one running the task.
	 */
	private volatile ICancellable cancellable = ICancellable.NULL;
	private volatile boolean cancelled = false;

	public void nextStep()
	{
	}

	public void setDescriptions(String text1ID, String text2ID, String buttonTextID)
	{
		// Replaced, not filled in, so an array returned earlier keeps the old keys.
		descriptions = new String[] { text1ID, text2ID, buttonTextID };
	}

	public String[] getDescriptions()
	{
		// The internal array itself, so changes the caller makes to it are seen here.
		return descriptions;
	}

	public void setCancellableObject(ICancellable cancellable)
	{
		// Null maps to ICancellable.NULL, so cancel never dereferences null.
		this.cancellable = (cancellable == null) ? ICancellable.NULL : cancellable;
	}

	/**
	 * Marks the task cancelled and cancels the object currently in flight.
	 */
	public void cancel()
	{
		// Set before the in-flight object is cancelled, so a task woken by that cancel already
		// sees the flag.
		cancelled = true;
		cancellable.cancel();
	}

	public void throwIfCancelled()
	{
		if (cancelled)
			throw new CancellationException();
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
}
