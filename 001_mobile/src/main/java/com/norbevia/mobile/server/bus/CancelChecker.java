/*
 * Callers invoke checkCancel, which signals cancellation by throwing CMException.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;

public interface CancelChecker {

	public void checkCancel() throws CMException;

}
