/*
 * Supplies the portal screen's task IDs, their menu labels and the tasks offered for a selected
 * portal item. createTaskMeta turns one ID into a labelled TaskMeta, returning null for unknown
 * IDs, while tasksForState and defaultTaskForState decide only from the selected object.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.model.data.PortalItem;

public class PortalScreenTaskmaster extends BaseTaskmaster {
	public static final int TASK_CLOSE = 0x2;
	public static final int TASK_RUN = 0x4;
	public static final int TASK_OPEN = 0x20;

	private final IResourceManager resourceManager;
	
	public PortalScreenTaskmaster (IResourceManager resourceManager) {
		super ();
		
		this.resourceManager = resourceManager;
	}

	public TaskMeta createTaskMeta (int id) {
		TaskMeta meta = null;
		
		switch (id) {
			case TASK_OPEN:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_OPEN), null);
				break;
				
			case TASK_CLOSE:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_CLOSE), null);
				break;
				
			case TASK_RUN:
				meta = new TaskMeta (id, resourceManager.loadString (CMIDs.MENU_RUN_REPORT), null);
				break;
				
			default:
				break;
		}
		
		return meta;
	}
	
	/**
	 * A PortalItem always gets close, plus run when its itemType is 51, for example 0x2|0x4 = 0x6.
	 * Anything else, including null, gets -1, an int with every bit set.
	 */
	public int tasksForState(Object data) {
		if (data instanceof PortalItem) {
			PortalItem curr = (PortalItem) data;
			int tasks = TASK_CLOSE;
	
			// item type 51 is a runnable report
			if (curr == null || curr.itemType != 51) {
				return tasks;
			}
			
			tasks |= TASK_RUN;
			
			return tasks;
		}
		
		return -1;
	}
	
	/**
	 * Any non-null selection defaults to open, whatever its type; null gives -1.
	 */
	public int defaultTaskForState(Object data) {
		if (data != null) {
			return TASK_OPEN;
		}
		
		return -1;
	}
}
