package com.norbevia.mobile.task.mapreduce;

import java.util.Collection;

/**
 * Receives every mapper result, in work-unit order, in one call.
 */
public interface Reducer<TaskResult, Result> {
	/**
	 * Reduce the Collection of TaskResults to the final Result
	 */
	Result reduce(Collection<TaskResult> taskResults) throws Exception;
}
