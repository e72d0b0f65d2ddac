/*
 * Wraps a scene manager's focus on the selected object as a monitorable task. The viewport size,
 * painter, scene host and tile size are fixed at construction and passed unchanged to the scene
 * manager when the task runs. The three text getters return string resource ids from CMIDs rather
 * than text.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.task.IMonitorableTask;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.IVMSceneHost;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.render.SceneManager;

public class FocusSelectedObjectTask implements IMonitorableTask
{
	public FocusSelectedObjectTask(SceneManager sceneManager, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize)
	{
		this.sceneManager = sceneManager;
		this.cxViewport = cxViewport;
		this.cyViewport = cyViewport;
		this.painter = painter;
		this.host = host;
		this.tileSize = tileSize;
	}
			
	public String getInitialText1ID()
	{
		return CMIDs.ZOOM_SCENE_1;
	}

	public String getInitialText2ID()
	{
		return CMIDs.ZOOM_SCENE_2;
	}

	public String getInitialButtonTextID()
	{
		return CMIDs.ZOOM_SCENE_BUTTON;
	}
	
	public Object run(ITaskMonitor taskMonitor) throws CMException
	{	
		// The monitor is handed to the scene manager and then checked for cancellation, so a
		// cancelled run does not return its new scene.
		VMScene newScene = sceneManager.focusSelectedObject(cxViewport, cyViewport, painter, host, tileSize, taskMonitor);
		taskMonitor.throwIfCancelled();
		return newScene;
	}
	
	private final SceneManager sceneManager;
	private final int cxViewport;
	private final int cyViewport;
	private final IVMPainter painter;
	private final IVMSceneHost host;	
	private final int tileSize;
}
