/*
 * Declares scheduling a Runnable after a delay, cancelling it, and disposing of the timer.
 */
package com.norbevia.mobile.common;

public interface ITimer
{
    public void cancel();
    public void schedule(Runnable runnable, long delay);
    public void dispose();
}
