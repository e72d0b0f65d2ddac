/*
 * Rejects a portal item without the "execute" permission by throwing CMException 1179 with no
 * arguments; otherwise returns normally.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

public class ExecutePermissionCheckerImpl implements ExecutePermissionChecker {
	@Override
	public void verifyExecutePermission(C8.PortalItem portalItem) throws CMException {
		if (!portalItem.hasPermission("execute")) {
			throw new CMException(1179, new String[0]);
		}
	}
}
