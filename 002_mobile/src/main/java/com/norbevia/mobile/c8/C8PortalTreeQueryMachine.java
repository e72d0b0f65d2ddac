/*
 * Adds to the content-store query machine a prefixed portal find, a single-item query, and
 * shortcut resolution.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

public interface C8PortalTreeQueryMachine extends ICMQueryMachine{

	public C8.PortalItem[] find(String portalQuery) throws CMException;

	public C8.PortalItem findItemFromCMQuery(String cmQuery) throws CMException;

	public C8.PortalItem dereferenceShortcut(C8.PortalItem pi) throws CMException;

}
