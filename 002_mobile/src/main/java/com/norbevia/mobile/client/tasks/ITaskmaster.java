package com.norbevia.mobile.client.tasks;

/**
 * This interface allows multiple tasks to be mapped to 
 * a state.  The state is not necessarily a valid task, but represents 
 * the data upon which to calculate some things.  The semantics of the 
 * state do not need to be defined, at least from the 
 * task's perspective, but are determined by the client.
 */
public interface ITaskmaster
{
	public TaskMeta[] EMPTY = new TaskMeta[0];
	
	/**
	 * Create a task meta for a given task id.
	 * @param id The task id.
	 * @return The task meta for the given id. Null if 
	 * it is an invalid task id.
	 */
	public TaskMeta createTaskMeta(int id);
	
	/**
	 * Tasks are associated with states of whatever sort.  
	 * One task is determined to be the default for a state; 
	 * often, this is the action associated with an onselect. 
	 * @param state The state to get the task for.
	 * @return The default task for a state. -1 if there is no default.
	 */
	public int defaultTaskForState(Object state);
	
	/**
	 * For a given state, a combination of tasks may be possible. 
	 * These are represented as bitflags.
	 * @param state The state to get tasks for.
	 * @return A mask with bits representing the tasks valid for the 
	 * given state. 0 if the state is invalid/unknown or -1 
	 * if all tasks are applicable.
	 */
	public int tasksForState(Object state);
	
    /**
     * Maps a bitmask from tasksForState to TaskMetas. Implementations should return EMPTY when no
     * bit yields a task.
     */
    public TaskMeta[] taskMetasForMask(int mask);
}
