/*
 * Adds a render to each target user's inbox, skipping users who already have it. Each call builds
 * a fresh Inserter, so its m_rendersAddedToInbox flag starts false every time and guards only
 * within that single call. A null ID array does nothing.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;

public class InboxInserterImpl implements InboxInserter {
	private static class Inserter {

		/**
		 * Becomes true after the first user is handled, whether inserted or already present.
		 */
		private boolean m_rendersAddedToInbox = false;

		protected final IRenderRow renderRow;
		protected final IMobileDatabase database;

		public Inserter(IRenderRow renderRow, IMobileDatabase database) {
			this.renderRow = renderRow;
			this.database = database;
		}

		void insertRenderIntoInboxes(int[] targetUserIDs) throws CMException {
			// The flag is tested once, before the loop, so setting it inside the loop does not
			// stop the remaining users from being processed.
			if (!m_rendersAddedToInbox && targetUserIDs != null) {
				for (int i = 0; i < targetUserIDs.length; i++) {
					// Looks up by the render's ID for each user in turn; an empty array inserts
					// nothing and leaves the flag false.
					if (database.renderIsInUsersInbox(renderRow.getIntField(RenderRow.RenderField.RENDERID), targetUserIDs[i])) {
						//From an inbox point of view, it's been added. So set this to true even though we skipped the insert.
						m_rendersAddedToInbox = true;
					} else {
						database.insertRenderIntoInbox(renderRow, targetUserIDs[i]);
						m_rendersAddedToInbox = true;
					}
				}
			}
		}
	}

	@Override
	public void insertRenderIntoInboxes(int[] targetUserIDs, IRenderRow renderRow, IMobileDatabase database) throws CMException {
		Inserter inserter = new Inserter(renderRow, database);
		inserter.insertRenderIntoInboxes(targetUserIDs);
	}
}
