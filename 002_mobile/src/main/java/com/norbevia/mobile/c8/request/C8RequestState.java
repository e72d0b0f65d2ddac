package com.norbevia.mobile.c8.request;

/**
 * This class holds a state during a request
 * 
 */
public class C8RequestState {
    /**
     * STATE_RUNNING is 0, so a state built with 0 reports isRunning() as true.
     */
    public static final int STATE_RUNNING = 0;
    public static final int STATE_COMPLETED = 1;
    public static final int STATE_FAILED = 2;

    private int state;
    private String OrigRequest;
    private Exception exception;

    /**
     * Constructor. Sets the state and reset the exception
     */
    public C8RequestState(int state) {
        this.state = state;
        exception = null;
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @param state
     *            The state to set
     * @param e
     *            The exception to set
     */
    public void setState(int state, Exception e) {
        // The exception is replaced on every call, so passing null clears any earlier failure even
        // when the new state is STATE_FAILED.
        this.state = state;
        exception = e;
    }

    public String getOrigRequest() {
        return OrigRequest;
    }

    public void setOrigRequest(String origRequest) {
        OrigRequest = origRequest;
    }

    /**
     * @return stateCompleted
     */
    public boolean isCompleted() {
        // A value outside 0 to 2 is stored without checking, and then all three of these tests
        // return false.
        return state == STATE_COMPLETED;
    }

    /**
     * @return stateRunning
     */
    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    /**
     * @return stateFailed
     */
    public boolean isFailed() {
        return state == STATE_FAILED;
    }

    /**
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }

}
