package com.norbevia.mobile.task.mapreduce;

/**
 * Called once per work unit, possibly on a pool thread.
 */
public interface Mapper<TaskWork, TaskResult> {
	/**
	 * Map the work to the result
	 */
	TaskResult map(TaskWork work) throws Exception;
}
