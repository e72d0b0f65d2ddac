/*
 * Zooms the scene to a given zoom level as a monitorable task, using the same progress text IDs as
 * ZoomSceneInTask. run passes the painter, zoom level, tile size and monitor to the scene manager
 * and returns the VMScene it builds.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.task.IMonitorableTask;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.render.SceneManager;

public class ZoomSceneByZoomLevelTask implements IMonitorableTask {
	private final SceneManager sceneManager;
	private final IVMPainter painter;
	private final int zoomLevel;
	private final int tileSize;

	public ZoomSceneByZoomLevelTask(final SceneManager sceneManager, final IVMPainter painter, final int zoomLevel, final int tileSize) {
		this.sceneManager = sceneManager;
		this.painter = painter;
		this.zoomLevel = zoomLevel;
		this.tileSize = tileSize;
	}

	public String getInitialText1ID() {
		return CMIDs.ZOOM_SCENE_1;
	}

	public String getInitialText2ID() {
		return CMIDs.ZOOM_SCENE_2;
	}

	public String getInitialButtonTextID() {
		return CMIDs.ZOOM_SCENE_BUTTON;
	}

	public Object run(final ITaskMonitor taskMonitor) throws CMException {
		final VMScene newScene = this.sceneManager.zoomSceneByZoomLevel(this.painter, this.zoomLevel, this.tileSize, taskMonitor);

		// The monitor is checked again once the scene is built, so a cancellation raised here
		// reaches the caller as an exception instead of the new scene.
		taskMonitor.throwIfCancelled();
		return newScene;
	}
}
