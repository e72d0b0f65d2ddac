package com.norbevia.mobile.server.bus;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Gate backed by a semaphore that starts with no permits, so waiters park until it is opened.
 */
public class BlockAsyncFlagUsingSemaphore implements BlockAsyncFlag {
	private boolean blocking;
	private Semaphore semaphore;
	private List<BlockAsyncFlag> mergedBlocks;

	public BlockAsyncFlagUsingSemaphore() {
		blocking = true;
		semaphore = new Semaphore(0); // blocking
		mergedBlocks = Collections.synchronizedList(new LinkedList<BlockAsyncFlag>());
	}

	/**
	 * Call this to change the flag to "non-blocking" state
	 */
	public void becomeNonBlocking() {
		// Clearing the flag before visiting merged flags stops the mutual calls between linked
		// flags from looping.
		List<BlockAsyncFlag> toOpen = null;
		synchronized (this) {
			if (blocking) {
				blocking = false;
				toOpen = new LinkedList<BlockAsyncFlag>(mergedBlocks);
			}
		}
		if (toOpen != null) {
			for (BlockAsyncFlag mergedBlock : toOpen) {
				mergedBlock.becomeNonBlocking();
			}
		}
		// Runs on every call, even when already non-blocking, so extra permits can pile up;
		// waiting only needs one.
		semaphore.release();
	}

	/**
	 * Call this to check if the flag is blocking. Any thread that calls this
	 * method with flag in blocking state will be suspended.
	 * 
	 * @param timeOut
	 *            maximum time to wait, in the given unit
	 * @return true if the block was cleared, false on timeout
	 */
	public boolean waitUntilBlockCleared(final long timeOut, final TimeUnit unit) throws InterruptedException {
		// A zero timeout gives a non-waiting check of the current state.
		boolean acquired = this.semaphore.tryAcquire(timeOut, unit);
		if (acquired) {
			// hand the permit back so other waiters pass as well
			this.semaphore.release();
		}
		return acquired;
	}

	/**
	 * Link the two objects. Any changes to state of one will be reflected in
	 * state of the other
	 */
	public void merge(BlockAsyncFlag to) {
		boolean added;
		boolean open;
		synchronized (this) {
			// The contains check stops the recursion, because to.merge(this) calls back into this
			// method.
			added = !mergedBlocks.contains(to);
			if (added) {
				mergedBlocks.add(to);
			}
			open = !blocking;
		}
		if (added) {
			to.merge(this);
			// A flag merged after opening is opened at once, so late links see the same state.
			if (open) {
				to.becomeNonBlocking();
			}
		}
	}

	/**
	 * Identity equality, so contains in merge matches only this same object.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return false;
	}
}
