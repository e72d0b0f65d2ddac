/*
 * Contract for checking that a portal item may be executed.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

public interface ExecutePermissionChecker {
	void verifyExecutePermission(C8.PortalItem portalItem) throws CMException;
}
