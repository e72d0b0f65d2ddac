/*
 * Maps inbox-screen task IDs to menu labels and works out which tasks apply to the selected render
 * and the current authentication state. Each ID is a distinct power of two, so tasksForState can
 * OR the allowed tasks into one int mask, while createTaskMeta turns a single ID into a TaskMeta
 * whose label is loaded through the resource manager. defaultTaskForState picks the one task to
 * run by default. Both state methods read the authentication state from the shared options, and
 * tasksForState also reads the inbox items, the welcome item and the inbox source.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.inbox.IInboxSource;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.vm.InboxItem;
import com.norbevia.mobile.vm.VMInbox;
import com.norbevia.mobile.vm.VMOptions;

/**
 * Defines all the task IDs and defines menu text, and button text mapping to the task IDs.
 */
public class InboxScreenTaskmaster extends BaseTaskmaster {
	/**
	 * Each ID owns one bit, so a set of tasks fits in a single int and membership is tested with a
	 * bitwise AND.
	 */
	public static final int TASK_LOG_ON = 0x2;
	public static final int TASK_LOG_OFF = 0x4;
	public static final int TASK_OPTIONS = 0x8;
	public static final int TASK_ABOUT = 0x10;
	public static final int TASK_CLOSE = 0x20;
	public static final int TASK_EXIT_DEMO_INBOX = 0x40;
	public static final int TASK_EXIT = 0x80;
	public static final int TASK_BROWSE_PORTAL = 0x200;
	public static final int TASK_BROWSE_FILESYSTEM = 0x400;
	public static final int TASK_REFRESH_INBOX = 0x800;
	public static final int TASK_DELETE_ALL = 0x1000;
	public static final int TASK_DELETE = 0x4000;
	public static final int TASK_MARK_READ = 0x10000;
	public static final int TASK_MARK_UNREAD = 0x20000;
	public static final int TASK_MARK_ALL_READ = 0x40000;
	public static final int TASK_OPEN_ITEMS = 0x100000;
	public static final int TASK_SEARCH = 0x200000;
	public static final int TASK_SET_AS_DASHBOARD = 0x4000000;
	public static final int TASK_REMOVE_DASHBOARD = 0x8000000;
	public static final int TASK_HTML_HELP = 0x10000000;
	public static final int TASK_RERUN_REPORT = 0x20000000;
	public static final int TASK_SET_AS_FAVOURITE = 0x40000000;
	/**
	 * 0x80000000 is the int sign bit, so any mask that holds this task is negative.
	 */
	public static final int TASK_REMOVE_FAVOURITE = 0x80000000;

	/**
	 * Supplies the authentication state, the server URL and the welcome-item lookup used when
	 * building task masks.
	 */
	private final VMOptions options;
	private final VMInbox inbox;
	protected final IResourceManager resourceManager;

	public InboxScreenTaskmaster (IResourceManager resourceManager, VMOptions options, VMInbox inbox) {
		super ();

		this.options = options;
		this.inbox = inbox;
		this.resourceManager = resourceManager;
	}
	
	/**
	 * Only single-bit IDs listed below produce a TaskMeta, with the third argument always null;
	 * any other value, including a mask that combines several tasks, falls to the default case and
	 * returns null.
	 */
	public TaskMeta createTaskMeta (int id) {
		TaskMeta meta = null;
		
		switch (id) {
			case TASK_LOG_ON:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_LOG_ON), null);
				break;
				
			case TASK_LOG_OFF:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_LOG_OFF), null);
				break;
				
			case TASK_BROWSE_PORTAL:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_BROWSE), null);
				break;
				
			case TASK_BROWSE_FILESYSTEM:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_BROWSE_FILESYSTEM), null);
				break;
				
			case TASK_REFRESH_INBOX:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_REFRESH_INBOX), null);
				break;

			case TASK_OPTIONS:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_OPTIONS), null);
				break;
				
			case TASK_ABOUT:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_ABOUT), null);
				break;
				
			case TASK_CLOSE:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_CLOSE), null);
				break;

			case TASK_EXIT_DEMO_INBOX:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_EXIT_DEMO_INBOX), null);
				break;

			case TASK_EXIT:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_EXIT), null);
				break;
				
			case TASK_OPEN_ITEMS:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_OPEN), null);
				break;
				
			case TASK_DELETE_ALL:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_DELETE_ALL), null);
				break;
				
			case TASK_DELETE:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_DELETE), null);
				break;
				
			case TASK_MARK_ALL_READ:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_MARK_ALL_READ), null);
				break;
				
			case TASK_MARK_READ:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_MARK_READ), null);
				break;
				
			case TASK_MARK_UNREAD:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_MARK_UNREAD), null);
				break;
				
			case TASK_SEARCH:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_SEARCH), null);
				break;
				
			case TASK_SET_AS_DASHBOARD:
				meta = new TaskMeta (id, resourceManager.loadString(CMIDs.MENU_SET_WELCOME), null);
				break;
				
			case TASK_REMOVE_DASHBOARD:
				meta = new TaskMeta (id, resourceManager.loadString(CMIDs.MENU_REMOVE_WELCOME), null);
				break;
				
			case TASK_HTML_HELP:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_HELP), null);
				break;
	
			case TASK_RERUN_REPORT:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.DETAILS_MENU_RUN_REPORT), null);
				break;
			
			case TASK_SET_AS_FAVOURITE:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_SET_FAVOURITE), null);
				break;
			
			case TASK_REMOVE_FAVOURITE:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_REMOVE_FAVOURITE), null);
				break;
			
			default:
				break;
		}
		
		return meta;
	}
	
	/**
	 * The object must be a Render or null, since a non-null object is cast without a check. Item
	 * tasks are added only when an inbox item has the same renderID, while the general tasks
	 * further down are added whether or not anything is selected.
	 */
	public int tasksForState(Object o) {
		int tasks = 0;
		int authMode = options.getAuthenticationState ();

		if (o != null) {
			Render r = (Render) o;
			InboxItem [] items = inbox.getItems ();
			InboxItem curr = null;
			
			int currentIndex = -1;
			// The scan stops at the first item whose renderID matches; with no match curr stays
			// null and no item-specific tasks are added.
			for (int i = 0; i < items.length; i++) {
				if (items[i].getMetadata ().renderID == r.renderID) {
					curr = items[i];
					currentIndex = i;
					break;
				}
			}

			if (curr != null) {
				int flags = curr.getFlags ();
				// Whichever of read or unread applies is offered, never both: flags 3 has bit 2
				// set and gives MARK_UNREAD, while flags 1 gives MARK_READ.
				tasks |= TASK_OPEN_ITEMS | TASK_RERUN_REPORT;

				// bit 2 marks the item as read
				if ((flags & 2) > 0) {
					tasks |= TASK_MARK_UNREAD; 
				} else {
					tasks |= TASK_MARK_READ;
				}

				// Mark-all-read, and delete-all further down, are offered only when the inbox
				// holds more than one item.
				if (inbox.hasUnopenedRenders () && items.length > 1) {
					tasks |= TASK_MARK_ALL_READ;
				}

				// Remove-dashboard is offered only when the selection is the welcome item; with no
				// welcome item, or a different one, set-dashboard is offered instead.
				InboxItem itemWelcome = inbox.getWelcomeItem(options);
				if (itemWelcome != null && curr.getMetadata().renderID == itemWelcome.getMetadata().renderID)
					tasks |= InboxScreenTaskmaster.TASK_REMOVE_DASHBOARD;
				else
					tasks |= InboxScreenTaskmaster.TASK_SET_AS_DASHBOARD;
				
				tasks |= TASK_SET_AS_FAVOURITE;
				
				// In authentication state 3, delete and delete-all are withheld, and so is log on
				// further down.
				if (authMode != 3) {
					tasks |= TASK_DELETE;

					if (items.length > 1) {
						tasks |= TASK_DELETE_ALL;
					}
				}
			}
		}

		// These three tasks are in every returned mask, so the result is never zero.
		tasks |= TASK_OPTIONS | TASK_ABOUT | TASK_EXIT;

		// Help needs a non-empty server URL; null is tested first so length is never called on
		// null.
		if (options.getServerUrl () != null && options.getServerUrl ().length () != 0) {
			tasks |= TASK_HTML_HELP;
		}
		
		// Case 2 has no break and falls into case 1. State 2 gets LOG_OFF plus browse, search and,
		// when a source exists, refresh: 0x4|0x200|0x200000|0x800 = 0x200A04. State 1 gets the
		// same without LOG_OFF, and any other state gets none of these.
		switch (authMode) {
			case 2:
				tasks |= TASK_LOG_OFF;

			case 1:
				tasks |= TASK_BROWSE_PORTAL | TASK_SEARCH;
				IInboxSource source = inbox.getInboxSource ();
				
				if (source != null) {
					tasks |= TASK_REFRESH_INBOX;
				}
				
				break;

			default:
				break;
		}

		if (authMode != 3) {
			tasks |= TASK_LOG_ON;
		}
	
		return tasks;
	}
		
	/**
	 * A selection defaults to opening it. With no selection, state 0 defaults to log on and every
	 * other state defaults to refresh.
	 */
	public int defaultTaskForState(Object o) {
		if (o != null) {
			return TASK_OPEN_ITEMS;
		} else {
			int authState = options.getAuthenticationState ();
			switch (authState) {
			case 0:
				return TASK_LOG_ON;
			default:
				return TASK_REFRESH_INBOX;				
			}
		}
	}
}
