/*
 * Defines two tasks for the file manager screen, close (0x2) and open (0x4), labelled from the
 * resource manager. Every state enables only close, and open is reported as the default.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;

public class FileManagerScreenTaskmaster extends BaseTaskmaster
{
	public static final int TASK_CLOSE = 0x2; // Fixed ID for File Manager Screen 
	public static final int TASK_OPEN = 0x4;
	
	public FileManagerScreenTaskmaster(IResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}
	
	public TaskMeta createTaskMeta(int id)
	{
		switch (id)
		{
			case TASK_CLOSE : return new TaskMeta(id, resourceManager.loadString(CMIDs.MENU_CLOSE), null);
			case TASK_OPEN : return new TaskMeta(id, resourceManager.loadString(CMIDs.MENU_OPEN), null);
			// Any other id, including a value with several bits set, gives null, which
			// taskMetasForMask drops.
			default : return null;
		}
	}

	public int defaultTaskForState(Object item)
	{
		return TASK_OPEN;
	}

	public int tasksForState(Object o)
	{
		int result = TASK_CLOSE;

		if (o != null)
		{
			String item = (String) o;				
		}

		return result;
	}
	
	private final IResourceManager resourceManager;
}
