/*
 * Checks that a ThreadPool refuses work once it has been terminated. After terminate, submit still
 * returns a Future, but get on that Future throws instead of running the task.
 */
package com.norbevia.mobile.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.norbevia.mobile.common.CMException;

import java.time.Duration;

import org.junit.jupiter.api.Test;

public class ThreadPoolTest {

	/**
	 * Wraps a fixed value in a Callable that returns it unchanged.
	 */
	private static Callable answer(final Object value) {
		return new Callable() {
			public Object call() {
				return value;
			}
		};
	}

	@Test
	public void aSubmitAfterTerminateGivesAFutureThatFailsWithTheBusyError() {
		// The preemptive 10-second timeout makes the test fail, instead of hanging, if get blocks.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			ThreadPool pool = new ThreadPool(1);
			assertEquals("ran", pool.submit(answer("ran")).get());
			pool.terminate();
			Future refused = pool.submit(answer("too late"));
			// get on the refused Future must throw a CMException with error code 1013.
			assertEquals(1013, assertThrows(CMException.class, refused::get).getErrorCode());
		});
	}
}
