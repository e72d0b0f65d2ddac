/*
 * Runs scheduled Runnables on a single daemon worker thread. Entries live in an IntMap keyed by
 * increasing ids; the worker scans for the earliest nextRun, waits on the shared lock until that
 * time or a notify, then runs the task outside the lock. Adding, cancelling and stopping all
 * notify the lock so the worker rescans.
 */
package com.norbevia.mobile.task;

import com.norbevia.mobile.common.IntMap;
import com.norbevia.mobile.vm.VM;

public class TaskHeap
{
	private static final Class CLASS = TaskHeap.class;
	
	private final IntMap tasks = new IntMap();
	private final Object lock = new Object();
	private int nextId = 1;
	private boolean running = false;
	
	/**
	 * Handle returned to callers; cancel removes the entry by id, but a task the worker has
	 * already picked still runs that once.
	 */
	private class Entry implements ICancellable
	{
		public int id;
		public Runnable task;
		public long interval;
		public long nextRun;
		
		public void cancel()
		{
			synchronized (lock)
			{
				tasks.remove(id);
				lock.notify();
			}
		}
	}
	
	public ICancellable addOneTimeTask(Runnable task, long delayInMilliseconds)
	{
		synchronized (lock)
		{
			Entry e = new Entry();
			e.id = nextId++;
			e.task = task;
			e.nextRun = System.currentTimeMillis() + delayInMilliseconds;
			tasks.put(e.id, e);
			lock.notify();
			return e;
		}
	}
	
	public ICancellable addIntervalTask(Runnable task, long delayInMilliseconds)
	{
		synchronized (lock)
		{
			Entry e = new Entry();
			e.id = nextId++;
			e.task = task;
			e.interval = delayInMilliseconds;
			// An interval task first runs at once; an interval of 0 makes it run only once, since
			// the worker removes entries with interval 0.
			e.nextRun = System.currentTimeMillis();
			tasks.put(e.id, e);
			lock.notify();
			return e;
		}
	}
	
	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					running = true;
					
					while (true)
					{
						Entry next = null;
						
						synchronized (lock)
						{
							// get next task, or wait for a task if none
							next = blockUntilNext();
							
							// stop if the heap was stopped
							if (!running)
								return;

							// remove if a one time task
							if (next.interval == 0)
								tasks.remove(next.id);
							else
								next.nextRun = System.currentTimeMillis() + next.interval;
						}
						
						// run task
						try
						{
							// Runs without holding the lock, so add, cancel and stop are not
							// blocked meanwhile; an interval task that throws was already
							// rescheduled and keeps running.
							next.task.run();
						}
						catch (Throwable t)
						{
							VM.log(CLASS, 2, "exception while running task", t);
						}
					}
				}
				catch (Throwable t)
				{
					VM.log(CLASS, 3, "unexpected exception in task heap", t);
				}
			}
		});
		
		t.setDaemon(true);
		t.start();
	}
	
	public void stop()
	{
		synchronized (lock)
		{
			running = false;
			lock.notify();
		}
	}
	
	private Entry blockUntilNext() throws InterruptedException
	{
		// wait for something to do
		while (true)
		{
	    	Entry next = null;
	    	
	    	for (IntMap.IntEnumeration e = tasks.keys(); e.hasMoreElements();)
	    	{
	    		int key = e.nextElement();
	    		Entry entry = (Entry)tasks.get(key);
	    		// Keeps the earliest due time, e.g. entries due at 500 and 300 give 300.
	    		if (next == null || entry.nextRun < next.nextRun)
	    			next = entry;
	    	}
	    	
	    	// wait if nothing to do
	    	if (next == null)
	    	{
	    		lock.wait();
	    	}
	    	else
	    	{
	    		long now = System.currentTimeMillis();
	    		if (next.nextRun <= now)
	    		{
	    			return next;
	    		}
	    		else
	    		{
					// The delay uses the same time as the check, so it is always positive.
					lock.wait(next.nextRun - now);
	    		}
    		}
		}
	}
}
