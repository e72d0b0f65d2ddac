/*
 * Runs a map-reduce inside this VM. execute asks the splitter for work units, and dispatchTasks
 * pairs each unit with a newly created mapper inside a FutureTask and hands it to the shared
 * thread pool. collectTaskResults then takes each future's value in dispatch order, and the
 * reducer combines the gathered results into the final result.
 */
package com.norbevia.mobile.task.mapreduce;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.task.Callable;
import com.norbevia.mobile.task.FutureTask;
import com.norbevia.mobile.task.IThreadPool;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Run MapReduce on one machine, within this VM
 *
 * @param <Work> The work to be mapped
 * @param <TaskWork> The work given to a mapper
 */
public class MapReduceSingleVm<Work, TaskWork, TaskResult, Result> implements MapReduce<Work, TaskWork, TaskResult, Result> {

    private final IThreadPool threadPool;

    public MapReduceSingleVm(IThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Adapts one mapper and its work unit to the task package's Callable so the pair can be
     * wrapped in a FutureTask.
     */
    private static class MapCallable<TaskWork, TaskResult> implements Callable {
        private final Mapper<TaskWork, TaskResult> mapper;
        private final TaskWork taskWork;

        public MapCallable(Mapper<TaskWork, TaskResult> mapper, TaskWork taskWork) {
            this.mapper = mapper;
            this.taskWork = taskWork;
        }

        @Override
        public Object call() throws Exception {
            return mapper.map(taskWork);
        }
    }

    /**
     * A fresh mapper is created for each work unit, so tasks never share a mapper. Each task is
     * added to the list before it is executed, so every dispatched task is later collected.
     */
    private LinkedList<FutureTask> dispatchTasks(MapperFactory<TaskWork, TaskResult> mapperFactory, Iterable<TaskWork> workForTasks) throws Exception, CMException {
        LinkedList<FutureTask> outstandingTasks = new LinkedList<FutureTask>();
        for (TaskWork taskWork : workForTasks) {
            Mapper<TaskWork, TaskResult> mapper = mapperFactory.createMapper();
            Callable callable = new MapCallable<TaskWork, TaskResult>(mapper, taskWork);
            FutureTask task = new FutureTask(callable);
            outstandingTasks.add(task);
            threadPool.execute(task);
        }
        return outstandingTasks;
    }

    /**
     * Takes futures from the head of the list in dispatch order, so the results keep the order of
     * the split work. The unchecked cast relies on each mapper returning a TaskResult.
     */
    private Collection<TaskResult> collectTaskResults(LinkedList<FutureTask> outstandingTasks) throws CMException {
        Collection<TaskResult> taskResults = new LinkedList<TaskResult>();
        while (!outstandingTasks.isEmpty()) {
            FutureTask task = outstandingTasks.removeFirst();
            TaskResult taskResult = (TaskResult) task.get();
            taskResults.add(taskResult);
        }
        return taskResults;
    }


    @Override
    public Result execute(Splitter<Work, TaskWork> splitter, MapperFactory<TaskWork, TaskResult> mapperFactory, Reducer<TaskResult, Result> reducer, Work work) throws Exception {
        Iterable<TaskWork> workForTasks = splitter.splitWork(work);
        // A null split is rejected before any task is dispatched. An empty Iterable is allowed and
        // gives the reducer an empty collection.
        if (workForTasks == null) {
            throw new Exception("splitWork may not return null");
        }

        LinkedList<FutureTask> outstandingTasks = dispatchTasks(mapperFactory, workForTasks);
        Collection<TaskResult> taskResults = collectTaskResults(outstandingTasks);

        Result result = reducer.reduce(taskResults);

        return result;
    }
}
