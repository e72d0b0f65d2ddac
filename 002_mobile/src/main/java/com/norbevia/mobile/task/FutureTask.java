package com.norbevia.mobile.task;

import com.norbevia.mobile.common.CMException;

/**
 * A computation whose result can be retrieved once it has completed; the
 * <tt>get</tt> method blocks until then. Once the computation has completed,
 * it cannot be restarted.
 *
 * <p>A <tt>FutureTask</tt> can wrap a {@link Callable} or a
 * {@link java.lang.Runnable} object.
 */
public class FutureTask implements RunnableFuture
{
	/**
	 * The run state of this task, initially 0.
	 */
	private int state;
	
	/** State value representing that task is running */
	private static final int RUNNING   = 1;
	/** State value representing that task ran */
	private static final int RAN       = 2;
	

	/** The underlying callable */
	private final Callable callable;
	/** The result to return from get() */
	private Object result = null;
	/** The exception to throw from get() */
	private CMException exception = null;
	/** The runtime exception to throw from get() when the callable threw one */
	private RuntimeException runtimeException = null;

	/** The thread running task; nulled once the task has completed */
	private volatile Thread runner;


	/**
	 * Creates a <tt>FutureTask</tt> that will upon running, execute the
	 * given <tt>Callable</tt>.
	 *
	 * @param  callable the callable task
	 * @throws NullPointerException if callable is null
	 */
	public FutureTask(Callable callable) {
	    // Fails at once, so run() never has to check for a null callable.
	    if (callable == null)
	        throw new NullPointerException();
	    this.callable = callable;
	}
	

	
	/**
	 * Creates a <tt>FutureTask</tt> that will upon running, execute the
	 * given <tt>Runnable</tt>, and arrange that <tt>get</tt> will return the
	 * given result on successful completion.
	 *
	 * @param runnable the runnable task
	 * @param result the result to return on successful completion
	 */
	public FutureTask(Runnable runnable, Object result) {
	    this(new RunnableAdapter(runnable, result));
	}
	
	
	
	/** Adapts a Runnable to a Callable returning a fixed result */
	static final class RunnableAdapter implements Callable{
	    final Runnable task;
	    final Object result;
	    RunnableAdapter(Runnable  task, Object result) {
		this.task = task;
		this.result = result;
	    }
	    public Object call() {
		 task.run();
		return result;
	    }
	}


	
	public synchronized boolean isDone() {
	    // ran() alone is not used; runner is cleared in the same synchronized block, so both
	    // become true together.
	    return ran() && runner == null;
	}


	/**
	 * Holds the monitor while waiting, but wait() releases it so the completing thread can notify.
	 */
	public synchronized Object get() throws CMException{
		waitFor();
	            return getResult();
	}
	
	/**
	 * Protected method invoked when this task transitions to state
	 * <tt>isDone</tt>. The default implementation does nothing.
	 * Subclasses may override this method to invoke completion
	 * callbacks or perform bookkeeping.
	 */
	protected void done() { }

	/**
	 * Sets the result of this Future to the given value unless
	 * this future has already been set.
	 *
	 * @param v the value
	 */
	protected void set(Object v) {
	    setCompleted(v);
	}

	/**
	 * Causes this future to report the given throwable from <tt>get</tt>,
	 * unless the Future has already been set.
	 *
	 * @param t the cause of failure
	 */
	protected void setException(Throwable t) {
	    setFailed(t);
	}

	
	public void run() {
	    synchronized(this) {
		    // Only the first run() call executes the callable; later or concurrent calls return at
		    // once.
		    if (state != 0)
			return; // already started
		    state = RUNNING;
		    runner = Thread.currentThread();
		}
		try {
		    setCompleted(callable.call());
		} catch (Throwable ex) {
		    setFailed(ex);
		}
	}

	/**
	 * Executes the computation without setting its result, and then
	 * resets this Future to initial state, failing to do so if the
	 * computation encounters an exception.  This is
	 * designed for use with tasks that intrinsically execute more
	 * than once.
	 *
	 * @return true if successfully run and reset
	 */
	protected boolean runAndReset() {
	    synchronized(this) {
		    if (state != 0)
			return false; // already started
		    state = RUNNING;
		    runner = Thread.currentThread();
		}
		try {
		    callable.call();
		    synchronized(this) {
			runner = null;
			// A reset happens only if no completion or failure was recorded meanwhile; the task
			// then returns to state 0 and can run again.
			if (state == RUNNING) {
			    state = 0;
			    return true;
			}
		    }
		    return false;
		} catch (Throwable ex) {
		    setFailed(ex);
		    return false;
		}
	}

	// Private methods operating on state


    
	private boolean ran() {
	    // RAN is 2, so RUNNING (1) gives 1 & 2 = 0 and counts as not ran.
	    return (state & RAN) != 0;
	}

	private void setCompleted(Object result) {
	    synchronized(this) {
		// The first result or failure wins; later calls do nothing, and done() is not called
		// again.
		if (ran())
		    return;
		state = RAN;
		this.result = result;
		runner = null;
		notifyAll();
	    }
	    // Called outside the lock so a subclass callback cannot hold the monitor that waiting
	    // callers need.
	    done();
	}

	private void setFailed(Throwable exception) {
	    synchronized(this) {
		if (ran())
		    return;
		state = RAN;
		//set the exception/runtime exception that will occur when trying to get the result of the uncompleted task
		if(exception instanceof CMException){
    		this.exception = ((CMException)exception);
    	}else if(exception instanceof RuntimeException){
			runtimeException = (RuntimeException)exception;
		}else{
    		// Checked throwables and errors are wrapped with code 1012; runtime exceptions are
    		// kept as they are for get().
    		this.exception = new CMException(1012, exception);
		}
		runner = null;
		notifyAll();
	    }
	    done();
	}


	private void waitFor() throws CMException {
    	while (!isDone()) {
    		try {
    			wait();
    		}
    		catch (InterruptedException e) {
    			// The interrupt status is not restored; it is turned into a CMException with code
    			// 1012.
    			throw new CMException(1012, "task interrupted");
    		}
    	}
	}

	private Object getResult() throws CMException{
		if(exception != null){
		    throw exception;
		}else if(runtimeException != null){
			throw runtimeException; //throw the runtime exception instead of the error exception
		}else{
			return result;
		}
	}
	
}
