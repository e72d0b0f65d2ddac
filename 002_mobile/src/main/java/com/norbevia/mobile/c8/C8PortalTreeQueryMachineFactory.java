/*
 * Builds a portal-tree query machine for a given content-store connection.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

public interface C8PortalTreeQueryMachineFactory {

	public C8PortalTreeQueryMachine createC8PortTreeQueryMachine(C8Connection c8Conn) throws CMException;
}
