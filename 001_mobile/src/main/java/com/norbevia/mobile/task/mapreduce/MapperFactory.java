/*
 * Supplies mappers; MapReduceSingleVm requests a new one for each work unit.
 */
package com.norbevia.mobile.task.mapreduce;

public interface MapperFactory<TaskWork, TaskResult> {
	Mapper<TaskWork, TaskResult> createMapper() throws Exception;
}
