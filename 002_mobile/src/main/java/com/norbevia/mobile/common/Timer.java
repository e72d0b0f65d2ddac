package com.norbevia.mobile.common;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Implementation of the ITimer interface
 *
 */
public class Timer implements ITimer {
	private java.util.Timer timer;	
	
	private Vector pendingTasks = new Vector();

	public Timer() {
		timer = new java.util.Timer();
	}

	@Override
	public void cancel() {
		// Cancelling only clears the list; tasks already handed to java.util.Timer still fire,
		// find they are not listed, and do not run.
		synchronized (pendingTasks) {
			// after this call each task will be invalidated and the runnable will never be executed
			pendingTasks.removeAllElements();
		}
	}

	@Override
	public void schedule(Runnable task, long delayInMillis) {
		// create wrapper around runnable
		WrapperTimerTask timerTask = new WrapperTimerTask(this, task); 

		synchronized (pendingTasks) {
			// add task to known list
			pendingTasks.addElement(timerTask);
			
			// schedule with the platform
			timer.schedule(timerTask, delayInMillis);
		}
	}
	
	public boolean isTaskValid(WrapperTimerTask task) {
		synchronized (pendingTasks) {
			// is this task in our list -- if so it is still valid to run
			return pendingTasks.contains(task);			
		}
	}
	
	public void taskCompleted(WrapperTimerTask task) {
		synchronized (pendingTasks) {
			// remove this task completed
			pendingTasks.removeElement(task);
		}
	}
	
	@Override
	public void dispose(){
		// After this, schedule throws IllegalStateException, because java.util.Timer refuses new
		// tasks once cancelled.
		timer.cancel();
	}

	// Wrapper for the java.util.TimerTask that allows us to tracking what tasks should be run
	// when the Timer.cancel function is called 
	private class WrapperTimerTask extends TimerTask {
		private Timer me;
		private Runnable runnable;
		
		public WrapperTimerTask(Timer me, Runnable runnable) {
			this.me = me;
			this.runnable = runnable;
		}
		
		@Override
		public void run() {
			try {
				// only run if task hasn't been cancelled
				if (me.isTaskValid(this))
					runnable.run();
			} finally {
				// The task is taken off the list even if the runnable throws.
				me.taskCompleted(this);
			}
		}		
	}
}
