/*
 * Contract for placing a render into the inboxes of a list of users, using the given database.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;

public interface InboxInserter {
	void insertRenderIntoInboxes(int[] targetUserIDs, IRenderRow renderRow, IMobileDatabase database) throws CMException;
}
