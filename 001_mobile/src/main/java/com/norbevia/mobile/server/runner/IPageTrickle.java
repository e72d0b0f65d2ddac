/*
 * Tells callers whether incremental page delivery is switched on.
 */
package com.norbevia.mobile.server.runner;

public interface IPageTrickle {
	boolean isIncrementalPageDeliveryEnabled();
}
