package com.norbevia.mobile.task;

/**
 * A task that returns a result and may throw; run by {@link FutureTask} and
 * {@link IThreadPool#submit(Callable)}.
 */
public interface Callable
{
	/**
	 * Its return value becomes the Future's result. Any exception ends the computation.
	 */
	public Object call() throws Exception;
}
