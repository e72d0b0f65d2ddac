/*
 * Runs submitted Runnables on a fixed set of worker threads that share one lock, a capped queue of
 * normal tasks and an uncapped queue of softly referenced background tasks. Workers always take a
 * normal task first. Across the whole pool, at most one background task runs at a time. Delayed
 * and interval work goes through a TaskHeap, whose callbacks only put the task on the background
 * queue when they fire. terminate clears isWorking and wakes every waiter, so each worker returns
 * at its next loop check without running tasks still queued.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.status.STStatusProviders;
import com.norbevia.mobile.task.Callable;
import com.norbevia.mobile.task.Future;
import com.norbevia.mobile.task.FutureTask;
import com.norbevia.mobile.task.ICancellable;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.task.RunnableFuture;
import com.norbevia.mobile.task.TaskHeap;
import com.norbevia.mobile.vm.VM;

import java.lang.ref.SoftReference;
import java.util.Vector;

public class SCThreadPool implements IStatusProvider, IThreadPool {

	private static final Class CLASS = SCThreadPool.class;

	private final Object lock = new Object();

	private final Vector<Runnable> taskQueue      = new Vector<Runnable>();
	private final Vector<SoftReference<Runnable>> backgroundTaskQueue = new Vector<SoftReference<Runnable>>();
	private final Thread[] workerThreads;
	private final TaskHeap scheduler;

	/**
	 * Caps the normal queue for the whole pool as threads times per-thread depth, for example 4 ×
	 * 10 = 40; the background queue has no cap.
	 */
	private int maximumQueueDepth;

	private boolean isWorking = true;

	/**
	 * True while some worker runs a background task; set and cleared only under lock, it keeps
	 * background tasks one at a time.
	 */
	private boolean backgroundTaskIsRunning = false;

	/**
	 * Workers start before the scheduler, so a task the scheduler fires early already finds
	 * threads to run it.
	 */
	public SCThreadPool(int numberOfThreads, int maximumQueueDepthPerThread) {
		this.scheduler = new TaskHeap();
		this.maximumQueueDepth = numberOfThreads * maximumQueueDepthPerThread;
		workerThreads = new Thread[numberOfThreads];

		for (int i=0; i<numberOfThreads; i++) {
			String name = "mob-worker-" + i;
			workerThreads[i] = createMobileWorkerThread(i, name);
			workerThreads[i].start();
		}

		scheduler.start();

		VM.log(CLASS, 0, "thread pool started");
		STStatusProviders.getInstance().addProvider("thread pool", this);
	}

	public void terminate() {
		synchronized (lock) {
			isWorking = false;
			// notifyAll rather than notify, because every waiting worker must wake to see
			// isWorking false and exit.
			lock.notifyAll();
		}
		scheduler.stop();

		VM.log(CLASS, 0, "Thread pool terminated!");
		STStatusProviders.getInstance().removeProvider(this);
	}



	/**
	 * Lets callers poll after terminate until all workers have returned from their run loops.
	 */
	public boolean hasThreadAlive() {
		synchronized (lock) {
			for (int i=0; i<workerThreads.length; i++) {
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

		CMException serverBusyEx = null;

		synchronized (lock) {
			// The depth check comes first, so a full queue raises error 1013 even after
			// termination; with room but isWorking false, the task is dropped with no error. The
			// exception is thrown outside the lock.
			if (taskQueue.size() >= maximumQueueDepth) {
				serverBusyEx = new CMException(1013);
			}
			else if (isWorking) {
				taskQueue.addElement(task);
				lock.notify();
			}
		}

		if (serverBusyEx != null) {
			throw serverBusyEx;
		}
	}

	public void executeBackground(Runnable task) {
		if (task == null) {
			throw new IllegalArgumentException("can't pass null Runnable to thread pool");
		}

		VM.log(CLASS, 0, "execute background: " + task.toString());

		// With a soft reference, the collector can reclaim a pending background task under memory
		// pressure; the worker then logs and skips it.
		SoftReference<Runnable> softRefTask = new SoftReference<Runnable>(task);
		synchronized (lock) {
			if (isWorking) {
				backgroundTaskQueue.addElement(softRefTask);
				lock.notify();
			}
		}
	}

	public ICancellable executeBackground(final Runnable task, int delayInMs) {
		VM.log(CLASS, 0, "scheduled background task '" + task.toString() +
				"' in " + delayInMs + " ms");

		// The returned handle can cancel the timer before it fires; once it fires, the task joins
		// the background queue and cancelling no longer reaches it.
		return scheduler.addOneTimeTask(new Runnable() {
			public void run() {
				VM.log(CLASS, 0, "scheduled task '" + task.toString() + "' on background thread");
				executeBackground(task);
			}
		}, delayInMs);
	}

	public ICancellable executeIntervalBackground(final Runnable task, int intervalInMs) {
		VM.log(CLASS, 0, "scheduled background task '" + task.toString() +
				"' in " + intervalInMs + " ms");

		return scheduler.addIntervalTask(new Runnable() {
			public void run() {
				VM.log(CLASS, 0, "scheduled interval task '" + task.toString() +
						"' on background thread");
				executeBackground(task);
			}
		}, intervalInMs);
	}

	/**
	 * A full queue is logged here, and the returned Future then fails with the busy error.
	 */
	public Future submit(Callable task) {
        if (task == null) {
			throw new NullPointerException();
		}
        RunnableFuture ftask = new FutureTask(task);
        try {
			execute(ftask);
        }
        catch (final CMException e) {
			VM.log(CLASS, 2, e);
			// When execute throws, the caller gets a replacement task whose callable rethrows the
			// busy exception. It is run at once on the calling thread, so the error is what the
			// returned Future holds.
			ftask = new FutureTask(new Callable() {
				public Object call() throws Exception {
					throw e;
				}
			});
			ftask.run();
        }
        return ftask;
    }



	private Thread createMobileWorkerThread(final int i, final String name) {

		return new Thread(
				new Runnable() {

					public void run() {
						try {
							VM.log(CLASS, 0, name + " started");

							while (true) {
								Runnable task = null;
								boolean isBackground = false;

								synchronized (lock) {
									if (!isWorking) {
										VM.log(CLASS, 0, name + " terminated");
										return;
									}

									// A background task is taken only when no normal task waits
									// and no other background task is running.
									if (! taskQueue.isEmpty()) {
										task = taskQueue.firstElement();
										taskQueue.removeElementAt(0);
									}
									else if (! backgroundTaskIsRunning && ! backgroundTaskQueue.isEmpty()) {

										// Discards cleared soft references until it finds a live
										// task or the queue is empty.
										do {
											SoftReference<Runnable> bgTask = backgroundTaskQueue.firstElement();
											backgroundTaskQueue.removeElementAt(0);
											task = bgTask.get();
											if (task == null) {
												VM.log(CLASS, 2, "Background task has been dropped due to memory constraints.");
											} else {
												isBackground = true;
											    backgroundTaskIsRunning = true;
											}
										} while (task == null && !backgroundTaskQueue.isEmpty());
									}

									// A worker also waits when background work exists but another
									// background task is running; execute and executeBackground
									// wake it with notify.
									if (task == null) {
										// queue was empty or servicing background
										// task: wait for next item
										lock.wait();
									}
								}

								if (task != null) {
									try {
										VM.log(CLASS, 0, "started " + (isBackground ? "background" : "normal") + " task " + task.toString());
										task.run();
										VM.log(CLASS, 0, "completed " + (isBackground ? "background" : "normal") + " task " + task.toString());
									}
									catch (Throwable t) {
										VM.log(CLASS, 3, "error in " + (isBackground ? "background" : "normal") + " task" + task.toString(), t);
									}
									finally {
										// Cleared under lock so that another worker's check of the
										// flag sees the change.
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
							VM.log(CLASS, 3, "unexpected exception in " + name, t);
						}
					}
				}, "mob-worker-" + i);

	}

	/**
	 * Produces markup such as
	 * <workerThreads>4</workerThreads><tasks>0</tasks><isWorking>true</isWorking>; the background
	 * queue length is not reported.
	 */
	public String getStatus() {
		StringBuffer sb = new StringBuffer();

		synchronized (lock) {
			sb.append("<workerThreads>");
			sb.append(workerThreads.length);
			sb.append("</workerThreads>");

			sb.append("<tasks>");
			sb.append(taskQueue.size());
			sb.append("</tasks>");

			sb.append("<isWorking>");
			sb.append(isWorking ? "true" : "false");
			sb.append("</isWorking>");
		}

		return sb.toString();
	}
}
