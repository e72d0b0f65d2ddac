package com.norbevia.mobile.task.mapreduce;

/**
 * The returned Iterable must not be null; execute rejects null.
 */
public interface Splitter<Work, TaskWork> {
	/**
	 * Split the work for each Mapper to use.
	 * 
	 * @return an Iterable that will provide work units to the system
	 */	
	Iterable<TaskWork> splitWork(Work work) throws Exception;
}
