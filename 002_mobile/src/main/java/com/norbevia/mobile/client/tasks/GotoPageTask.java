/*
 * Wraps a scene manager's move to another page as a monitorable task. The target page index,
 * viewport size, painter, scene host and tile size are fixed at construction and passed unchanged
 * to the scene manager on run. The three getters return string resource ids from CMIDs rather than
 * text.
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

public class GotoPageTask implements IMonitorableTask
{
	public GotoPageTask(SceneManager sceneManager, int newPageIndex, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize)
	{
		this.sceneManager = sceneManager;
		this.newPageIndex = newPageIndex;
		this.cxViewport = cxViewport;
		this.cyViewport = cyViewport;
		this.painter = painter;
		this.host = host;
		this.tileSize = tileSize;
	}
			
	public String getInitialText1ID()
	{
		return CMIDs.OPEN_1;
	}

	public String getInitialText2ID()
	{
		return CMIDs.OPEN_2;
	}

	public String getInitialButtonTextID()
	{
		return CMIDs.OPEN_BUTTON;
	}
	
	public Object run(ITaskMonitor taskMonitor) throws CMException
	{	
		// Any CMException from gotoPage propagates. After it returns, a cancelled monitor stops
		// the new scene from being returned.
		VMScene newScene = sceneManager.gotoPage(newPageIndex, cxViewport, cyViewport, painter, host, tileSize, taskMonitor);
		taskMonitor.throwIfCancelled();
		return newScene;
	}
	
	private final SceneManager sceneManager;
	private final int newPageIndex;
	private final int cxViewport;
	private final int cyViewport;
	private final IVMPainter painter;
	private final IVMSceneHost host;	
	private final int tileSize;
}
