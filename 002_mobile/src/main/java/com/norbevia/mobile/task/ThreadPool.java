/*
 * Runs submitted Runnables on a fixed set of worker threads started in the constructor. Every
 * queue and flag is guarded by lock. execute and executeBackground append to a FIFO queue and wake
 * one waiting worker. Each worker takes from the normal queue first and falls back to the
 * background queue only when no background task is already running, so at most one background task
 * runs at a time. Delayed and interval work goes through the TaskHeap scheduler, whose callbacks
 * later call executeBackground. terminate clears isWorking and wakes every worker; each worker
 * exits at its next check and leaves any still-queued tasks unrun.
 */
package com.norbevia.mobile.task;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.status.STStatusProviders;
import com.norbevia.mobile.vm.VM;

import java.util.Vector;

public class ThreadPool implements IStatusProvider, IThreadPool {
    private static final Class CLASS = ThreadPool.class;
    
    /**
     * Monitor for tasks, backgroundTasks, isWorking and backgroundTaskIsRunning; idle workers wait
     * on it and submitters notify on it.
     */
    private final Object lock = new Object();
    private final Vector tasks = new Vector();
    /**
     * Served only when tasks is empty and no other background task is running.
     */
    private final Vector backgroundTasks = new Vector();
    private final Thread[] workerThreads;
    private final TaskHeap scheduler = new TaskHeap();

    private boolean isWorking = true;
    /**
     * True from the moment a worker takes a background task until that task's run ends, which
     * keeps background tasks one at a time across all workers.
     */
    private boolean backgroundTaskIsRunning = false;

    /**
     * Creates and starts size workers, then starts the scheduler, then registers as the "thread
     * pool" status provider, so the pool accepts work as soon as this returns.
     */
    public ThreadPool(final int size) {       
        workerThreads = new Thread[size];
        for (int i = 0; i < size; i++) {
            final String name = "mob-worker-" + i;
            
            workerThreads[i] = new Thread(new Runnable() {
                public void run() {
                	
                	try {
                		VM.log(CLASS, 0, name + " started");
	                    while (true) {
	                        Runnable task = null;
	                        boolean isBackground = false;
	
	                        synchronized (lock) {
	                            // Checked before any work is taken, so after terminate the queued
	                            // tasks are abandoned, while a task already running finishes
	                            // first.
	                            if (!isWorking) {
	                                VM.log(CLASS, 0, name + " terminated");
	                            	return;
	                            }
	                            
	                            if (!tasks.isEmpty()) {
	                                task = (Runnable)tasks.firstElement();
	                                tasks.removeElementAt(0);
	                            } else if (!backgroundTaskIsRunning && !backgroundTasks.isEmpty()) {
	                                task = (Runnable)backgroundTasks.firstElement();
	                                backgroundTasks.removeElementAt(0);
	                                isBackground = true;
	                                backgroundTaskIsRunning = true;
	                            }
	                           
	                            // wait releases lock while idle, and after any wakeup the loop
	                            // rechecks isWorking and both queues. An InterruptedException
	                            // escapes to the outer catch and ends this worker.
	                            if(task == null) {
	                                lock.wait();
	                            }
	                        }
	                     
	                        // The task runs outside the lock, so other workers can take tasks and
	                        // submitters can queue meanwhile; a Throwable from the task is logged
	                        // and the worker keeps looping.
	                        if (task != null) {
	                            try {
	                                VM.log(CLASS, 0, "started " + (isBackground ? "background" : "normal") + " task " + task.toString());
	                                task.run();
	                                VM.log(CLASS, 0, "completed " + (isBackground ? "background" : "normal") + " task " + task.toString());
	                            }
	                            catch (Throwable t) {
	                                VM.log(CLASS, 0, "error in " + (isBackground ? "background" : "normal") + " task" + task.toString(), t);
	                            }
	                            finally {
	                            	// Reset in finally so a background task that throws still
	                            	// frees the background slot; this worker then loops and can
	                            	// take the next background task itself.
	                            	if (isBackground) {
	                            		synchronized (lock) {
	                            			backgroundTaskIsRunning = false;
	                            		}
	                            	}
	                            }
	                        }
	                    }
                	}
					catch (Throwable t) {
						// Reached for an interrupted wait or a failure outside task.run; the
						// worker thread then ends.
						VM.log(CLASS, 3, "unexpected exception in " + name, t);
					}
                }
            }, "mob-worker-" + i);
            
            workerThreads[i].start();
        }
        
        scheduler.start();
        VM.log(CLASS, 0, "thread pool started");
        
        STStatusProviders.getInstance().addProvider("thread pool", this);
    }

    /**
     * Returns without joining the workers; hasThreadAlive shows whether any of them is still
     * finishing a task.
     */
    public void terminate() {
        synchronized(lock) {
            isWorking = false;
            lock.notifyAll();
        }
        
        scheduler.stop();
        VM.log(CLASS, 0, "Thread pool terminated!");
        STStatusProviders.getInstance().removeProvider(this);
    }
    
    /**
     * True while any worker has not yet returned from its loop, for example one still inside a
     * task after terminate.
     */
    public boolean hasThreadAlive() {
    	synchronized (lock) {
    		for (int i = 0; i < workerThreads.length; i++) {
    			if (workerThreads[i].isAlive()) {
    				return true;
    			}
    		}
        	
        	return false;
    	}
    }

    public void execute(Runnable task) throws CMException {
    	if (task == null) {
    		throw new IllegalArgumentException("can't pass null Runnable to thread pool");
    	}
    	
    	VM.log(CLASS, 0, "execute: " + task.toString());
    	
        synchronized(lock) {
            // After terminate() the task is not queued but refused with the busy error, so a
            // submitted task's future fails instead of waiting forever.
            if (isWorking) {
                tasks.addElement(task);
                // Only one task was added, so waking a single idle worker is enough.
                lock.notify();
            }
            else {
                throw new CMException(1013, "thread pool terminated");
            }
        }
    }  
    
    public void executeBackground(Runnable task) {
        if (task == null) {
            throw new IllegalArgumentException("can't pass null Runnable to thread pool");
        }
        
        synchronized(lock) {
            // After terminate the task is dropped without any error, unlike execute.
            if (isWorking) {
                backgroundTasks.addElement(task);
                lock.notify();
            }
        }
    }
    
    // schedules the task to be queued as a background task once, after the delay
    public ICancellable executeBackground(final Runnable task, int delayInMs) {
    	// The scheduler later runs the wrapper, which only queues task through executeBackground;
    	// the returned handle comes from the scheduler.
    	VM.log(CLASS, 0, "scheduled background task '" + task.toString() + "' in " + delayInMs + " ms");
        return scheduler.addOneTimeTask(new Runnable() {
        	public void run() {
        		VM.log(CLASS, 0, "scheduled task '" + task.toString() + "' on background thread");
        		executeBackground(task);
        	}
        }, delayInMs);
    }
    
    // schedules the task to be queued as a background task on an interval basis
    public ICancellable executeIntervalBackground(final Runnable task, int delayInMs) {
    	// Each firing of the wrapper queues task again, so a copy can be queued while an earlier
    	// one is still waiting or running; delayInMs is handed to addIntervalTask.
    	VM.log(CLASS, 0, "scheduled background task '" + task.toString() + "' in " + delayInMs + " ms");
        return scheduler.addIntervalTask(new Runnable() {
        	public void run() {
        		VM.log(CLASS, 0, "scheduled interval task '" + task.toString() + "' on background thread");
        		executeBackground(task);
        	}
        }, delayInMs);
    }
    
    public Future submit(Callable task) {
        if (task == null) throw new NullPointerException();
        
        // FutureTask runs the Callable when a worker executes it and holds its result or exception
        // for the returned Future.
        RunnableFuture ftask = new FutureTask(task);
        
        // If execute fails, the error is logged and the returned future fails with it.
        try {
            execute(ftask);
        }
        catch (final CMException e) {
			VM.log(CLASS, 2, e);
			// The replacement runs right here on the caller's thread, so the returned future is
			// already complete with e before it is handed back.
			ftask = new FutureTask(new Callable() {
				public Object call() throws Exception {
					throw e;
				}
			});
			ftask.run();
		}
        
        return ftask;
    }

    
    /* IStatusProvider methods */

    public String getStatus() {
        // Counts only the normal queue. With 3 workers and 2 queued tasks the result is
        // <workerThreads>3</workerThreads><tasks>2</tasks><isWorking>true</isWorking>.
        StringBuffer sb = new StringBuffer();
        
        synchronized (lock) {
            sb.append("<workerThreads>");            
            sb.append(workerThreads.length);            
            sb.append("</workerThreads>");
            
            sb.append("<tasks>");
            sb.append(tasks.size());
            sb.append("</tasks>");
            
            sb.append("<isWorking>");
            sb.append(isWorking ? "true" : "false");
            sb.append("</isWorking>");            
        }

        return sb.toString();
    }


}
