/*
 * Supplies the query machine as a C8PortalTree whose finds are rooted at the connection's public
 * /content root.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

public class C8PortalTreeQueryMachineFactoryImpl implements
		C8PortalTreeQueryMachineFactory {

	@Override
	public C8PortalTreeQueryMachine createC8PortTreeQueryMachine(
			C8Connection connection) throws CMException {
		return new C8PortalTree(connection);
	}

}
