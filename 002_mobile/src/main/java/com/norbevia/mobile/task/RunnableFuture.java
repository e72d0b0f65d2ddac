package com.norbevia.mobile.task;

/**
 * A {@link Future} that is also the {@link Runnable} computing its result.
 */
public interface RunnableFuture extends Runnable, Future
{
}
