/*
 * Zooms the scene in the direction chosen by the isZoomIn flag as a monitorable task, sharing its
 * text IDs with ZoomSceneByZoomLevelTask. run passes the flag, painter, tile size and monitor to
 * the scene manager and returns the resulting VMScene.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.task.IMonitorableTask;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.render.SceneManager;

public class ZoomSceneInTask implements IMonitorableTask {
	private final SceneManager sceneManager;
	/**
	 * Passed unchanged as the first argument of zoomSceneIn.
	 */
	private final boolean isZoomIn;
	private final IVMPainter painter;
	private final int tileSize;

	public ZoomSceneInTask(final SceneManager sceneManager, final boolean isZoomIn, final IVMPainter painter, final int tileSize) {
		this.sceneManager = sceneManager;
		this.isZoomIn = isZoomIn;
		this.painter = painter;
		this.tileSize = tileSize;
	}

	public String getInitialText1ID()  {
		return CMIDs.ZOOM_SCENE_1;
	}

	public String getInitialText2ID() {
		return CMIDs.ZOOM_SCENE_2;
	}

	public String getInitialButtonTextID() {
		return CMIDs.ZOOM_SCENE_BUTTON;
	}

	public Object run(final ITaskMonitor taskMonitor) throws CMException {
		final VMScene newScene = this.sceneManager.zoomSceneIn(this.isZoomIn, this.painter, this.tileSize, taskMonitor);

		// Checking the monitor after zooming lets a cancellation made during the zoom surface from
		// run, so the caller gets an exception and no scene.
		taskMonitor.throwIfCancelled();
		return newScene;
	}
}
