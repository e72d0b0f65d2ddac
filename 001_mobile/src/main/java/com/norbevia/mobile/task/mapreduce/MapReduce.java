package com.norbevia.mobile.task.mapreduce;

/**
 * Splits work into units, maps each unit to a result and reduces all results to one value.
 */
public interface MapReduce<Work, TaskWork, TaskResult, Result> {
	
	/**
	 * Execute the mapreduce for the given work
	 * 
	 * @param mapperFactory creates the mappers to use to process each taskWork
	 * @param reducer reduces all results into the final result to return
	 */	
	Result execute(Splitter<Work, TaskWork> splitter, MapperFactory<TaskWork, TaskResult> mapperFactory, Reducer<TaskResult, Result> reducer, Work work) throws Exception;
}
